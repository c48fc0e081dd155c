/*
 * Stand-in for the browser engine's JavascriptInterface annotation (org.chromium.content.browser,
 * Chromium content shell): marks the methods of an object given to addJavascriptInterface that a
 * page may call.
 */
package org.chromium.content.browser;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JavascriptInterface {
}
