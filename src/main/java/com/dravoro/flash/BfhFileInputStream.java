package com.dravoro.flash;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads the SWF data of a file, leaving out its BFH header. The name is a path, or
 * "pack&lt;entry" for an entry of a ZIP pack; a relative path is taken under /system/.
 *
 * The header is 8 bytes: 'B' 'F' 'H', a flags byte (bit 0: HDMI output allowed) and the
 * background colour as big-endian RGBA. A file without it is all data.
 */
final class BfhFileInputStream extends FilterInputStream {
	private static final int HEADER_SIZE = 8;
	private static final int FLAG_ENABLE_HDMI = 0x01;

	public boolean bEnableHDMI = false;
	private int nBkColor = 0;
	private ZipFile mPack;

	BfhFileInputStream(String name) throws IOException {
		// The source stream is set only after a relative name has been moved under /system/.
		super(null);
		if (!name.startsWith("/")) {
			name = "/system/" + name;
		}
		// The first '<' splits the pack path from the entry name, which may itself hold '/'.
		int nPack = name.indexOf('<');
		if (nPack < 0) {
			in = new FileInputStream(name);
		} else {
			mPack = new ZipFile(name.substring(0, nPack));
			ZipEntry entry = mPack.getEntry(name.substring(nPack + 1));
			if (entry == null) {
				// The caller gets no stream to close, so the pack is closed before throwing.
				mPack.close();
				throw new FileNotFoundException(name);
			}
			in = mPack.getInputStream(entry);
		}
		readHeader();
	}

	private void readHeader() throws IOException {
		// The pushback buffer holds a whole header, so bytes that are not one can be given back.
		PushbackInputStream data = new PushbackInputStream(in, HEADER_SIZE);
		in = data;
		byte[] header = new byte[HEADER_SIZE];
		int nRead = 0;
		// A read may return fewer bytes than asked; this stops at 8 bytes or at end of data.
		for (int n; nRead < HEADER_SIZE && (n = data.read(header, nRead, HEADER_SIZE - nRead)) > 0;) {
			nRead += n;
		}
		if (nRead == HEADER_SIZE && header[0] == 'B' && header[1] == 'F' && header[2] == 'H') {
			bEnableHDMI = (header[3] & FLAG_ENABLE_HDMI) != 0;
			for (int i = 4; i < HEADER_SIZE; i++) {
				// Bytes 11 22 33 44 give 0x11223344.
				nBkColor = (nBkColor << 8) | (header[i] & 0xFF);
			}
		} else {
			// With a short file or another magic, every byte read is pushed back and the file is
			// read whole.
			data.unread(header, 0, nRead);
		}
	}

	@Override
	public void close() throws IOException {
		super.close();
		if (mPack != null) {
			mPack.close();
		}
	}

	/**
	 * Opens only to parse the header. Gives 0 without one, and throws if the file or entry is
	 * missing.
	 */
	static int getBfhBkColor(String name) throws IOException {
		BfhFileInputStream bfh = new BfhFileInputStream(name);
		bfh.close();
		return bfh.nBkColor;
	}
}
