/*
 * Draws a mouse-cursor bitmap at coordinates pushed in through Update, and swaps to a copy rotated
 * 180 degrees when the point nears the bottom or right edge. The bitmap is chosen once in the
 * constructor from the screen width in dp, while screen metrics are re-read on every draw. Update
 * and ShowCursor only set fields and do not call invalidate, so a change shows on the next draw.
 * The view also consumes every touch it receives.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.android.live.R;

class OverlayView extends ViewGroup {
    private static final String TAG = "OverlayView";
    public int mPointX = 0;
    public int mPointY = 0;
    public int mPointW = 0;
    public int mPointH = 0;
    private float mDpiScale;
    private int mScreenWidth;
    private int mScreenHeight;
    Bitmap mPointBitmap;
    int mNewDrawWidth;
    int mNewDrawHeight;
    boolean mShowCursor;

    public OverlayView(Context context) {
        super(context);
        // 光标图片资源
        InitScreenInfo();
        // Width in dp, from int divided by float: 1920 px at density 2.0 gives 960, which is below
        // 1000, so arrow_38 is used.
        if (mScreenWidth/mDpiScale < 1000) {
            mPointBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.arrow_38);
        }else {
            mPointBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.arrow);
        }
        // Size of the unscaled bitmap, as reported by getCursorWidth and getCursorHeight.
        mPointW = mPointBitmap.getWidth();
        mPointH = mPointBitmap.getHeight();
    }

    /* 刷新坐标 */
    public void Update(int nx, int ny) {
        mPointX = nx;
        mPointY = ny;
        Log.d(TAG, "Update x=" + nx + " y=" + ny + " time=" + System.currentTimeMillis());
    }
    public void ShowCursor(boolean status) {
        mShowCursor = status;
    }
    public boolean isCursorShown() {
        return mShowCursor;
    }
    public void InitScreenInfo() {
        // DPI 缩放系数
        DisplayMetrics dm = new DisplayMetrics();
        // The freshly built DisplayMetrics is replaced by the resources' own instance.
        dm = getResources().getDisplayMetrics();
        mScreenHeight = dm.heightPixels;
        mScreenWidth = dm.widthPixels;
        mDpiScale = dm.density;
        Log.d(TAG, "wlw:mScreenWidth/mDpiScale="+(mScreenWidth/mDpiScale));
    }

    /**
     * 获取光标的宽度
     */
    public int getCursorWidth() {
        return mPointW;
    }
    public int getCursorHeight() {
        return mPointH;
    }

    // 绘制鼠标光标位置
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Re-read on every frame so a change in display size is picked up.
        InitScreenInfo();
        // 光标靠近屏幕右下边缘时改用旋转 180 度的图片
        if ((mScreenHeight - (mPointBitmap.getHeight() * 2 / 3) > mPointY) &&
                ((mPointX < mScreenWidth - (mPointBitmap.getWidth() * 2 / 3)) || mPointY < (mPointBitmap.getHeight() * 2 / 3))) {
            // Unrotated case: the point lies above a bottom band of 2/3 the bitmap height, and
            // either left of the right band or inside the top band. With a 60x60 bitmap on
            // 1920x1080 the band is 40, so (1900, 500) fails both tests on the right side and goes
            // to the rotated branch.
            double result = (mPointBitmap.getWidth() * 0.27);
            Log.d(TAG, "wmr:cursor_service.getCursorWidth() *(0.27)= " + result);
            mNewDrawWidth = (int)result;
            double result1 = (mPointBitmap.getHeight() * 0.27);
            mNewDrawHeight = (int)result1;
            // Offsets are computed even while the cursor is hidden; only the drawing is skipped.
            if (mShowCursor)
                canvas.drawBitmap(mPointBitmap, mPointX - mNewDrawWidth, mPointY - mNewDrawHeight, null);
        } else {
            // The rotated image is offset by 0.73 of its size, the complement of 0.27, so the
            // hotspot that sat 27% in from the top-left now sits 27% in from the bottom-right. For
            // 60 px: 60*0.73=43.8, truncated to 43.
            Matrix matrix = new Matrix();
            matrix.postRotate(-180);
            double result = (mPointBitmap.getWidth() * 0.73);
            Log.d(TAG, "wmr:cursor_service.getCursorWidth() *(0.73)= " + result);
            mNewDrawWidth = (int)result;
            double result1 = (mPointBitmap.getHeight() * 0.73);
            mNewDrawHeight = (int)result1;
            // A new rotated bitmap is built on every draw in this branch.
            Bitmap dstbmp = Bitmap.createBitmap(mPointBitmap, 0, 0, mPointBitmap.getWidth(),mPointBitmap.getHeight(), matrix, true);
            // Clamps the stored position itself, not just the drawn one.
            if (mPointX > mScreenWidth) {
                mPointX = mScreenWidth;
            }
            if (mPointY > mScreenHeight) {
                mPointY = mScreenHeight;
            }
            if (mShowCursor)
                canvas.drawBitmap(dstbmp, mPointX - mNewDrawWidth, mPointY - mNewDrawHeight , null);
            Log.d(TAG, "wmrps:onDraw x="+mPointX+" y="+mPointY+" time="+System.currentTimeMillis());
        }
    }

    /**
     * Empty because this view is not given any children to place.
     */
    @Override
    protected void onLayout(
            boolean changed, int l, int t, int r, int b) {
    }
    /* 消费所有触摸事件 */
    @Override public boolean onTouchEvent(MotionEvent ev) {
        // Returning true consumes every touch, so views beneath it never receive one.
        return true;
    }
}
