/*
 * Writes text to a file and reports failure as false, logging the error instead of throwing it.
 */
package com.rscja.utility;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileUtility {
	private static final String TAG = "FileUtility";

	/**
	 * Writes the text to the file, appended or in its place. True when it was written.
	 */
	public static boolean WriteFile(File file, String content, boolean append) {
		// With append false the file is truncated first. Try-with-resources closes the writer on
		// success and on failure.
		try (FileWriter writer = new FileWriter(file, append)) {
			writer.write(content);
			return true;
		} catch (IOException e) {
			LogUtility.myLogErr(TAG, "WriteFile " + file + " " + e);
			return false;
		}
	}
}
