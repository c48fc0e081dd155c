/*
 * Stand-in for the browser engine's NavigationController (org.chromium.content_public.browser,
 * Chromium content shell): navigation of one page. The history itself is kept by the Shell.
 */
package org.chromium.content_public.browser;

import org.chromium.content_shell.Shell;

public class NavigationController {
    private final Shell mShell;

    public NavigationController(Shell shell) {
        mShell = shell;
    }

    /** Loads the current entry again. */
    public void reload(boolean checkForRepost) {
        mShell.reload();
    }
}
