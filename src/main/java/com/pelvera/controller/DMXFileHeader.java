package com.pelvera.controller;

/**
 * Header of a DMX file. openDMXFile fills it from the file; createDMXFile writes it to the file.
 */
public class DMXFileHeader {
	public boolean constantFrameRate;
	public boolean loopShow;
	/**
	 * Milliseconds since the epoch, or -1 when unknown.
	 */
	public long date = -1;
	public String commentField;
	public double frameRate;
	public int numberChannels;
	public int totalFrames;
	public String effectSignature;
}
