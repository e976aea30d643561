package com.ca.usm.ix.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * File helpers of the import/export tool.
 */
public class IXFileUtils {

	/**
	 * The absolute paths of all .xml files in the directory and its subdirectories.
	 */
	public List<String> findXMLs(File dir) {
		List<String> paths = new ArrayList<String>();
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					paths.addAll(findXMLs(file));
				} else if (file.getName().toLowerCase().endsWith(".xml")) {
					paths.add(file.getAbsolutePath());
				}
			}
		}
		return paths;
	}

	/**
	 * Deletes the file, or the directory with everything in it; a missing file is ignored.
	 */
	public static void deleteFileOrDirectory(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFileOrDirectory(child);
			}
		}
		file.delete();
	}
}
