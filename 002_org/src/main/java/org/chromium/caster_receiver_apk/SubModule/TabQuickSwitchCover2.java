/*
 * Shows a supplied bitmap over the tab area during a tab switch and closes it once the compositor
 * has drawn a few frames of the new shell. Starting shows the cover, locks the keyboard, schedules
 * a 2000 ms fallback close and registers a buffer-swap listener. Swap counting begins only after
 * onSetWindowToNewShell; on the third swap the close is rescheduled to run 100 ms later, replacing
 * the fallback. Closing unloads the image, hides the cover, unlocks the keyboard, resets the
 * counter and unregisters the listener.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import cn.seldanix.process_utils.ImageResourceManager;

import com.android.live.R;

import org.chromium.caster_receiver_apk.InputModule.KeyboardDispatcher;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentViewRenderView;
import org.chromium.content_shell.ShellManager;

public class TabQuickSwitchCover2{
    private static final String TAG="TabQuickSwitchCover2";

    private TvMainActivity mActivity;
    private FrameLayout mCoverView;
    private FrameLayout mPageCopy;

    Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * -1 means swaps are not being counted; 0 or more is the number of swaps since the new shell
     * was attached.
     */
    private int mFrameSwappedCount = -1;

    private ContentViewRenderView.SwapListener mWindowCompositingListener = new ContentViewRenderView.SwapListener(){
        @Override
        public void onSwapBuffersCompleted() {
            // Swaps before onSetWindowToNewShell are ignored. After it, the swaps counting 1, 2
            // and 3 reach the threshold, the fallback is replaced by a 100 ms close, and -1 stops
            // further counting.
            if (mFrameSwappedCount >= 0) {
                ++mFrameSwappedCount;
                Log.i(TAG, "onCompositingDidCommit(): mCompositingCount=" + mFrameSwappedCount+" time="+SystemClock.elapsedRealtime());
                if(mFrameSwappedCount >= 3) {
                    mMainThreadHandler.removeCallbacks(mCloseCoverTask);
                    mMainThreadHandler.postDelayed(mCloseCoverTask,100);
                    mFrameSwappedCount = -1;
                }
            }
        }

        @Override
        public void onSetWindowToNewShell() {
            // Starts counting from zero for the shell just attached.
            mFrameSwappedCount = 0;
        }
    };

    private Runnable mCloseCoverTask = new Runnable(){
        @Override
        public void run() {
            closeCoverInternal();
        }
    };

    public TabQuickSwitchCover2(TvMainActivity activity){
        mActivity = activity;
        mCoverView = (FrameLayout) mActivity.findViewById(R.id.tab_quick_switch_cover);
        mPageCopy = (FrameLayout) mActivity.findViewById(R.id.tab_quick_switch_cover_page_copy);

    }

    /**
     * If TabSwitchingCover2 is running, the callback runs synchronously and nothing is shown;
     * otherwise the callback is posted, so it runs after this call returns and the cover is
     * already visible.
     */
    public void startCover(Bitmap cover_bitmap, final Runnable cover_started_callback){
        if (mActivity.quickGet(TabSwitchingCover2.class).isRunning()) {
            cover_started_callback.run();
            return ;
        }
        startWithBitmap(cover_bitmap);
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                cover_started_callback.run();
            }
        });
    }

    /**
     * A null bitmap shows no cover, registers no listener and sets no fallback timer.
     */
    private void startWithBitmap(Bitmap bitmap){
        if (null == bitmap) {
            Log.e(TAG, "startWithBitmap(): Parameter error, Bitmap is null");
        }else {
            resetCoverImage(bitmap);
            mCoverView.setVisibility(View.VISIBLE);

            //启动覆盖层后，禁用keyboard command
            mActivity.quickGet(KeyboardDispatcher.class).lockKeyboard(true);
            mMainThreadHandler.removeCallbacks(mCloseCoverTask);//Cover关闭逻辑注册都是一个runnable对象，所以必须卸载后再加载
            mMainThreadHandler.postDelayed(mCloseCoverTask,2000);//以防有时候逻辑帧onCompositingDidCommit()不被执行，cover停留

            // The listener is registered only after the cover is visible, so frame counting starts
            // with this cover.
            mActivity.quickGet(ShellManager.class).getContentViewRenderView().registerSwapListener(mWindowCompositingListener);
        }
    }

    private void resetCoverImage(Bitmap bitmap){
        ImageResourceManager manager = ImageResourceManager.getInstance();
        manager.unloadImage(mPageCopy);
        manager.loadImageFromBitmap(mPageCopy, bitmap);
    }


    /**
     * Reached from the fallback timer or from the third counted swap. Resetting the count and
     * unregistering keep later swaps from scheduling another close.
     */
    private void  closeCoverInternal(){
        ImageResourceManager manager = ImageResourceManager.getInstance();
        manager.unloadImage(mPageCopy);
        mCoverView.setVisibility(View.GONE);

        //重新启用控制
        mActivity.quickGet(KeyboardDispatcher.class).lockKeyboard(false);

        mFrameSwappedCount = -1;

        mActivity.quickGet(ShellManager.class).getContentViewRenderView().unregisterSwapListener(mWindowCompositingListener);
    }

}
