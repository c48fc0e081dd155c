/*
 * Stand-in for the browser engine's ContentVideoViewClient (org.chromium.content.browser,
 * Chromium content shell): the embedder side of a full-screen video, here the ShellManager.
 */
package org.chromium.content.browser;

import android.view.View;

public interface ContentVideoViewClient {
    /** A full-screen video view was made and is to be shown. */
    void onShowCustomView(View view);

    /** The full-screen video view was torn down. */
    void onDestroyContentVideoView();
}
