// Stand-in for the identity/sign-in SDK: debug trace switches of the sign-in client.
package com.ca.eiam;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

public class SafeUtil {

	private static boolean debug = false;
	private static File debugFile = null;
	private static int debugLevel = 0;

	public static void enableDebug() {
		debug = true;
	}

	public static void setDebugFile(File file) {
		debugFile = file;
	}

	public static void setDebugLevel(int level) {
		debugLevel = level;
	}

	/** Writes one trace line to the debug file when tracing is on at this level. */
	static synchronized void trace(int level, String text) {
		if (!debug || debugFile == null || level > debugLevel) {
			return;
		}
		PrintWriter out = null;
		try {
			out = new PrintWriter(new FileWriter(debugFile, true));
			out.println(new Date() + " " + text);
		} catch (IOException e) {
			debug = false;
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}
}
