/*
 * Tests BfhFileInputStream on files built with FlashViewTest's helpers: bfh puts an 8-byte header
 * in front of the SWF bytes, and pack wraps bytes in a one-entry ZIP. The tests cover how the HDMI
 * flag and colour are read, that the header is left out of the data, that files without a full
 * header pass through whole, that pack entries can be named as "zip<entry", and that a missing
 * file, pack or entry throws IOException.
 */
package com.dravoro.flash;

import static com.dravoro.flash.FlashViewTest.SWF;
import static com.dravoro.flash.FlashViewTest.bfh;
import static com.dravoro.flash.FlashViewTest.pack;
import static com.dravoro.flash.FlashViewTest.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BfhFileInputStreamTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Closes the stream even when reading fails, so the pack's ZipFile is released as well.
	 */
	private static byte[] data(BfhFileInputStream in) throws IOException {
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	@Test
	public void headerGivesHdmiFlagAndColourAndIsLeftOut() throws IOException {
		String allowed = write(folder.newFile("allowed"), bfh(0xFF, 0x11223344)).getPath();
		BfhFileInputStream in = new BfhFileInputStream(allowed);
		assertTrue(in.bEnableHDMI);
		assertArrayEquals(SWF, data(in));
		assertEquals(0x11223344, BfhFileInputStream.getBfhBkColor(allowed));

		// Flags 0xFE leave bit 0 clear, so HDMI is off. Colour 0x80000000 has its top bit set and
		// comes out as a negative int, which shows that the four bytes are packed with & 0xFF and
		// are not sign-extended.
		String denied = write(folder.newFile("denied"), bfh(0xFE, 0x80000000)).getPath();
		in = new BfhFileInputStream(denied);
		assertFalse(in.bEnableHDMI);
		assertArrayEquals(SWF, data(in));
		assertEquals(0x80000000, BfhFileInputStream.getBfhBkColor(denied));
	}

	@Test
	public void fileWithoutHeaderIsAllData() throws IOException {
		// bfh gives 8 + 17 = 25 bytes, and this copy keeps the first 20. Changing the third byte
		// to 'X' breaks the magic, so all 20 bytes must come back unchanged.
		byte[] notBfh = Arrays.copyOf(bfh(1, 0x11223344), 20);
		notBfh[2] = 'X';
		String[] names = { write(folder.newFile("plain"), notBfh).getPath(),
				write(folder.newFile("short"), "BFH".getBytes()).getPath() };
		for (String name : names) {
			BfhFileInputStream in = new BfhFileInputStream(name);
			assertFalse(in.bEnableHDMI);
			assertArrayEquals(Files.readAllBytes(new File(name).toPath()), data(in));
			// With no header, the colour keeps its initial value of 0.
			assertEquals(0, BfhFileInputStream.getBfhBkColor(name));
		}
	}

	@Test
	public void readsEntryOfPack() throws IOException {
		String name = pack(folder.newFile("p.zip"), "dir/a.swf", bfh(1, 0x0A0B0C0D)).getPath() + "<dir/a.swf";
		BfhFileInputStream in = new BfhFileInputStream(name);
		assertTrue(in.bEnableHDMI);
		assertArrayEquals(SWF, data(in));
		assertEquals(0x0A0B0C0D, BfhFileInputStream.getBfhBkColor(name));
	}

	@Test
	public void missingFilePackOrEntryThrows() throws IOException {
		String pack = pack(folder.newFile("p.zip"), "a.swf", SWF).getPath();
		// The three names cover a missing plain file, a missing pack, and a pack that exists but
		// lacks the entry.
		String[] names = { folder.getRoot() + "/none.swf", folder.getRoot() + "/none.zip<a.swf", pack + "<b.swf" };
		for (String name : names) {
			try {
				new BfhFileInputStream(name).close();
				fail(name);
			} catch (IOException expected) {
			}
			try {
				BfhFileInputStream.getBfhBkColor(name);
				fail(name);
			} catch (IOException expected) {
			}
		}
		try {
			// A relative name is placed under /system/, and the exception message starts with that
			// full path.
			new BfhFileInputStream("flash/none.swf");
			fail();
		} catch (FileNotFoundException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("/system/flash/none.swf"));
		}
	}
}
