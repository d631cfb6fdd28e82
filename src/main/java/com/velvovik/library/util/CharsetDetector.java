/*
 * Guesses a byte array's charset with juniversalchardet's UniversalDetector, feeding it the whole
 * array at once and returning the detected name, or null when the detector reaches no answer.
 */
package com.velvovik.library.util;

import java.util.ArrayList;

public class CharsetDetector {

	final static ArrayList<String> CHARSETS = new ArrayList<String>();
	static {
		CHARSETS.add("UTF-8");
		CHARSETS.add("GBK");
		CHARSETS.add("Unicode");
		CHARSETS.add("Big5");
	}

	public static String detect(byte[] buf) {
		org.mozilla.universalchardet.UniversalDetector det = new org.mozilla.universalchardet.UniversalDetector(null);
		det.handleData(buf, 0, buf.length);
		det.dataEnd();
		String encoding = det.getDetectedCharset();
		det.reset();

		return encoding;
	}

}
