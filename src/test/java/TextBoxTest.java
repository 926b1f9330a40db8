import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TextBoxTest {
	/** The values that the field escapes take, in order. */
	private static final String VALUES = "7\n42\nab\nxy\n";
	/**
	 * Filled: 7 right-aligned in 3 with '*', 42 as 0042, ab centred in 6 with '-', and xy followed
	 * by dots to width 5.
	 */
	private static final String[] FILLED = {"R:**7!", "Z:0042", "C:--ab--", "L:xy..."};

	@Before
	public void install() throws Exception {
		GameCanvas.charWidth = 9;
		GameCanvas.lineHeight = 13;
		// Byte form: line count and three header bytes, then lines that end in CR. A field is
		// 0xFF, pad, width, alignment; an image is 0xFF 'I', index, x and y packed in 3 bytes.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write(new byte[] {5, 0, 0, 0});
		bytes.write(new byte[] {'R', ':', -1, '*', 3, 'R', '!', 13});
		bytes.write(new byte[] {'Z', ':', -1, '0', 4, 'L', 13});
		bytes.write(new byte[] {'C', ':', -1, '-', 6, 'c', 13});
		// These bytes give index 12, x 10 and y 20, as both form tests assert.
		bytes.write(new byte[] {-1, 'I', 12, 0x02, (byte) 0x81, 0x40, 13});
		bytes.write(new byte[] {'L', ':', -1, '.', 5, 'L', 13});
		// UTF-16 form: "@@", pad, two width digits, alignment; "@@I", index, x and y in columns.
		// Two fields share a line, and a blank line stands before the last one.
		byte[] chars = TestArchive.utf16("R:@@*03R!", "Z:@@004L C:@@-06c", "@@I01200100020", "", "L:@@.05L");
		TestArchive.install(new Object[] {1, 1, 0, bytes.toByteArray()}, new Object[] {1, 1, 1, chars});
	}

	@After
	public void restore() {
		ResourceArchive.loadIndex();
	}

	private static TextBox parsed(int id) {
		TextBox box = new TextBox(null, id);
		box.setText(VALUES);
		box.parse();
		return box;
	}

	@Test
	public void fieldsArePaddedAndImagesPlacedInByteForm() {
		TextBox box = parsed(0);
		for (String line : FILLED) assertEquals(line, new String(box.readByteLine()));
		assertArrayEquals(new int[] {12, 10, 20}, box.imageTriples);
	}

	@Test
	public void fieldsArePaddedAndImagesPlacedInUtf16Form() {
		TextBox box = parsed(1);
		assertEquals(5, box.lineCount);
		for (String line : new String[] {"R:**7!", "Z:0042 C:--ab--", "", "L:xy..."}) {
			assertEquals(line, new String(box.readCharLine()));
		}
		assertArrayEquals(new int[] {12, 10, 20}, box.imageTriples);
	}

	@Test
	public void scrollingStopsAtBothEnds() {
		TextBox box = parsed(1);
		// There are five lines; topLine stops at 2 going down and at 0 going up, however many
		// extra presses follow.
		box.setBounds(0, 0, 128, 36);
		GameCanvas.keyCode = 8;
		for (int i = 0; i < 4; i++) box.handleKey();
		assertEquals("last line inside the 3-line window", 2, box.topLine);
		GameCanvas.keyCode = 2;
		for (int i = 0; i < 4; i++) box.handleKey();
		assertEquals(0, box.topLine);
		GameCanvas.keyCode = 0;
	}
}
