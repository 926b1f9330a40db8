/*
 * Reads resources stored in numbered /ResN.pak files, found through a shared index loaded from
 * /Res.ifo. loadIndex must run before the (id, type) constructor, which scans the index for the
 * matching entry, sums earlier lengths to get its offset within its pack, and copies its bytes
 * into data. Read methods then consume data sequentially from position.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

final public class ResourceArchive {

	public ResourceArchive() {
	}

	public final void reset() {
		position = 0;
		data = null;
		length = 0;
	}

	/**
	 * Requires loadIndex to have run first; with an empty index nothing is found and the object
	 * is left empty.
	 */
	public ResourceArchive (int id, int type) {
		int fileNumber = 0;
		int fileStartOffset = 0;
		int resType = 0;
		int folderNum = 0;
		if (indexLength>0) {
			// Index entries are 4 bytes: folder/type nibbles, id, 16-bit little-endian length
			for (int i=0; i<(indexLength>>2); i++) {
				int resInfo = 	 0x000000ff & index[(i<<2)+0];
				resType = resInfo & 0xf;
				folderNum = resInfo >> 4;
				int resId       = 0x000000ff & index[(i<<2)+1];
				int resLength   = 0x000000ff & index[(i<<2)+2];
					    resLength  += (0x000000ff & index[(i<<2)+3])<<8;
				// Offsets restart at zero when the folder number changes, so each pack's entries
				// must be contiguous in the index.
				if (fileNumber!=folderNum) {
					fileNumber = folderNum;
					fileStartOffset = 0;
				}
				// Each skipped entry advances the offset by its length plus one; e.g. lengths 10
				// and 20 in one folder put the third entry at 32.
				if (resType==type && resId==id) {
					length = resLength;
					break;
				} else fileStartOffset+=resLength+1;
			}
			// When no entry matches, length stays 0 and folderNum is the last entry's folder, so
			// that pack is opened but nothing is copied.
			if (length > 0) data = new byte[length];
		}

		try {
			StringBuffer resPath = new StringBuffer().append("/Res");
			InputStream src = getClass().getResourceAsStream(resPath.append(folderNum).append(".pak").toString());
			src.skip(fileStartOffset);
			for (int i=0; i<length; i++) {
				data[i] = (byte) src.read();
			}
			src.close();
			src = null;
			resPath = null;
			System.gc();
		} catch (java.io.IOException ioe) {};
		position = 0;
	}

//Public methods

	public final void rewind() {
		position = 0;
	}

	public final Image createImage() {
		Image img;

		img = Image.createImage (data, 0, length);
		return img;
	}

	public final int getLength() {
		return length;
	}

	public byte[] data;
	public int length;
	public int position;

	public final byte readByte() {
		byte b = data[position];
		position++;
		return b;
	}

	public final byte[] readBytes(int bLength) {
		byte a[] = new byte[bLength];
		for (int i=position; i<position+bLength; i++) a[i-position] = data[i];
		position += bLength;
		return a;
	}

	public final byte[] readLine() {
		// Counts bytes up to the next CR (13) or the end of data; position then steps past the CR.
		int l = 0;
		for (int i = position; i<length && data[i]!=13; i++)
			l++;
		byte a[] = new byte[ l ];
		for (int i = 0; i<l; i++)
			a[i] = data[position+i];
		position += l+1;
		return a;
	}

	public final byte[] readCrLfLine() {
		int l = 0;
		for (int i = position; i<length && data[i]!=13; i++)
			l++;
		byte a[] = new byte[ l ];
		for (int i = 0; i<l; i++)
			a[i] = data[position+i];
		// Steps past two bytes, the CR and the LF after it.
		position += l+2;
		return a;
	}

	public final char[] readUtf16Line() {
		// A line ends at the byte pair 13, 0; each char is built little-endian, e.g. bytes 0x41,
		// 0x00 give 'A', and position skips the four-byte CR LF.
		int byteLength = 0;
		for (int i = position; i<length && !(data[i]==13 && data[i+1]==0); i++)
			byteLength++;
		char a[] = new char[ byteLength>>1 ];
		for (int i = 0; i<((byteLength>>1)<<1); i+=2)
			a[ i>>1 ] = (char) ( (data[position + i]&0xff) + ((data[position + i + 1 ]&0xff)<<8) );
		position += byteLength+4;
		return a;
	}

// Static methods host

	public static int indexLength = 0;
	public static byte[] index = null;

	/**
	 * Loads the whole index file into memory once; an IO failure leaves index null and
	 * indexLength 0.
	 */
	public static void loadIndex() {
		InputStream src;

		try {
			src = new ResourceArchive().getClass().getResourceAsStream("/Res.ifo");
			ByteArrayOutputStream by = new ByteArrayOutputStream(1024);

			byte[] buf = new byte[128];
			int len;
			while( (len = src.read( buf )) != -1 ) {
				by.write( buf, 0, len );
			}
			by.close();
			src.close();
			index = by.toByteArray();
			indexLength = index.length;
			by = null;
			src = null;
			buf = null;
			System.gc();
		} catch (java.io.IOException ioe) {}
	}
}
