package com.solnonia.myplaysdk.business;

/*
 * The player's myplay account for this session: set by the member pages' login callbacks and by
 * the server's gid answer, read when pages, payments and Unity's createUser event need them.
 */
public class LoginInfo {
	private static String pgid = "";
	private static String password = "";
	private static boolean bundling;
	private static String loginToken = "";

	public static String getPgid() {
		return pgid;
	}

	public static void setPgid(String pgid) {
		LoginInfo.pgid = pgid;
	}

	public static String getPassword() {
		return password;
	}

	public static void setPassword(String password) {
		LoginInfo.password = password;
	}

	public static boolean isBundling() {
		return bundling;
	}

	public static void setBundling(boolean bundling) {
		LoginInfo.bundling = bundling;
	}

	public static String getLoginToken() {
		return loginToken;
	}

	public static void setLoginToken(String loginToken) {
		LoginInfo.loginToken = loginToken;
	}
}
