/*
 * Tests that DMXFile round-trips shows through files in a fresh TemporaryFolder. writeShow creates
 * a three-frame, four-channel show with createDMXFile and writeDMXFrame, then closes it.
 * assertShowReadsBack reopens that file with openDMXFile, checks every header field, and reads
 * frames until the status turns to 2. Other tests cover rewinding, the codes carried by
 * DevException, files truncated at their end, and a FileLibTest program run in a child JVM.
 */
package com.pelvera.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DMXFileTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private DMXFileHeader header(int channels) {
		DMXFileHeader hdr = new DMXFileHeader();
		hdr.constantFrameRate = true;
		hdr.loopShow = true;
		hdr.date = 1234567890123L;
		hdr.commentField = "comment";
		// The read-back check compares this value with a delta of 0, so the file must store it
		// exactly.
		hdr.frameRate = 0.05;
		hdr.numberChannels = channels;
		hdr.totalFrames = 3;
		return hdr;
	}

	/** Writes 3 frames of 4 channels; frame j holds j, 100 + j, 200 + j, 255 - j. */
	private String writeShow(int version, boolean defaultPlaySettings) throws DevException {
		String path = new File(folder.getRoot(), "show" + version + ".dmx").getPath();
		DMXFile file = new DMXFile();
		file.createDMXFile(path, "Show " + version, header(4), version, defaultPlaySettings);
		DMXFrame frame = new DMXFrame();
		for (int j = 0; j < 3; j++) {
			frame.startCode = j;
			frame.timeCode = -j;
			frame.dmxData = new int[] { j, 100 + j, 200 + j, 255 - j };
			file.writeDMXFrame(frame);
		}
		file.closeDMXFile();
		return path;
	}

	private DMXFrame read(DMXFile file, int expectedStatus) throws DevException {
		DMXFrame frame = new DMXFrame();
		// Five slots for four channels. The expected arrays show the fifth slot staying 0, so a
		// read must fill only numberChannels entries.
		frame.dmxData = new int[5];
		assertEquals(expectedStatus, file.readDMXFrame(frame));
		return frame;
	}

	private void assertShowReadsBack(int version, boolean defaultPlaySettings) throws DevException {
		DMXFile file = new DMXFile();
		DMXFileHeader hdr = new DMXFileHeader();
		assertEquals("Show " + version, file.openDMXFile(writeShow(version, defaultPlaySettings), hdr));
		assertTrue(hdr.constantFrameRate);
		// header sets loopShow true, yet the file reads it back as the opposite of
		// defaultPlaySettings. With default play settings the stored loop flag is off.
		assertEquals(!defaultPlaySettings, hdr.loopShow);
		assertEquals(1234567890123L, hdr.date);
		assertEquals("comment", hdr.commentField);
		assertEquals(0.05, hdr.frameRate, 0);
		assertEquals(4, hdr.numberChannels);
		assertEquals(3, hdr.totalFrames);
		// header never sets effectSignature, so it is written from null and must read back as the
		// empty string.
		assertEquals("", hdr.effectSignature);
		DMXFrame first = read(file, 0);
		assertEquals(0, first.startCode);
		assertArrayEquals(new int[] { 0, 100, 200, 255, 0 }, first.dmxData);
		read(file, 0);
		DMXFrame last = read(file, 0);
		assertEquals(2, last.startCode);
		assertEquals(-2, last.timeCode);
		assertArrayEquals(new int[] { 2, 102, 202, 253, 0 }, last.dmxData);
		// A fourth read after the three frames returns status 2 instead of a frame.
		read(file, 2);
		file.closeDMXFile();
	}

	@Test
	public void version1ShowReadsBack() throws DevException {
		assertShowReadsBack(1, false);
	}

	@Test
	public void version2ShowWithDefaultPlaySettingsReadsBack() throws DevException {
		assertShowReadsBack(2, true);
	}

	@Test
	public void rewindReturnsToFirstFrame() throws DevException {
		DMXFile file = new DMXFile();
		file.openDMXFile(writeShow(1, false), new DMXFileHeader());
		read(file, 0);
		read(file, 0);
		file.rewindDMXFile();
		// After two reads and a rewind, the next frame is frame 0, whose second channel holds 100
		// + 0.
		assertEquals(100, read(file, 0).dmxData[1]);
	}

	@Test
	public void fileLibTestWritesAndReadsItsShows() throws Exception {
		// The show file is created under the temporary folder at this relative path. That folder
		// is also the child process's working directory, and the test expects the show titled
		// Funny among the child's printed output.
		String desktop = "C:\\Documents and Settings\\testuser\\Desktop\\";
		DMXFile file = new DMXFile();
		file.createDMXFile(new File(folder.getRoot(), desktop + "funnyHeader.dmx").getPath(), "Funny", header(1), 2, false);
		file.closeDMXFile();
		File output = new File(folder.getRoot(), "output.txt");
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Djava.library.path=" + System.getProperty("java.library.path"),
				"-cp", System.getProperty("java.class.path"), "FileLibTest")
				.directory(folder.getRoot()).redirectErrorStream(true).redirectOutput(output).start();
		assertEquals(0, process.waitFor());
		String printed = new String(Files.readAllBytes(output.toPath()), "UTF-8");
		assertTrue(printed, printed.contains("Opened show: Version 1 show") && printed.contains("Opened show: Version 2 show")
				&& printed.contains("Opened show: Funny"));
		// Besides listing all three shows, the output must contain neither the broken end_list
		// message nor a caught exception.
		assertFalse(printed, printed.contains("broken end_list") || printed.contains("caught exception"));
	}

	private void assertCode(int code, Call call) {
		try {
			call.run(new DMXFile());
			fail("expected DevException " + code);
		} catch (DevException e) {
			assertEquals(code, e.getExceptionValue());
		}
	}

	private interface Call {
		void run(DMXFile file) throws DevException;
	}

	@Test
	public void errorsHaveTheirCodes() throws Exception {
		String missing = new File(folder.getRoot(), "missing.dmx").getPath();
		String path = new File(folder.getRoot(), "new.dmx").getPath();
		// Code 1 comes from reading on a DMXFile that was never opened.
		assertCode(1, file -> read(file, 0));
		assertCode(2, file -> file.openDMXFile(missing, new DMXFileHeader()));
		// Code 3 rejects version 3, since only versions 1 and 2 are written elsewhere in these
		// tests.
		assertCode(3, file -> file.createDMXFile(path, "t", header(4), 3, false));
		assertCode(5, file -> {
			file.createDMXFile(path, "t", header(4), 1, false);
			DMXFrame frame = new DMXFrame();
			// Three values against numberChannels of 4 give code 5.
			frame.dmxData = new int[3];
			file.writeDMXFrame(frame);
		});
	}

	@Test
	public void fileWithoutEndListReadsAsBroken() throws Exception {
		String path = writeShow(2, false);
		try (RandomAccessFile raf = new RandomAccessFile(path, "rw")) {
			// Dropping one byte still lets all three frames read with status 0. The fourth read
			// then reports status 1 instead of the end status 2.
			raf.setLength(raf.length() - 1);
		}
		DMXFile file = new DMXFile();
		file.openDMXFile(path, new DMXFileHeader());
		read(file, 0);
		read(file, 0);
		read(file, 0);
		read(file, 1);
		file.closeDMXFile();
		try (RandomAccessFile raf = new RandomAccessFile(path, "rw")) {
			// Cutting two more bytes, three in all, turns reading the frames into DevException 7.
			raf.setLength(raf.length() - 2);
		}
		assertCode(7, cut -> {
			cut.openDMXFile(path, new DMXFileHeader());
			read(cut, 0);
			read(cut, 0);
			read(cut, 0);
		});
	}
}
