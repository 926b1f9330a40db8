import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * A small archive for the tests: its /Res<folder>.pak files are written to the test class path
 * and its index is put in place of Res.ifo's. Folder 0, the game's own, is never written.
 */
final class TestArchive {
	/** Each entry is {folder, type, id, bytes}; the entries of a folder stand together. */
	static void install(Object[]... entries) throws Exception {
		ByteArrayOutputStream index = new ByteArrayOutputStream();
		Map<Integer, ByteArrayOutputStream> paks = new TreeMap<>();
		for (Object[] entry : entries) {
			int folder = (Integer) entry[0];
			byte[] data = (byte[]) entry[3];
			// Each entry takes four index bytes: folder in the high nibble over the type, then the
			// id, then the length low byte first. So folder and type stay below 16 and the length
			// stays below 65536.
			index.write(folder << 4 | (Integer) entry[1]);
			index.write((Integer) entry[2]);
			index.write(data.length & 0xFF);
			index.write(data.length >> 8);
			ByteArrayOutputStream pak = paks.computeIfAbsent(folder, f -> new ByteArrayOutputStream());
			pak.write(data);
			// A 0 byte ends each entry in its .pak.
			pak.write(0);
		}
		File root = new File(TestArchive.class.getResource("/").toURI());
		for (Map.Entry<Integer, ByteArrayOutputStream> pak : paks.entrySet()) {
			try (FileOutputStream out = new FileOutputStream(new File(root, "Res" + pak.getKey() + ".pak"))) {
				pak.getValue().writeTo(out);
			}
		}
		// Only the index in memory is replaced; tests call loadIndex afterwards to read Res.ifo's
		// index again.
		ResourceArchive.index = index.toByteArray();
		ResourceArchive.indexLength = ResourceArchive.index.length;
	}

	/** Byte order mark FF FE, then UTF-16LE lines that end in CR LF. */
	static byte[] utf16(String... lines) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 0xFF, (byte) 0xFE});
		for (String line : lines) out.write((line + "\r\n").getBytes("UTF-16LE"));
		return out.toByteArray();
	}
}
