/*
 * Checks a remote version manifest for a newer build of one APK, downloads it through the bridge
 * client into the app cache directory, verifies its MD5 against the manifest and offers to install
 * it. StartCheckUpdate runs on the calling thread and starts a worker that fetches the manifest
 * and compares verCode with the installed launcher's code. A manual check then posts
 * showProgressBar to the main handler; an automatic check reuses a cached APK whose MD5 matches or
 * starts a download. The download listener ends in the install dialog, a retry or a failure
 * dialog, and installNewApk tries a silent install before the normal installer. Fields such as
 * mIsManual, mNewVerCode, mNewApkMd5 and autoDownloadTimes are shared by the caller, the worker
 * and the listener callbacks as plain fields; only the published NewAppVersion goes through a
 * lock.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import cn.seldanix.base.GetUpdateInfo;
import cn.seldanix.customDialog.CustomDialog;
import cn.seldanix.process_utils.CurrentAppVersion;
import cn.seldanix.process_utils.DiskIOUtils;
import cn.seldanix.process_utils.PackageUtils;
import cn.seldanix.process_utils.ReleaseTvConfig;
import cn.seldanix.process_utils.ShellUtils;

import com.android.live.R;
import com.seldanix.service_client.SeldaNixTvBridgeClient;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.util.concurrent.locks.ReentrantLock;

import org.chromium.userlog.UserLog;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance tracks a single APK named mApkName; every remote file name is appended to downPath
 * and every local file lives in mLocalSavePath.
 */
public class AutoUpdateTv_BAK {
	
	/*Contents for application update*/
	private final static String TAG = "AutoUpdateTv";
	
	/**
	 * Created only in showProgressBar, that is only on the manual path; the other uses of it sit
	 * behind mIsManual checks.
	 */
	private ProgressDialog mProgressBar = null;
	
	private boolean mIsBarShow = false;
	
	/**
	 * Default base location; the constructor replaces it when given a non-empty path, and the
	 * manifest, detail file and APK names are appended to it.
	 */
	private String downPath = "http://download.updates.example/Release_test/auto-update/";
	private String appVersion = "version.json";
	
	//the version code of the latest apk from server
	private int mNewVerCode = 0;
	//the md5sum of the new apk specify by appVersion
	private String mNewApkMd5 = "";
	
    /**
     * Filled from the manifest's verName and published through saveNewVersionInfo.
     */
    private String mNewVerName = "";      //the version of the latest apk from server
    private String CurrentVerName = "";   //the version of current apk
    /**
     * Written by the install worker thread just before installing.
     */
    private String apkFullPath = "";
	private SeldaNixTvBridgeClient mSeldaNixTvBridgeClient;
	private String mApkName;
	private String mPackageName;
	private String mLogFileName;
	/**
	 * The app's cache directory, fixed in the constructor; the APK is always saved and looked up
	 * there under mApkName.
	 */
	private File mLocalSavePath;
	private Context mContext;
	/**
	 * Created lazily on the first StartCheckUpdate with the no-argument Handler constructor, so it
	 * is bound to the looper of the thread making that first call.
	 */
	private Handler mainThreadHandler = null;
	
	/*message for main thread*/
	final static int MSG_ID_START_SILENT_INSTALL = 4;
	
	/*Download related*/
	private boolean mIsDownloadCanceled = false;
	private boolean mIsUnderCheckUpdate = false;
	private long mLastCheckTime = 0;
	static final long MAX_CHECK_TIME_INTERVAL = 1000 * 60 * 10;      //10min
	private String mNewVersionDetailString = null;
	private boolean mForceUpdate = false;
	private boolean mIsManual = false;
	/**
	 * Stamped only by automatic checks; onFinished drops the install prompt when a verified
	 * download finishes more than 5000 ms after this time.
	 */
	private long mLastOpenTvTime = 0;
	
	/*If auto update failed, we will auto retry several times*/
	private int autoDownloadTimes = 0;
	
