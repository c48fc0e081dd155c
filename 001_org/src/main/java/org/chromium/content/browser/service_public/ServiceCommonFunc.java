/*
 * Returns the SDK version name used in update requests; it is a fixed string that does not depend
 * on the context.
 */
package org.chromium.content.browser.service_public;

import android.content.Context;

public class ServiceCommonFunc {
	public static final String TAG="ServiceCommonFunc";
			
	public static String getServiceVerName(Context ctx) {
		return "2.9.888.3975";
	}
}
