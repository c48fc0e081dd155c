/*
 * Stand-in for EncryptUtils, the URL-signing token of one outside stream host that HttpProxy
 * adds to that host's requests; its scheme is not in this tree. It returns the text unsigned, so
 * that host refuses the requests and every other host is unaffected.
 */
package cn.seldanix.process_utils;

public class EncryptUtils {
	public static String encrypt(String text) {
		return text;
	}
}