	private Dialog mDialogCancel = null;
	private Dialog mDialogInstall = null;
	private Dialog mDialogFailed = null;
	/*Download related end*/
	
	/*Install Failed related*/
	final static int REASON_md5_failed = 0;
	/**
	 * onFailed forwards the bridge client's reason unchanged, so any code other than 0 or 1 falls
	 * into the file-issue message.
	 */
	final static int REASON_net_issue = 1;
	final static int REASON_file_issue = 2;
	/*Install Failed related end*/
	
	/*For forced update in test mode*/
	private boolean mForceAutoUpdateForTest = false;
	
	/*Make new appVersion available for other modules like Launcher*/
	public static class NewAppVersion {
		/**
		 * Filled by saveNewVersionInfo; mValid stays false until the first successful manifest
		 * read.
		 */
		public String mVersionName;
		public int mVersionCode;
		public boolean mValid = false;
	};
	
	/**
	 * A single instance, updated in place under mNewAppVersionLock.
	 */
	private NewAppVersion mNewAppVersion = new NewAppVersion();
	private ReentrantLock mNewAppVersionLock = new ReentrantLock();
	
	public AutoUpdateTv_BAK(Context ctx,
			String apk_name,
			String package_name,
			String log_file_name,
			SeldaNixTvBridgeClient bridge_client,
			String autoUpdatePath) {
		mApkName = apk_name;
		mPackageName = package_name;
		mLogFileName = log_file_name;
		mContext = ctx;
		// mContext must already be set here, because getDownloadPath reads it.
		mLocalSavePath = getDownloadPath();
		mSeldaNixTvBridgeClient = bridge_client;
		
		// An empty path keeps the default; a slash is always appended, so a path that already ends
		// in one yields a double slash.
		if (!autoUpdatePath.isEmpty()) {
            downPath = autoUpdatePath + "/";
		}
	}
	
	/**
	 * Entry point: records the mode flags the later steps read, then starts the check only when a
	 * network is active; a manual check reports progress and failures through toasts.
	 */
	public void StartCheckUpdate(boolean force_update, boolean is_manual) {
		long now = System.currentTimeMillis();
		mLastCheckTime = now;
		mForceUpdate = force_update;
		mIsManual = is_manual;
		
		// Only automatic checks reset the 5000 ms window that onFinished uses to decide whether to
		// prompt.
		if (!mIsManual) {
			mLastOpenTvTime = now;
		}
		if (mIsManual) {
			Toast.makeText(mContext, mContext.getResources().getString(R.string.AutoUpdateTv_StartingUpdate), Toast.LENGTH_SHORT).show();
		}
		
		/*Init Handle to process msg from other thread */
		initMainThreadHandler();
		
		try {
			// With no active network, an automatic check ends silently and a manual one shows the
			// net-issue toast.
			if (!isNetworkAvailable(mContext)) {
				if (mIsManual) {
					Toast.makeText(mContext, 
							mContext.getResources().getString(R.string.AutoUpdateTv_NetIssue), 
							Toast.LENGTH_SHORT).show();
				}
			} else {
				checkToUpdate();
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Deleting the cached APK first keeps the MD5 shortcut from skipping the download; the test
	 * flag is never cleared, so it stays on for the rest of this object's life.
	 */
	public void StartCheckUpdateForTest(boolean force_update, boolean is_manual,
			boolean new_download) {
		/*for debug, make sure download the available apk*/
		if (new_download) {
			if (isApkExsited()) {
				File file = new File(mLocalSavePath, mApkName);
				file.delete();
			}
		}
		mForceAutoUpdateForTest = true;
		StartCheckUpdate(force_update, is_manual);
	}
	
	/*start a thread to delete downloaded apk, in case of low flash space*/
	public void TryDeleteDownloadedApk() {
		// File deletion runs off the calling thread.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				deleteDownloadedApkIfNecessary();
			}
		}).start();
	}
	
