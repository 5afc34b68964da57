/*
 * Example: O'Neil becomes 'O''Neil'.
 */
package com.chat.util;

public final class SqlUtil {

	/*
	 * SQL字符串常量:加上单引号,其中的单引号重复一次。
	 */
	public static String quote(String text) {
		return "'" + text.replace("'", "''") + "'";
	}
}
