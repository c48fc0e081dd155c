/*
 * Stand-in for the browser engine's ChildProcessLauncher (org.chromium.content.browser,
 * customised Chromium content shell), which starts renderer processes. Pages are not rendered
 * here, so no renderer process runs.
 */
package org.chromium.content.browser;

public class ChildProcessLauncher {
    private ChildProcessLauncher() {
    }

    /** The process ids (Integer) of the running renderers; never null. */
    public static Object[] getConnectionPids() {
        return new Object[0];
    }
}
