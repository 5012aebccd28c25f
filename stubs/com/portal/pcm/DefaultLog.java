/*
 * Stand-in for the billing client library, which cannot be had: the client log. Errors
 * (level 2) always go to load_price_list.log in the working directory; debug messages
 * (level 8) only after setFlags(8).
 */
package com.portal.pcm;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class DefaultLog {
	private static int flags = 2;

	public static void setFlags(int f) {
		flags = f;
	}

	public static void log(int level, String msg) {
		if (level > Math.max(flags, 2)) {
			return;
		}
		try (FileWriter w = new FileWriter("load_price_list.log", true)) {
			w.write(new Date() + " " + level + " " + msg + System.lineSeparator());
		} catch (IOException e) {
			// the log is best effort
		}
	}
}
