/*
 * Exercises the native DMX file library from start to finish. It writes two 50-channel, 255-frame
 * shows, one in file version 1 and one in version 2. It then reopens them, plus a third existing
 * file, and prints each header and first frame. Each write and read method builds its own DMXFile,
 * DMXFileHeader and DMXFrame, and the header's channel count fixes how long each frame's dmxData
 * array must be. A file must be created or opened before frames go through it, and closed
 * afterwards; a DevException from any step ends the run in main.
 */
import com.pelvera.controller.DMXFile;
import com.pelvera.controller.DMXFileHeader;
import com.pelvera.controller.DMXFrame;
import com.pelvera.controller.DevException;

import java.util.Date;

public class FileLibTest {
	public FileLibTest() throws DevException {

		// Create the new DMXFile instance (fails if the native library could not be loaded)
		DMXFile devDMXFile = new DMXFile();
		
		// Revision numbers come from the native library, so they are only read after the DMXFile
		// constructor has confirmed that the library loaded.
		int majorRev = devDMXFile.getLibraryMajorRevision();
		int minorRev = devDMXFile.getLibraryMinorRevision();
		int buildRev = devDMXFile.getLibraryBuildRevision();
		System.out.println("DMXFile v" + majorRev + "." + minorRev + "." + buildRev);

		
		final String testV1fname = "C:\\Documents and Settings\\testuser\\Desktop\\testV1.dmx";
		final String testV2fname = "C:\\Documents and Settings\\testuser\\Desktop\\testV2.dmx";

		// The writes must run first, because the first two reads open the files written here.
		writeVersion1File(testV1fname);
		writeVersion2File(testV2fname);
		readFile(testV1fname, false);
		readFile(testV2fname, false);
		readFile("C:\\Documents and Settings\\testuser\\Desktop\\funnyHeader.dmx", false);
	}

	public void doSleep(long msec) {
		try {
			Thread.sleep(msec);
		} catch (Exception e) {
		}
	}
	
	public void readFile(String openFile, boolean printFrames) throws DevException {

		DMXFile devDMXFile = new DMXFile();
		DMXFileHeader devDMXFileHeader = new DMXFileHeader();
		DMXFrame devDMXFrame = new DMXFrame();
	
		// openDMXFile fills the header fields in place and returns the show title; the file stays
		// open in this DMXFile until closeDMXFile.
		String showName = devDMXFile.openDMXFile(openFile, devDMXFileHeader);
		
		// The file is closed even when a read throws partway through.
		try {
			System.out.println("Opened show: " + showName);
		
			printHeader(devDMXFileHeader);
		
			// Allocate our DMX data array
			devDMXFrame.dmxData = new int[devDMXFileHeader.numberChannels];
			// The frame array is sized from the channel count just read from the header, so it has
			// one slot per channel of this file.
			for (int i = 0; i < devDMXFrame.dmxData.length; i++) {
				devDMXFrame.dmxData[i] = 16;
			}
		
			// Read the file data
			int myStatus = devDMXFile.readDMXFrame(devDMXFrame);
			int frameCount = 0;
			while (myStatus == 0) {
				// Only frame 0 is printed unless printFrames is set, which keeps the output to one
				// frame per file.
				if (printFrames || frameCount == 0) {
					System.out.println(frameCount + ":");
					printFrame(devDMXFrame);
				}

				frameCount++;
				myStatus = devDMXFile.readDMXFrame(devDMXFrame);
			}
		
			// A status of 0 keeps the loop going and 2 marks the end_list block, so leaving the
			// loop with any other code is reported as a broken end.
			if (myStatus != 2) {
				System.out.println("broken end_list");
			}
		} finally {
			devDMXFile.closeDMXFile();
		}
	}

