/*
 * Checks ResourceArchive against a small archive written by TestArchive. Entries are found by
 * folder and type, each with its own id. After each test the game's real index is loaded again, so
 * later tests are not left with this one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ResourceArchiveTest {
	@Before
	public void install() throws Exception {
		ByteArrayOutputStream lines = new ByteArrayOutputStream();
		// Entry 1 holds a line ending in CR, one ending in CR LF and a UTF-16LE line ending in CR
		// LF, then "end". That is 9 ASCII bytes, 8 UTF-16 bytes and 3 more, 20 in all.
		lines.write("one\rtwo\r\n".getBytes("US-ASCII"));
		lines.write("四五\r\n".getBytes("UTF-16LE"));
		lines.write("end".getBytes("US-ASCII"));
		TestArchive.install(
			new Object[] {1, 3, 0, "AB".getBytes()},
			new Object[] {1, 3, 1, lines.toByteArray()},
			new Object[] {2, 3, 2, "XYZ".getBytes()});
	}

	@After
	public void restore() {
		ResourceArchive.loadIndex();
	}

	@Test
	public void entriesAreFoundAfterEarlierEntriesAndSeparatorsOfTheirOwnFolder() {
		ResourceArchive second = new ResourceArchive(1, 3);
		// In folder 1's pak, entry 0's "AB" and its separator byte come first, so reading "one"
		// shows the 3 bytes before it were skipped. Folder 2 has its own pak, so "XYZ" starts at
		// its beginning. Folder 5 has no entries, giving length 0 and null data.
		assertEquals(9 + 8 + 3, second.getLength());
		assertEquals("one", new String(second.readBytes(3)));

		ResourceArchive otherFolder = new ResourceArchive(2, 3);
		assertEquals("XYZ", new String(otherFolder.readBytes(3)));

		ResourceArchive missing = new ResourceArchive(5, 3);
		assertEquals(0, missing.getLength());
		assertNull(missing.data);
	}

	@Test
	public void lineReadersStepOverTheirOwnLineEnds() {
		ResourceArchive res = new ResourceArchive(1, 3);
		// Each reader stops at its own line end and steps past it: readLine at CR, readCrLfLine at
		// CR LF, and readUtf16Line reads two-byte characters up to a UTF-16 CR LF. This leaves
		// "end" as the next bytes.
		assertEquals("one", new String(res.readLine()));
		assertEquals("two", new String(res.readCrLfLine()));
		assertEquals("四五", new String(res.readUtf16Line()));
		assertEquals("end", new String(res.readBytes(3)));
	}
}
