/*
 * Shows a startup cover image while the main page loads. In the background, it keeps a downloaded
 * cover image in step with what the server describes. checkStartupImageWithServer fetches that
 * description, downloads a changed image and records its path, expiry and showing time in shared
 * preferences. showEnterCover reads those preferences on a later start to pick the image and the
 * minimum display time. The cover closes only once the page has reported loading through
 * startupMainpageLoadDone and the showing time has passed, whichever comes last, and closing
 * clears the game-return flag.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;
import cn.seldanix.process_utils.CurrentAppVersion;
import cn.seldanix.process_utils.DiskIOUtils;
import cn.seldanix.process_utils.HttpCommunication;
import cn.seldanix.process_utils.HttpDownload;
import cn.seldanix.process_utils.ImageResourceManager;
import cn.seldanix.process_utils.MD5Util;
import cn.seldanix.process_utils.ReleaseTvConfig;

import com.android.live.R;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

public class StartupScreenControl {
	private static final String TAG = "StartupScreenControl";
    
	protected static final String PREFS_FILE = "dyload_info";
	/**
	 * Keys inside the shared preferences: the image path and showing time are written after a
	 * finished download and read back on the next start, while startup_image_defpath is only ever
	 * read here.
	 */
	protected static final String startup_image_path = "startup_image_path";
	protected static final String startup_image_name = "startup_image_name";
	protected static final String startup_image_date_updated = "startup_image_date_updated";
	protected static final String startup_image_defpath = "startup_image_defpath";
	protected static final String startup_image_last_modified = "startup_image_last_modified";
	protected static final String startup_image_expire = "startup_image_expire";
	protected static final String startup_image_showing_time = "startup_image_showing_time";
	
	private TvMainActivity mTvMainActivity;
	private ImageResourceManager mImageResourceManager;
	/**
	 * True from showEnterCover until the cover closes; it stops tryCloseEnterCover from closing
	 * twice when both the timer and the page-load callback pass the check.
	 */
	private boolean mIsShowing = false;
	/**
	 * Set by startupMainpageLoadDone and reset every time the cover is shown, so a load reported
	 * before showEnterCover does not count.
	 */
	private boolean mStartupHtmlReady = false;
	private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
	
	private SharedPreferences mPrefs = null;
	private String mStartupImagePath = "";
	
	/**
	 * Zero means showEnterCover has not run yet, which canCloseEnterCover treats as not closable.
	 */
	private long mStartTime = 0;
	/**
	 * Read only in the constructor, so a showing time saved by a download takes effect for the
	 * next instance, not the current one.
	 */
	private int mStartupScreenShowingTime = 0;
	private final int STARTUP_COVER_SHOWING_TIME = 0;
	
	public StartupScreenControl(TvMainActivity tvMainActivity) {
		mTvMainActivity = tvMainActivity;
		mImageResourceManager = ImageResourceManager.getInstance();
		mPosterScreen = (FrameLayout)mTvMainActivity.findViewById( R.id.introduce_screen);
		mPrefs = DyLoadConstantsDup.getDyLoadInfoPrefs(tvMainActivity.getActualActivity());
		if (mPrefs != null) {
			mStartupScreenShowingTime = mPrefs.getInt(startup_image_showing_time, 0);	// 单位毫秒
		}
	}
	
	/**
	 * Returns at once for seed builds. Otherwise a worker thread waits six seconds, fetches a JSON
	 * array and uses only its first object. A network or parse failure, or a missing startup or
	 * expire key, ends the thread without touching stored data.
	 */
	public void checkStartupImageWithServer() {
		if (ReleaseTvConfig.getConfig(mTvMainActivity.getActualActivity()).mIsSeed) {
			Log.i(TAG, "checkStartupImageWithServer(): seed not update");
			return;
		}
		String url = "http://api.castvendor.example/index.php/ad/ad/get_ad_by_version?version=" + CurrentAppVersion.getVerName(mTvMainActivity.getActualActivity());
		new Thread(new Runnable() {
			@Override
			public void run() {
				SystemClock.sleep(6000);
				JSONObject json = null;
				String image_path = null;
				String image_url;
				String image_file_name;
				int expire;
				int showing_time = 0;
				// A reply without isexpired counts as expired, so it deletes the stored image
				// instead of downloading one.
				boolean isExpired = true;
				String s_md5 = "";
				try {
					String json_str = HttpCommunication.getFileStringFromServerNoCache(url);
					Log.i(TAG, "checkStartupImageWithServer(): url=" + url);

					JSONArray jarray = new JSONArray(json_str);
					json = jarray.getJSONObject(0);
					image_path = "/data/data/" + mTvMainActivity.getPackageName() + "/startup_image/";
					image_url = json.getString("startup");
					// The file name is everything after the last slash, e.g. a/b/pic.jpg gives
					// pic.jpg; a URL ending in a slash gives an empty name, which isInsideDir
					// rejects.
					int file_name_idx = image_url.lastIndexOf('/') + 1;
					image_file_name = image_url.substring(file_name_idx);
					if (!isInsideDir(image_path, image_file_name)) {
						throw new IOException("invalid startup image name: " + image_file_name);
					}
					mStartupImagePath = image_path + image_file_name;

					json.getString("last-modify");
					expire = json.getInt("expire");
					if (json.has("showing-time")) {
						// The server gives seconds and the value is kept in milliseconds, e.g. 5
						// becomes 5000.
						showing_time = json.getInt("showing-time") * 1000;
					}
					if (json.has("isexpired")) {
						isExpired = json.getBoolean("isexpired");
					}
					if(json.has("md5")){
						s_md5=json.getString("md5");
					}
				} catch (Exception e) {
					Log.e(TAG, "kmr: checkStartupImageWithServer json error");
					return;
				}

				if (mPrefs != null) {
					String old_image = mPrefs.getString(startup_image_path, null);
					boolean isMd5Changed = false;
					// When the stored image's checksum does not match the reply, the image counts
					// as changed; a download happens only when the image is both unexpired and
					// changed.
					if (!MD5Util.checkMd5sum(old_image,s_md5)) {
						isMd5Changed = true;
					}
					if (!isExpired && isMd5Changed) {
						if (old_image != null) {
							// The old file is deleted before the new download starts, while the
							// stored path still names it; showEnterCover checks that the file
							// exists and otherwise falls back to the default image.
							DiskIOUtils.deleteFileOrDir(old_image);
						}

						try {
							DiskIOUtils.createDir(image_path);
						} catch (Exception e) {
							Log.e(TAG, "Create dir failed");
							return;
						}
						
						final int showingTimeCopy = showing_time;
						// The download is started from the main thread, and preferences are
						// written only in onDone, after a complete download.
						mMainThreadHandler.post(new Runnable() {
							@Override
							public void run() {
								new HttpDownload(image_url, mStartupImagePath, new HttpDownload.StatusCallback() {
									@Override
									public void onProgress(double progress) {
										Log.i(TAG, "startup image downloading");
									}

									@Override
									public void onDone() {
										Log.i(TAG, "startup image download done");
										mPrefs.edit().putString( startup_image_path, mStartupImagePath).commit();
										mPrefs.edit().putString( startup_image_name, image_file_name).commit();
										mPrefs.edit().putInt( startup_image_expire, expire).commit();
										mPrefs.edit().putInt(startup_image_showing_time, showingTimeCopy).commit();
										mPrefs.edit().putLong( startup_image_date_updated, System.currentTimeMillis()).commit();
									}

									@Override
									public void onError(int error_code) {
										Log.i(TAG, "startup image download error, error_code=" + error_code);
										// A failed download removes the partial file and leaves
										// the preferences unchanged.
										DiskIOUtils.deleteFileOrDir(mStartupImagePath);
										mStartupImagePath = null;
									}
								});
							}
						});
					} else if (isExpired) {
						if (old_image != null) {
							DiskIOUtils.deleteFileOrDir(old_image);
						}
						// Removing the showing time makes the next instance read zero, so the
						// cover then waits only for the page; the stored path is kept, but
						// showEnterCover skips it once the file is gone.
						mPrefs.edit().remove(startup_image_showing_time).commit();
					}
				}
			}
		}).start();
	}
	
	/**
	 * Resolves both paths canonically and accepts the name only if its parent is exactly the
	 * directory, so a name such as .. resolves above it and gives false, as does a null or empty
	 * name.
	 */
	private static boolean isInsideDir(String dir, String fileName) throws IOException {
		if (fileName == null || fileName.isEmpty()) {
			return false;
		}
		File base = new File(dir).getCanonicalFile();
		File parent = new File(base, fileName).getCanonicalFile().getParentFile();
		return base.equals(parent);
	}

	FrameLayout image_qrcode;
	FrameLayout mPosterScreen;
	/**
	 * Picks the cover image in priority order: the game-quit tip when game_start is 1, then the
	 * downloaded image if its file still exists, then the file at startup_image_defpath, and
	 * finally the bundled startup_image drawable.
	 */
	public void showEnterCover() {
		FrameLayout startup_screen = (FrameLayout) mTvMainActivity.findViewById(R.id.startup_screen);

		SurfaceView sv = new SurfaceView(mTvMainActivity.getActualActivity());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 0);
		startup_screen.addView(sv, lp);

		boolean isStartupImageReady = false;
		boolean isFirstStartApp = false;
		CurrentAppVersion.getVerName(mTvMainActivity.getActualActivity());
		FrameLayout image_container = (FrameLayout) mTvMainActivity.findViewById(R.id.startup_screen_image_container);
		
		if (mPrefs != null && mPrefs.getInt("game_start", 0) == 1 ) {
			// 从游戏返回
			mImageResourceManager.loadImage(image_container,R.drawable.tips_game_quit);
			isStartupImageReady = true;
			// Setting this only skips the downloaded-image check below, since the tip image
			// already counts as ready.
			isFirstStartApp = true;
			Log.d(TAG,"tps:exit_game_start_seldanix:" + isStartupImageReady + "game_start=" + mPrefs.getInt("game_start", 0));
		}
		
		if (!isFirstStartApp && mPrefs != null && mPrefs.getString(startup_image_path, null) != null) {
			String image_path = mPrefs.getString(startup_image_path, null);
			if (DiskIOUtils.isFileExist(image_path)) {
				mImageResourceManager.loadImageFromFile(image_container, image_path);
				isStartupImageReady = true;
			}
		}
		if (!isStartupImageReady) {
			String image_path = mPrefs != null ? mPrefs.getString(startup_image_defpath, null) : null;
			if (DiskIOUtils.isFileExist(image_path)) {
				mImageResourceManager.loadImageFromFile(image_container, image_path);
			} else {
				mImageResourceManager.loadImage(image_container, R.drawable.startup_image);
			}
		}
		
		startup_screen.setVisibility(View.VISIBLE);

		mStartupHtmlReady = false;
		mStartTime = System.currentTimeMillis();
		// The timer makes one close attempt once the showing time has elapsed; if the page has not
		// loaded by then, startupMainpageLoadDone closes the cover later. With a showing time of
		// zero, the attempt runs almost at once and closing depends only on the page.
		mMainThreadHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				tryCloseEnterCover();
			}
		}, mStartupScreenShowingTime);
		mIsShowing = true;
	}
	
	public void startupMainpageLoadDone() {
		mStartupHtmlReady = true;
		// Closes right away if the showing time has already elapsed; otherwise the pending timer
		// closes the cover.
		tryCloseEnterCover();
	}
	
	private void tryCloseEnterCover() {
		if (canCloseEnterCover() && mIsShowing) {
			// Marks the activity ready, hides and unloads the cover, and resets game_start to 0,
			// so the game-quit tip appears for only one start after returning from a game.
			mTvMainActivity.setActiviyIsReadyToUse();
			FrameLayout startup_screen = (FrameLayout) mTvMainActivity.findViewById(R.id.startup_screen);
			startup_screen.setVisibility(View.GONE);
			FrameLayout image_container = (FrameLayout) mTvMainActivity.findViewById(R.id.startup_screen_image_container);
			mImageResourceManager.unloadImage(image_container);
			if(mPrefs != null ) {
				Editor mEditor = mPrefs.edit();
				int game_start = 0 ;
				mEditor.putInt("game_start", game_start);
				mEditor.commit();
			}
			Log.i("StartUpTimeStamp", "StartupScreenControl::closeEnterCover() timestamp(msec): " + SystemClock.elapsedRealtime());
			mIsShowing = false;
		}
	}
	private boolean canCloseEnterCover() {
		// The 100 ms margin lets the delayed timer pass even if the clock reads slightly under the
		// showing time; e.g. with 3000 ms, a page loaded at 1200 ms fails (1200 is not above 2900)
		// and the timer at about 3000 ms succeeds.
		return mStartupHtmlReady && mStartTime != 0 && System.currentTimeMillis() - mStartTime > mStartupScreenShowingTime - 100;
	}
}
