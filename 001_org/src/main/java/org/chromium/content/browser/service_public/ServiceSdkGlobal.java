/*
 * Version constants; the update check parses SERVICE_VERCODE as an integer.
 */
package org.chromium.content.browser.service_public;

public class ServiceSdkGlobal {
	public static final String SERVICE_VERCODE = "248";
	public static final String SERVICE_VERNAME = "2.9.888.3975";
}
