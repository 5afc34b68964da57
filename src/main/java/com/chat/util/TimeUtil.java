/*
 * Formats the current moment to the second in the device's default time zone.
 */
package com.chat.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class TimeUtil {

	public static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
