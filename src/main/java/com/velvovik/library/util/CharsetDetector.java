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
		org.a.a.c_2 det = new org.a.a.c_2(null);
		det.a(buf, 0, buf.length);
		det.b();
		String encoding = det.a();
		det.c();

		return encoding;
	}

}
