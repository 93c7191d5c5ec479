/*
 * Carries the path that MediaDB.insertMedia stores as one row.
 */
package com.drarito.app.mkvmp4.model;

public class Media {
	public String MEDIA_FILE_PATH;
}
