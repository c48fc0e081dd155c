package cn.seldanix.process_utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.WeakHashMap;

/**
 * Loads images into frames and frees them again, so big bitmaps are held only while shown. Each
 * load adds one ImageView as the frame's child 0; an unload removes the frame's ImageViews and, by
 * default, recycles the bitmaps they were loaded with. Call on the main thread.
 */
public class ImageResourceManager {
	private static final String TAG = "ImageResourceManager";
	private static ImageResourceManager sInstance = null;
	/** Tags the ImageViews whose bitmap belongs to the frame, the only ones an unload recycles. */
	private static final Object OWN_BITMAP = new Object();

	private final Context mContext;
	private final Handler mMainHandler;
	/** The URL each frame waits for; an unload or a later load drops a late result. */
	private final WeakHashMap<FrameLayout, String> mPendingUrls = new WeakHashMap<FrameLayout, String>();

	private ImageResourceManager(Context ctx, Handler main_handler) {
		mContext = ctx.getApplicationContext();
		mMainHandler = main_handler;
	}

	public static void initial(Context ctx, Handler main_handler) {
		if (sInstance == null) {
			sInstance = new ImageResourceManager(ctx, main_handler);
		}
	}

	/**
	 * Null until initial has run.
	 */
	public static ImageResourceManager getInstance() {
		return sInstance;
	}

	/**
	 * Decodes the drawable resource into a bitmap of the frame's own, which an unload may
	 * recycle; a resource that is no bitmap (a shape, a selector) is shown as the drawable.
	 */
	public void loadImage(FrameLayout frame, int res_id) {
		Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), res_id);
		if (bitmap != null) {
			loadImageFromBitmap(frame, bitmap);
		} else {
			addImageView(frame, mContext.getResources().getDrawable(res_id, null), null);
		}
	}

	public void loadImageFromBitmap(FrameLayout frame, Bitmap bitmap) {
		if (bitmap == null)
			return;
		mPendingUrls.remove(frame);
		addImageView(frame, new BitmapDrawable(mContext.getResources(), bitmap), OWN_BITMAP);
	}

	public void loadImageFromFile(FrameLayout frame, String path) {
		Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
		if (bitmap == null) {
			Log.e(TAG, "loadImageFromFile(): cannot decode " + path);
			return;
		}
		loadImageFromBitmap(frame, bitmap);
	}

	/**
	 * Loads the image in the background (through WebImageCacheLoader and its file cache) and
	 * shows it on the main thread, unless the frame was unloaded or reloaded meanwhile.
	 */
	public void loadImageFromUrl(final FrameLayout frame, final String url) {
		mPendingUrls.put(frame, url);
		WebImageCacheLoader.getInstance(mContext).LoadImage(url, new WebImageCacheLoader.OnLoadCallback() {
			@Override
			public void onLoad(String loaded_url, final Bitmap bitmap) {
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (bitmap == null || !url.equals(mPendingUrls.get(frame)))
							return;
						loadImageFromBitmap(frame, bitmap);
					}
				});
			}
		});
	}

	/**
	 * Adds an ImageView holding the animation resource's AnimationDrawable as child 0 of the
	 * frame; the caller starts it. With fill_frame the view fills the frame, otherwise it keeps
	 * its size, centred.
	 */
	public void loadAnimationImage(FrameLayout frame, int anim_res_id, boolean fill_frame) {
		Drawable drawable = mContext.getResources().getDrawable(anim_res_id, null);
		mPendingUrls.remove(frame);
		ImageView view = new ImageView(frame.getContext());
		view.setImageDrawable(drawable);
		if (fill_frame) {
			view.setScaleType(ImageView.ScaleType.FIT_XY);
			frame.addView(view, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		} else {
			frame.addView(view, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
		}
	}

	/**
	 * Stops the animations of the frame and removes their views; the frames belong to the
	 * resources, so nothing is recycled.
	 */
	public void unloadAnimationImage(FrameLayout frame) {
		for (int i = 0; i < frame.getChildCount(); i++) {
			View child = frame.getChildAt(i);
			if (child instanceof ImageView) {
				Drawable drawable = ((ImageView) child).getDrawable();
				if (drawable instanceof AnimationDrawable)
					((AnimationDrawable) drawable).stop();
			}
		}
		unloadImage(frame, false);
	}

	/**
	 * Removes the frame's images and recycles their bitmaps.
	 */
	public void unloadImage(FrameLayout frame) {
		unloadImage(frame, true);
	}

	/**
	 * Removes the frame's images; for a bitmap still used elsewhere (the web image cache).
	 */
	public void unloadImageWithoutRecycle(FrameLayout frame) {
		unloadImage(frame, false);
	}

	/**
	 * Removes the frame's images, recycling their bitmaps when recycle is true.
	 */
	public void unloadImage(FrameLayout frame, boolean recycle) {
		mPendingUrls.remove(frame);
		for (int i = frame.getChildCount() - 1; i >= 0; i--) {
			View child = frame.getChildAt(i);
			if (!(child instanceof ImageView))
				continue;
			ImageView image_view = (ImageView) child;
			Drawable drawable = image_view.getDrawable();
			image_view.setImageDrawable(null);
			frame.removeViewAt(i);
			if (recycle && image_view.getTag() == OWN_BITMAP && drawable instanceof BitmapDrawable) {
				Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
				if (bitmap != null && !bitmap.isRecycled())
					bitmap.recycle();
			}
		}
	}

	private void addImageView(FrameLayout frame, Drawable drawable, Object tag) {
		ImageView view = new ImageView(frame.getContext());
		view.setTag(tag);
		view.setScaleType(ImageView.ScaleType.FIT_XY);
		view.setImageDrawable(drawable);
		frame.addView(view, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}
}
