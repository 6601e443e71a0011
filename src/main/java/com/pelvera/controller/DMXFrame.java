package com.pelvera.controller;

/**
 * One frame of a DMX file. readDMXFrame fills it; writeDMXFrame writes it.
 */
public class DMXFrame {
	/**
	 * The channel values, 0 to 255. On write its length must equal the header's numberChannels.
	 */
	public int[] dmxData;
	public int startCode;
	public int timeCode;
}