	public void writeVersion1File(String fname) throws DevException {
		DMXFile devDMXFile = new DMXFile();
		DMXFileHeader devDMXFileHeader = new DMXFileHeader();
		DMXFrame devDMXFrame = new DMXFrame();

		final int nChannels = 50;
		devDMXFileHeader.constantFrameRate = true;
		devDMXFileHeader.date = (new Date()).getTime();
		devDMXFileHeader.commentField = "This is a comment";
		// 1D/20D gives 0.05 in floating point, whereas the integer expression 1/20 would give 0.
		devDMXFileHeader.frameRate = 1D/20D;
		devDMXFileHeader.numberChannels = nChannels;
		// totalFrames matches the 255 frames the loop below writes.
		devDMXFileHeader.totalFrames = 255;
		devDMXFileHeader.effectSignature = "This is the effect signature.";
		// The length equals numberChannels, so every frame carries one value per header channel.
		devDMXFrame.dmxData = new int[nChannels];
		devDMXFrame.startCode = 0;
		devDMXFrame.timeCode = -1;

		System.out.println("Creating file " + fname + "...");
		devDMXFile.createDMXFile(fname, "Version 1 show", devDMXFileHeader, 1, false);
		System.out.println("Writing frames...");
		// Frame j sets all 50 channels to j, so frame 0 is all zeros and frame 254 all 254, which
		// makes the data easy to check on read-back.
		for (int j = 0; j < 255; j++) {
			for (int k = 0; k < nChannels; k++) {
				devDMXFrame.dmxData[k] = j;
			}
			devDMXFile.writeDMXFrame(devDMXFrame);
		}
		System.out.println("Closing file...");
		// Closing finishes a newly created file, so it must follow the last writeDMXFrame.
		devDMXFile.closeDMXFile();
	}
	
	public void writeVersion2File(String fname) throws DevException {
		DMXFile devDMXFile = new DMXFile();
		DMXFileHeader devDMXFileHeader = new DMXFileHeader();
		DMXFrame devDMXFrame = new DMXFrame();

		final int nChannels = 50;
		devDMXFileHeader.constantFrameRate = true;
		devDMXFileHeader.date = (new Date()).getTime();
		devDMXFileHeader.commentField = "This is a comment";
		devDMXFileHeader.frameRate = 1D/20D;
		devDMXFileHeader.numberChannels = nChannels;
		devDMXFileHeader.totalFrames = 255;
		devDMXFileHeader.effectSignature = "This is the effect signature.";
		devDMXFrame.dmxData = new int[nChannels];
		devDMXFrame.startCode = 0;
		devDMXFrame.timeCode = -1;

		System.out.println("Creating file " + fname + "...");
		// Only the show title and the file version 2 differ from writeVersion1File.
		devDMXFile.createDMXFile(fname, "Version 2 show", devDMXFileHeader, 2, false);
		System.out.println("Writing frames...");
		for (int j = 0; j < 255; j++) {
			for (int k = 0; k < nChannels; k++) {
				devDMXFrame.dmxData[k] = j;
			}
			devDMXFile.writeDMXFrame(devDMXFrame);
		}
		System.out.println("Closing file...");
		devDMXFile.closeDMXFile();
	}

	public void printHeader(DMXFileHeader hdr) {
		System.out.println("Header:");
		System.out.println("\tconstantFrameRate = " + hdr.constantFrameRate);
		System.out.println("\tloopShow = " + hdr.loopShow);
		// A date of -1 means no stored date; other values are epoch milliseconds, as produced by
		// Date.getTime when writing.
		if (hdr.date == -1) {
			System.out.println("\tdate = unknown");
		} else {
			Date myDate = new Date(hdr.date);
			System.out.println("\tdate = " + myDate);
		}
		System.out.println("\tcomment = " + hdr.commentField);
		System.out.println("\tframeRate = " + hdr.frameRate);
		System.out.println("\tnumberChannels = " + hdr.numberChannels);
		System.out.println("\ttotalFrames = " + hdr.totalFrames);
		System.out.println("\teffectSignature = " + hdr.effectSignature);
	}
	
	public void printFrame(DMXFrame frm) {
		System.out.println("Frame:");
		System.out.println("\tstartCode = " + frm.startCode);
		System.out.println("\ttimeCode = " + frm.timeCode);
		System.out.println("\tFrame:");
		for (int i = 0; i < frm.dmxData.length; i++) {
			System.out.print(frm.dmxData[i] + " ");
		}
		System.out.println();
	}
	
	public static void main(String[] args) {
		try {
			// A DevException from any create, write, read or close step inside the constructor is
			// caught here and ends the program.
			new FileLibTest();
		} catch (DevException e) {
			System.out.println("caught exception: " + e.getExceptionValue());
			e.printStackTrace();
		}
	}
}
