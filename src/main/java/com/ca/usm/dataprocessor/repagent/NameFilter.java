package com.ca.usm.dataprocessor.repagent;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the files whose name ends with "." and the given extension, in any case.
 */
public class NameFilter implements FilenameFilter {

	private final String suffix;

	public NameFilter(String ext) {
		this.suffix = "." + ext.toLowerCase();
	}

	public boolean accept(File dir, String name) {
		return name.toLowerCase().endsWith(suffix);
	}
}
