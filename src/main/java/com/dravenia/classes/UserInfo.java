/*
 * Process-wide static slots for one user's id, email, name and last login time.
 */
package com.dravenia.classes;

import java.util.Date;

public class UserInfo {
	public static int uid;
	public static String email;
	public static String name;
	public static Date last_login_time;
}
