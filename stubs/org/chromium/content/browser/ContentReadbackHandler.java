/*
 * Stand-in for the browser engine's ContentReadbackHandler (org.chromium.content.browser,
 * Chromium content shell), which reads rendered content back as a bitmap. Only its callback type
 * is used; ShellManager.takeScreenshot answers it.
 */
package org.chromium.content.browser;

import android.graphics.Bitmap;

public abstract class ContentReadbackHandler {
    public interface GetBitmapCallback {
        /** Called once on the main thread; bitmap is null when nothing could be read back. */
        void onFinishGetBitmap(Bitmap bitmap);
    }
}
