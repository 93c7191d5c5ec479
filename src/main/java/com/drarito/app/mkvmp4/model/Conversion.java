/*
 * Holds one conversion request and its progress, shared between threads through the conversions
 * list.
 */
package com.drarito.app.mkvmp4.model;

/**
 * A queued conversion; ConversionService sets STATE and, while converting, PERCENT.
 */
public class Conversion {
	public static final int QUEUED = 0, CONVERTING = 1, DONE = 2, FAILED = 3;

	public int ID;
	public String SELECTED_FILE_PATH, SELECTED_FILE_NAME, CONVERTED_FILE_NAME;
	public volatile int STATE = QUEUED, PERCENT = 0;

	@Override
	public String toString() {
		// STATE indexes the labels, except CONVERTING, which shows PERCENT instead: STATE 1 with
		// PERCENT 40 gives "40%".
		String state = STATE == CONVERTING ? PERCENT + "%" : new String[]{"queued", "", "done", "failed"}[STATE];
		return SELECTED_FILE_NAME + " -> " + CONVERTED_FILE_NAME + ": " + state;
	}
}
