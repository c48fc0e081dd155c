/*
 * Stand-in for the browser engine's WebContents (org.chromium.content_public.browser, Chromium
 * content shell): the page a ContentViewCore shows. Only its navigation controller is reached.
 */
package org.chromium.content_public.browser;

public class WebContents {
    private final NavigationController mNavigationController;

    public WebContents(NavigationController navigationController) {
        mNavigationController = navigationController;
    }

    public NavigationController getNavigationController() {
        return mNavigationController;
    }
}
