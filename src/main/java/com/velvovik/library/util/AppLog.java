/*
 * Each level method picks its sink from the static debug flag, while logRemote always goes to
 * Bugtags; debug, error and e are shorthands for the level methods.
 */
package com.velvovik.library.util;

import android.util.Log;

import com.bugtags.library.Bugtags;

/**
 * The app's log: logcat while debug is on, else the crash reporter's log.
 */
public class AppLog {
	public static boolean debug = false;

	public static void logRemote(String tag, String content) {
		Bugtags.log(tag + content);
	}

	public static void logInfo(String tag, String content) {
		if (debug) {
			// Info, debug, verbose and warn all write at Log.i level, with the tag prefixed by
			// YKLog->.
			Log.i("YKLog->" + tag, content);
		} else {
			// Remotely, tag and content are joined with no separator, so tag Net and content
			// timeout are logged as Nettimeout.
			Bugtags.log(tag + content);
		}
	}

	public static void logDebug(String tag, String content) {
		if (debug) {
			Log.i("YKLog->" + tag, content);
		} else {
			Bugtags.log(tag + content);
		}
	}

	public static void logVerbose(String tag, String content) {
		if (debug) {
			Log.i("YKLog->" + tag, content);
		} else {
			Bugtags.log(tag + content);
		}
	}

	public static void logWarn(String tag, String content) {
		if (debug) {
			Log.i("YKLog->" + tag, content);
		} else {
			Bugtags.log(tag + content);
		}
	}

	public static void logError(String tag, String content) {
		if (debug) {
			// Only the error methods use Log.e.
			Log.e("YKLog->" + tag, content);
		} else {
			Bugtags.log(tag + content);
		}
	}

	public static void logTrace(String content) {
		if (debug) {
			Log.i("Dana_Bug_Tracer", content);
		} else {
			Bugtags.log("Dana_Bug_Tracer" + content);
		}
	}

	public static void debug(String content) {
		logDebug("", content);
	}

	public static void debug(String tag, String content) {
		logDebug(tag, content);
	}

	public static void error(String tag, String content) {
		logError(tag, content);
	}

	public static void e(String tag, String content) {
		logError(tag, content);
	}

}