	/**
	 * The handler only handles the silent-install toast message; the other UI work reaches it
	 * through post.
	 */
	private void initMainThreadHandler() {
		if (mainThreadHandler == null) {
			mainThreadHandler = new Handler() {
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case MSG_ID_START_SILENT_INSTALL:
						Toast.makeText(
								mContext.getApplicationContext(), 
								mContext.getResources().getString(
										R.string.AutoUpdateTv_Start_Silent_Install),
								Toast.LENGTH_LONG).show();
						break;
					}
				};
			};
		}
	}
	
	/**
	 * The lock covers only the read of the reference; the caller gets the shared object itself and
	 * later reads its fields without the lock.
	 */
	public NewAppVersion getNewVersionInfo() {
		NewAppVersion new_vesion_info;
		mNewAppVersionLock.lock();
		new_vesion_info = mNewAppVersion;
		mNewAppVersionLock.unlock();
		return new_vesion_info;
	}
	
	public String getUpdateCheckPath() {
		return downPath;
	}
	
	/**
	 * Any exception, including a missing ConnectivityManager, gives false.
	 */
	private static boolean isNetworkAvailable(Context context) {
		boolean networkAvailable  = false;
		try {
			ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netWorkInfo = cm.getActiveNetworkInfo();
			networkAvailable = (netWorkInfo!=null && netWorkInfo.isAvailable());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return networkAvailable;
	}
	
	/**
	 * All network and file work runs on a new thread; UI steps are posted back through
	 * mainThreadHandler, which StartCheckUpdate creates before calling this.
	 */
	private void checkToUpdate() throws PackageManager.NameNotFoundException {
		/*Start up threads running*/
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean start_update = false;
				try {
					CurrentVerName = CurrentAppVersion.getLauncherVerName(mContext);
					
					// A false result (fetch failure, empty array, missing entry) skips the whole
					// update path and leaves start_update false.
					if (getServerVersion()) {
						int nLocalVerCode = CurrentAppVersion.getLauncherVerCode(mContext);
						mNewVersionDetailString = getNewVersionDetail();
						
						// Test mode overrides the server code before it is saved, so NewAppVersion
						// then reports 10000 and any local code below 10000 counts as older.
						if (mForceAutoUpdateForTest) {
							mNewVerCode = 10000;       //force the apk to be downloaded
						}
						
						/*save to get version info for other modules like Launcher*/
						saveNewVersionInfo();
						
						// Example: local code 57 and server code 58 start an update; server 57
						// starts one only when force_update was passed.
						if (mNewVerCode > nLocalVerCode || mForceUpdate) {
							start_update = true;
							if (mIsManual) {
								// The progress dialog is a view, so it is built and shown on the
								// main thread.
								mainThreadHandler.post(new Runnable() {
									@Override
									public void run() {
										/*begin to update*/
										showProgressBar();
										Log.i(TAG, "checkToUpdate(): auto start");
									}
								});
							} else {
								// An automatic check with a cached APK whose MD5 matches goes
								// straight to the install prompt without downloading again.
								if (isApkExsited()) {
									if (checkMd5sum()) {
										mIsBarShow = false;
										Log.i(TAG, "checkToUpdate(): check apk passed");
										mainThreadHandler.post(new Runnable() {
											@Override
											public void run() {
												onDownloadDone();
											}
										});
									} else {
										mainThreadHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                downloadFile(false);
                                            }
                                        });
									}
								} else {
									mIsBarShow = true;
									Log.i(TAG, "checkToUpdate(): start download");
									// Here the download request is made directly from the worker
									// thread, while the MD5-mismatch branch above posts it to the
									// main thread.
									downloadFile(false);
								}
							}
						}
					}
				} catch (Exception e) {
					// Any exception on the worker is logged with its stack trace and not rethrown;
					// start_update keeps whatever value it had reached.
					Log.e(TAG, "checkToUpdate(): Exception");
					StringWriter sw = new StringWriter();
					e.printStackTrace(new PrintWriter(sw, true));
					String str = sw.toString();
					Log.e(TAG, "==========");
					Log.e(TAG, str);
					Log.e(TAG, "Class error");
				}
				// A manual check that started no update, including one whose manifest fetch
				// failed, ends with the no-need-update toast.
				if (!start_update && mIsManual) {
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(mContext,
							mContext.getResources().getString(R.string.AutoUpdateTv_NoNeedUpdate),
							Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * Builds the progress dialog without showing it; downloadFile shows it after issuing the
	 * request, and onDownloadDone or onDownloadFailed cancel it.
	 */
	private void showProgressBar() {
		mIsDownloadCanceled = false;
        String waiting_hint;
        if (mForceAutoUpdateForTest) {
            waiting_hint = mContext.getResources().getString(R.string.AutoUpdateTv_Wait)
                    + "\n" + downPath;
        } else {
        	waiting_hint = mContext.getResources().getString(R.string.AutoUpdateTv_Wait);
        }
		 
		mProgressBar = new ProgressDialog(mContext);
		mProgressBar.setTitle(mContext.getResources().getString(R.string.AutoUpdateTv_Dowdloading));
		mProgressBar.setMessage(waiting_hint);
		mProgressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// The back key cannot close the dialog, so the Cancel button and its confirmation dialog
		// are the only way out.
		mProgressBar.setCancelable(false);
		mProgressBar.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getResources().getString(R.string.AutoUpdateTv_Cancel), 
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dialog button has already dismissed the progress dialog at this
						// point; the confirmation dialog's No button shows it again.
						openCancelDownloadConfirmDialog();
					}
				});
		mProgressBar.setCanceledOnTouchOutside(false);
		mIsBarShow = false;
		// A cached APK with a matching MD5 skips the download and goes straight to the install
		// prompt.
		if(isApkExsited() && checkMd5sum()) {
			mIsBarShow = false;
			onDownloadDone();
		}
		else {
			mIsBarShow = true;
			downloadFile(false);
		}
	}

	/**
	 * The dialog keeps its default maximum, so the value is a percentage from 0 to 100.
	 */
	private void updateDownloadProgress(int progress){
		mProgressBar.setProgress(progress);
	}
	
	private void openCancelDownloadConfirmDialog() {
		DialogInterface.OnClickListener pos_listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Clearing mIsManual first makes the following downloadFile take the automatic
				// branch, which is subject to the three-attempt limit and never reshows the
				// progress dialog.
				mIsManual = false;
				downloadFile(false);
				mIsDownloadCanceled = true;
				mIsUnderCheckUpdate = false;
				dialog.dismiss();
			}
		};
		DialogInterface.OnClickListener neg_listener =  new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mProgressBar.show();
			}
		};
		if (mDialogCancel != null) {
			mDialogCancel.dismiss();
		}
		mDialogCancel = CustomDialog.CreateDialog(mContext,
				mContext.getResources().getString(R.string.AutoUpdateTv_Download), 
				mContext.getResources().getString(R.string.AutoUpdateTv_IfCancelDownload),
				mContext.getResources().getString(R.string.AutoUpdateTv_Yes),
				mContext.getResources().getString(R.string.AutoUpdateTv_No),
				pos_listener, 
				neg_listener);
		mDialogCancel.setCanceledOnTouchOutside(false);
		mDialogCancel.show();
		// Focus starts on No, so an accidental confirm keeps the download in the foreground.
		Button negative = ((CustomDialog)mDialogCancel).getButton(Dialog.BUTTON_NEGATIVE);
		negative.requestFocus();
	}
	
	/**
	 * Expects a JSON array whose first element maps mApkName to an object with verCode (a string
	 * parsed as an int), verName and md5; returns true only when all three were read.
	 */
	private boolean getServerVersion(){
		boolean check_ok = false;
		String verjson;
		try {   
			verjson = GetUpdateInfo.getUpdataVerJSON(downPath + appVersion);
			
			if (verjson == null) {
				Log.e(TAG, "getServerVersion(): failed to get JSON from " 
			                + downPath + appVersion);
			} else {
				Log.i(TAG, "getServerVersion(): downpath=[" + downPath + appVersion
						+ "] JSON=[" + verjson + "]");
				JSONArray array = new JSONArray(verjson);
				
				// An empty array returns false and leaves the previous values untouched.
				if(array.length()>0){
					JSONObject arrayObj = array.getJSONObject(0);
					try {
						JSONObject infoObj = arrayObj.getJSONObject(mApkName);
						mNewVerCode = Integer.parseInt(infoObj.getString("verCode"));
						mNewVerName = infoObj.getString("verName");
						mNewApkMd5  = infoObj.getString("md5");
						check_ok = true;
					} catch (Exception e) {
						Log.e(TAG," " + e.getMessage());
						// A missing entry or an unparsable verCode resets the fields, so -1 can
						// never count as newer than an installed version.
						mNewVerCode = -1;
						mNewVerName = "";
						mNewApkMd5  = "";
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "failed to get info from server");
			e.printStackTrace();
			if (mIsManual) {
				Toast.makeText(mContext, 
						mContext.getResources().getString(R.string.AutoUpdateTv_NetIssue),
						Toast.LENGTH_SHORT).show();
			}
		}
		return check_ok;
	}
	
	/**
	 * Fetches the release notes file with the new version code as a query; returns null when no
	 * file name was given or the fetch throws.
	 */
	private String getNewVersionDetail() {
		String detail = null;
		if (mLogFileName != null) {
			try {
				detail = GetUpdateInfo.getVersionDetail(downPath + mLogFileName + "?vercode=" + mNewVerCode);
			} catch (Exception e) {
				Log.e(TAG, "getNewVersionDetail(): failed to get info from server");
			}
		}
		return detail;
	}
	
	private void onDownloadDone() {
		Log.e(TAG, "prepare install");
		// Only the manual path created the progress dialog, so only that path cancels it.
		if (mIsManual) {
			mProgressBar.cancel();
		}
		String newVersion = "";
		
		newVersion = mNewVersionDetailString;
		
		// Test mode appends the download location to the text shown in the dialog.
		if (mForceAutoUpdateForTest) {
            newVersion = newVersion + "\n" + downPath;
		} else {
            CurrentAppVersion.convertToDisplayVerName(mNewVerName);
		}
		
		String updateTitle = mContext.getResources().getString(R.string.AutoUpdateTv_UpdateTitle);
		DialogInterface.OnClickListener pos_listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				installNewApk();
				dialog.dismiss();
			}
		};
		DialogInterface.OnClickListener neg_listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		if (mDialogInstall != null) {
			mDialogInstall.dismiss();
		}
		mDialogInstall = CustomDialog.CreateUpdateDialog(mContext,
				updateTitle,
				newVersion, 
				mContext.getResources().getString(R.string.AutoUpdateTv_UpdateNow),
				mContext.getResources().getString(R.string.AutoUpdateTv_UpdateLater),
				pos_listener, 
				neg_listener);
		Log.e(TAG, "新特性" + mNewVersionDetailString);
		mDialogInstall.show();
		// Focus starts on Update Now.
		Button positive_btn = ((CustomDialog)mDialogInstall).getButton(Dialog.BUTTON_POSITIVE);
		positive_btn.requestFocus();
	}
	
	/*Handle download failed*/
	protected void onDownloadFailed(int reason) {
		// Cancels the manual progress dialog, then chooses the message text from the reason code.
		if (mIsManual) {
			mProgressBar.cancel();
		}
		String failed_reason;
		switch (reason) {
		case REASON_md5_failed:
			failed_reason = mContext.getResources().getString(R.string.AutoUpdateTv_MD5CheckFailed);
			break;
		case REASON_net_issue:
			failed_reason = mContext.getResources().getString(R.string.AutoUpdateTv_NetIssue);
			break;
		default:
			failed_reason = mContext.getResources().getString(R.string.AutoUpdateTv_FileIssue);
			break;
		}
		// An MD5 failure offers a fresh download with renew set either way: OK retries in manual
		// mode with the progress dialog, while Cancel retries in the background under the
		// three-attempt limit.
		if (reason == REASON_md5_failed) {
			DialogInterface.OnClickListener pos_listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mIsManual = true;
					downloadFile(true);
					dialog.dismiss();
				}
			};
			DialogInterface.OnClickListener neg_listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mIsManual = false;
					downloadFile(true);
					dialog.dismiss();
				}
			};
			if (mDialogFailed != null) {
				mDialogFailed.dismiss();
			}
			mDialogFailed = CustomDialog.CreateDialog(mContext,
					mContext.getResources().getString(R.string.AutoUpdateTv_DownloadFailed), 
					failed_reason,
					mContext.getResources().getString(R.string.AutoUpdateTv_Ok),
					mContext.getResources().getString(R.string.AutoUpdateTv_Cancel),
					pos_listener, 
					neg_listener);
			mDialogFailed.show();
			Button negative = ((CustomDialog)mDialogFailed).getButton(Dialog.BUTTON_NEGATIVE);
			negative.requestFocus();
		} else {
			// Network and file failures only show a plain message and offer no retry.
			Dialog failedDialog = new AlertDialog.Builder(mContext)
			.setTitle(mContext.getResources().getString(R.string.AutoUpdateTv_DownloadFailed))
			.setMessage(failed_reason)
			.setPositiveButton(mContext.getResources().getString(R.string.AutoUpdateTv_Ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					mIsUnderCheckUpdate = false;
				}
			})
			.setCancelable(false)
			.create();
			failedDialog.show();
		}
	}
	
	private boolean isApkExsited(){
		File file = new File(mLocalSavePath, mApkName);
		if(file.exists()) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Uses the app cache directory. Mode 0711 gives the owner full access and everyone else
	 * execute only, so other processes can reach the APK by its exact path, which installNewApk
	 * then makes world-readable.
	 */
	private File getDownloadPath(){
		File local_dir = mContext.getCacheDir();
		String local_dir_path = local_dir.getAbsolutePath();
		try {
			DiskIOUtils.createDir(local_dir_path);
			DiskIOUtils.chmod(local_dir, 0711);
		} catch (Exception e) {
			Log.e(TAG, "getDownloadPath(): IO error");
		}
		return local_dir;
	}
	
	/*Delete the downloaded apk in local if it exists*/
	private void deleteDownloadedApkIfNecessary(){
		// Nothing happens when the APK is not in the cache.
		if(isApkExsited()){
			File file = new File(mLocalSavePath, mApkName);
			file.delete();
		}
	}
	
	@SuppressLint("DefaultLocale")
	private void installNewApk(){
		File installApk = new File(mLocalSavePath, mApkName);
		// The file is made readable by all users so that the package installer can open it.
		installApk.setReadable(true, false);
		
		ReleaseTvConfig.getRealDeviceName(mContext);
		
		new Thread(new Runnable() {
            
            @Override
            public void run() {
            	// Builds the absolute path from the cache directory and file name for the
            	// installer calls and the log record.
            	apkFullPath = String.valueOf(mLocalSavePath) + "/"
                        + String.valueOf(mApkName);
            	Log.i(TAG, "installNewApk(): apkFullPath = " + apkFullPath);
            	
            	// Starts adb when it is disabled; the result is only logged, and the checks below
            	// query adb again.
            	if (!ShellUtils.isAdbEnabled()) {
            		boolean ret = ShellUtils.startAdbService();
            		if (ret) {
            			Log.i(TAG, "installNewApk: start adbd successful!");
            		} else {
            			Log.i(TAG, "installNewApk: start adbd failed!");
            		}
            	}
            	

            	String app_name = PackageUtils.getAppNameFromApk(mContext,
                        apkFullPath);
                // Falls back to the file name when the app name cannot be read from the APK.
                if (app_name == null) {
                    app_name = mApkName;
                }
                JSONObject log_info = new JSONObject();
                try {
                    log_info.put("SystemApp", PackageUtils
                            .isSystemApplication(mContext.getApplicationContext()));
                    log_info.put("AdbEnabled", ShellUtils.isAdbEnabled());
                    log_info.put("AdbOnline", ShellUtils.isAdbOnline());
                    log_info.put("URL", downPath + mApkName + "?vercode="
                            + mNewVerCode);
                    log_info.put("name", app_name);
                } catch (JSONException e) {
                    Log.e(TAG, "installNewApk JSON error");
                }

            	
                /* Try silent install/uninstall */
                if (PackageUtils
                        .isSystemApplication(mContext.getApplicationContext())
                        || (ShellUtils.isAdbEnabled() && ShellUtils.isAdbOnline())) {
                	/*Notify the user to avoid suddenly appear sliver toast message*/
            		Message msg = new Message();
        			// Shows the silent-install toast through the main handler, since a toast
        			// cannot be shown from this worker thread.
        			msg.what = MSG_ID_START_SILENT_INSTALL;
        			mainThreadHandler.sendMessage(msg);
                	
                    // Records a "before" entry; a failed silent install adds a "fail" entry and
                    // then uses the normal installer.
                    int action = UserLog.USER_ACTION_SILENT_INSTALL;
                    UserLog.packUserLogMessage(action, 0, "before", log_info.toString(),
                            "", true);

                    int retCode = PackageUtils.installSilent(
                            mContext.getApplicationContext(), apkFullPath);

                    // Only a return code of 1 counts as success; any other code falls back to
                    // installNewApk's normal path.
                    if (retCode == 1) {
                        Log.i(TAG,
                                "installDownloadApk(): auto close the activity");
                    } else {
                    	UserLog.packUserLogMessage(action, 0, "fail", log_info.toString(),
                                "", true);

                        Log.e(TAG,
                                "installDownloadApk(): installSilent failed! retCode: "
                                        + retCode);
                        PackageUtils.installNormal(
                                mContext.getApplicationContext(), apkFullPath);
                    }
                } else {
                    /* Silent install is disabled, we use normal method */
                    UserLog.packUserLogMessage(UserLog.USER_ACTION_SILENT_INSTALL, 0, "fail",
                            log_info.toString(), "", true);
                    // Neither a system app nor an online adb: the attempt is logged as a
                    // silent-install failure and the normal installer is used.
                    PackageUtils.installNormal(mContext.getApplicationContext(),
                            apkFullPath);
                }
            	
            }
        }).start();
	}
	
	/**
	 * Reads the saved APK in 8 KB chunks, formats the digest as lowercase hex and compares it
	 * exactly with the manifest value, so a manifest given in uppercase never matches; a missing
	 * file ends in the catch and returns false.
	 */
	private boolean checkMd5sum(){
        boolean check_pass = false;
        File file = new File(mLocalSavePath, mApkName);
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            MessageDigest digester = MessageDigest.getInstance("MD5");
            byte[] bytes = new byte[8192];
            int byteCount;
            while ((byteCount = in.read(bytes)) > 0) {
                digester.update(bytes, 0, byteCount);
            }
            byte[] digest = digester.digest();
            String hex = "0123456789abcdef";
            StringBuilder sb = new StringBuilder(digest.length * 2);

            for (int i = 0; i < digest.length; i++) {
                // Masking before the shift avoids sign extension: byte 0xA7 (-89) masked with 0xF0
                // gives 0xA0, shifted gives 10, which is 'a'; the low nibble gives 7, so the pair
                // reads "a7".
                sb.append(hex.charAt((digest[i] & 0xF0) >> 4));
                sb.append(hex.charAt((digest[i] & 0x0F) >> 0));
            }
            Log.i(TAG, "checkMd5sum(): new_apk_md5=" + mNewApkMd5
                    + " downloaded file md5=" + sb.toString());
            if (sb.toString().equals(mNewApkMd5))
                check_pass = true;
        } catch (Exception e) {
            Log.e(TAG, "checkMd5sum got error");
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e(TAG, "checkMd5sum close input failed");
                }
            }
        }
        return check_pass;
    }
	
	/*Save apk info for this time for the later requirement of other modules like Launcher*/
	private void saveNewVersionInfo() {
		// All three fields are set under the lock so a reader taking the lock sees them together.
		mNewAppVersionLock.lock();
		mNewAppVersion.mVersionName = mNewVerName;
		mNewAppVersion.mVersionCode = mNewVerCode;
		mNewAppVersion.mValid = true;
		mNewAppVersionLock.unlock();
	}
	
	/*Real download works*/
    
    private SeldaNixTvBridgeClient.DownloadStatusListener mUpdateDownloadListener =
            new SeldaNixTvBridgeClient.DownloadStatusListener() {
        // Runs when the bridge client reports the transfer done; the result is checked from the
        // saved file, and nothing happens when that file is missing.
        @Override
        public void onFinished() {
            Log.i(TAG, "download ended");

            if (isApkExsited()) {
                if (checkMd5sum()) {
                    mIsBarShow = false;
                    Log.i(TAG, "check apk passed");
                    if (!mIsManual) {
                        // In automatic mode a verified download still counts toward the
                        // three-attempt limit.
                        autoDownloadTimes++;
                        long now = System.currentTimeMillis();
                        // Example: a check started at time T whose download verifies at T+8000 ms
                        // gives 8000 > 5000, so no dialog appears; the file stays cached and a
                        // later automatic check finds a matching MD5 and prompts at once.
                        if (now - mLastOpenTvTime > 5000)
                            return;
                    }
                    onDownloadDone();
                } else if (!mIsManual) {
                    // An automatic MD5 mismatch counts the attempt and downloads again with renew
                    // set; after three attempts downloadFile returns without downloading.
                    autoDownloadTimes++;
                    mIsManual = false;
                    downloadFile(true);
                } else {
                    onDownloadFailed(REASON_md5_failed);
                }
            }
        }

        @Override
        public void onProgressUpdate(double percent) {
            Log.i(TAG, "percent = " + percent * 100);
            // Adds two points and caps at 100: 0.5 becomes 52, and 0.99 becomes 101, which is then
            // capped to 100.
            double percent_box = percent * 100 + 2;
            if (mIsManual) {
                if (percent_box > 100) {
                    percent_box = 100;
                }
                updateDownloadProgress((int) percent_box);
            }
        }

        @Override
        public void onFailed(int failed_reason) {
            // The bridge client's reason code is passed through unchanged.
            onDownloadFailed(failed_reason);
        }
    };

	/**
	 * Requests the APK from the bridge client. Manual mode has no attempt limit and passes -1;
	 * automatic mode passes 100 and returns early once autoDownloadTimes reaches 3, so the counts
	 * 0, 1 and 2 still download.
	 */
	private void downloadFile(Boolean renew) {
        Log.i(TAG, "autoDownloadTimes=" + autoDownloadTimes);
        final int MAXSPEED_KB = 100;
		int DOWNLOAD_THREAD_NUM;
		Boolean re = renew;

		if (mIsManual) {
			DOWNLOAD_THREAD_NUM = -1;
		} else {
            if (autoDownloadTimes >= 3) {
                return;
            }
            DOWNLOAD_THREAD_NUM = MAXSPEED_KB;

		}

        Log.i(TAG, "download start download=" + downPath +
                   " local_path=" + mLocalSavePath +
                   " apkname=" + mApkName
              );
		// The version code is added as a query to the APK address, and the save path gets a
		// trailing slash; renew is passed through unchanged.
		mSeldaNixTvBridgeClient.downloadFile(downPath + mApkName + "?vercode=" + mNewVerCode,
				mApkName,   //save file name
				mLocalSavePath + "/",    //save path
				mUpdateDownloadListener,
				DOWNLOAD_THREAD_NUM,   //MAXSPEED_KB
				1,
				re);
		if (mIsManual) {
			// Shown only after the request is made, and reset to 0 because the dialog may be
			// reused from an earlier attempt.
			mProgressBar.show();
			mProgressBar.setProgress(0);
		}
        Log.i(TAG, "download end");
	}

}
