package com.pelvera.controller;

/**
 * Java wrapper over the JNIDMXFile native library. Each instance works on one file, from open or
 * create through to closeDMXFile.
 */
public class DMXFile {

	/**
	 * Cleared by the static initializer when the library fails to load, and checked by every
	 * constructor.
	 */
	private static boolean loadLibrarySuccess = true;
	
	/**
	 * Private storage of the file version.
	 */
    private int versionNumber = -1;
    
    /**
     * Private storage of the open file handle.
     */
    private long fileHandle = -1;
	
	
	static {
		// System.loadLibrary reports a missing or unlinkable library as UnsatisfiedLinkError,
		// which is an Error. Catching it keeps class initialization from failing, so the
		// constructor can report the failure instead.
		try {
			System.loadLibrary("JNIDMXFile");
		} catch (Error e) {
			loadLibrarySuccess = false;
		} catch (Exception e) {
			loadLibrarySuccess = false;
		}
	}
	
	/**
	 * Because this check runs in the constructor, no instance exists and no native method can be
	 * called unless the library loaded.
	 */
	public DMXFile () throws DevException {
		if (!loadLibrarySuccess) {
			// Code 31 signals that the native library could not be loaded.
			throw new DevException(31);
		}	
	}

	/**
	 * Get the library's major revision number.
	 * 
	 * @return The library's major revision number
	 */
	public native int getLibraryMajorRevision();
	
	/**
	 * Get the library's minor revision number.
	 * 
	 * @return The library's minor revision number
	 */
	public native int getLibraryMinorRevision();
	
	/**
	 * Get the library's build revision number.
	 * 
	 * @return The library's build revision number
	 */
	public native int getLibraryBuildRevision();
    
    
	/**
     * Opens an existing DMX file and reads the header information.
     * 
     * @param szFileFull
     *          The name of the DMX file to open.
     *          
     * @param dmxHeader
     *          The DMXFileHeader structure to receive the header information from the opened file.
     *          
     * @return The name of the show stored in the file.
	 * 
	 * @throws DevException
	 *           This exception is thrown if there is a problem opening the file.
    */
    public native String openDMXFile(
    		String szFileFull, /*IN/ filename*/
    		DMXFileHeader dmxHeader /*IN/OUT file header*/)
    		throws DevException;
	

    /**
     * Reads the next frame from a DMX file. Call immediately after calling
     * {@link #openDMXFile(String, DMXFileHeader)} to retrieve the first frame.
     * 
     * @param dmxFrame
     *          A DMXFrame structure to receive the frame information.
     *          
     * @return 0 indicates success, 2 if the end_list block is reached.
     * 	
	 * @throws DevException
	 *           This exception is thrown if there is a problem reading the frame.
     */
    public native int readDMXFrame(
    		DMXFrame dmxFrame /*IN/OUT frame data*/)
    		throws DevException;
    
    /**
     * Seeks to the beginning of the file's data blocks. 
     * 
	 * @throws DevException
	 *           This exception is thrown if there is a problem rewinding the file.
     */
    public native void rewindDMXFile() throws DevException;
    
    
    /**
     * Creates a new DMX file with the given header and file version.
     * 
     * @param szFileFull
     * 		The full pathname of the file.
     * @param szShortTitle
     * 		The title of the show.
     * @param dmxHeader
     * 		The header structure that specifies the channel structure.
     * @param dwVersion
     * 		The file version, 1 or 2.
     * @param bDefaultPlaySettings
     * 		Whether to use default play settings.
     * @throws DevException
     * 		Thrown if there is a problem creating the file.
     */
    public native void createDMXFile(
    		String szFileFull, /*IN/ filename*/
    		String szShortTitle, /*IN/ the "short title"*/
    		DMXFileHeader dmxHeader, /*IN/ dmx Header*/
    		int dwVersion /*IN/ version number*/,
    		boolean bDefaultPlaySettings /*IN/ default play settings*/)
    		throws DevException;
    
    
    /**
     * Writes the supplied frame to the file. When done adding frames, call closeDMXFile().
     * 
     * @param dmxFrame
     *          The DMXFrame containing the new frame.
     *          
	 * @throws DevException
	 *           This exception is thrown if there is a problem writing the frame.
     */
    public native void writeDMXFrame( DMXFrame dmxFrame )
    		throws DevException;
    
    
    /**
     * Closes the open DMX file. When used with a newly created file, this 'finishes' it.
     * 
	 * @throws DevException
	 *           This exception is thrown if there is a problem closing the file.
    */
    public native void closeDMXFile() throws DevException;
}
