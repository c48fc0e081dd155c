/*
 * Shows a full-window overlay over an activity's content holding a background image fetched over
 * HTTP. showIntroduce adds the overlay once and fills it. When no bitmap is cached, a worker
 * thread downloads and decodes one, then posts back to the main thread to fill the overlay.
 * closeIntroduce removes the overlay and recycles the bitmap, so the next show downloads again.
 */
package org.chromium.content.browser.service_public;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class PhoneIntroduce {
    private static final String TAG = "PhoneIntroduce";
    private FrameLayout mView = null;
    private Activity mActivity;
    /**
     * Bound to the main looper, so the post from the download thread runs reloadView on the UI
     * thread.
     */
    private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Written by the download thread and read on the main thread; recycled whenever the overlay is
     * closed.
     */
    private Bitmap mBackgroundImage = null;
    private int mViewTop = 100;
    private int mViewLeft = 100;
    private int mViewWidth = 400;
    private int mViewHeight = 300;
    private int mScreenWidth = 0;
    private int mScreenHeight = 0;

    public PhoneIntroduce(Activity activity) {
        mActivity = activity;
    }

    public void showIntroduce() {
        showView();
    }

    public void closeIntroduce() {
        closeView();
    }

    /**
     * Repeat calls reuse the existing overlay and only rebuild its children.
     */
    private void showView() {
        if (mView == null) {
            mView = new FrameLayout(mActivity);
            mActivity.getWindow().addContentView(mView,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        }
        reloadView();
    }

    /**
     * Searches the content root by identity and removes only the overlay.
     */
    private void closeView() {
        if (mView != null) {
            ViewGroup root_view = (ViewGroup) mActivity.findViewById(android.R.id.content);
            for (int i = 0; i < root_view.getChildCount(); i++) {
                if (root_view.getChildAt(i) == mView) {
                    root_view.removeViewAt(i);
                    break;
                }
            }
            mView = null;
            if (mBackgroundImage != null) {
                mBackgroundImage.recycle();
                mBackgroundImage = null;
            }
        }
    }

    /**
     * A null view means the overlay was closed while a download ran, so the bitmap it brought is
     * recycled instead of shown.
     */
    private void reloadView() {
        if (mView == null) {
            if (mBackgroundImage != null) {
                mBackgroundImage.recycle();
                mBackgroundImage = null;
            }
            return;
        }
        mView.removeAllViews();
        if (mBackgroundImage != null) {
            ImageView bg_image_view = new ImageView(mActivity);
            bg_image_view.setImageBitmap(mBackgroundImage);
            mView.addView(bg_image_view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        } else {
            // With no bitmap, a download starts and this method runs again on the main thread when
            // it brings one; if it brings none, the overlay stays empty until it is shown again.
            loadBackgroud();
        }
    }

    /**
     * Each call starts a new thread. decodeStream yields null for data it cannot decode, and in
     * that case, or on IOException, nothing is posted.
     */
    private void loadBackgroud() {
        new Thread(new Runnable() {
            public void run() {
                URL newurl = null;
                try {
                    newurl = new URL("http://www.vendor.example/homepage/resource/images/bg_main_0925.jpg");
                } catch (MalformedURLException e) {
                    Log.e(TAG, "loadBackgroud(): MalformedURLException");
                    return;
                }
                try {
                    mBackgroundImage = BitmapFactory.decodeStream(newurl.openConnection().getInputStream());
                } catch (IOException e) {
                    Log.e(TAG, "loadBackgroud(): IOException");
                }
                if (mBackgroundImage == null) {
                    return;
                }
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        reloadView();
                    }
                });
            }
        }).start();
    }
}
