/*
 * Unpacks a zip from the app's assets into a target folder on a background thread, with at most
 * one run per zip name at a time. extractFile records the instance in a static map keyed by zip
 * name, so a second request for the same zip during a run is dropped without calling its listener.
 * The worker thread empties the folder, unzips, and reports the result. It then posts removal of
 * the map entry to the main thread.
 */
package cn.seldanix.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.seldanix.process_utils.DiskIOUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AssetsZipExtractor {
	private static final String TAG = "AssetsZipExtractor";
	public interface ExtractorListener {
        void onExtractDone(boolean is_success);
    }

    private static final int DATA_BLOCK = 64 * 1024;

    /**
     * Keyed by asset zip name; read and written from the caller's thread and from the main thread.
     */
    static Map<String, AssetsZipExtractor> sExtractorList = new HashMap<String, AssetsZipExtractor>();

    Context mContext;
    ExtractorListener mListener;
    String mZipFileName = null;
    String mTargetFolder = null;
    private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    int mFilesCnt = 0;
    
    private AssetsZipExtractor(Context ctx, ExtractorListener listener,
            String zip_file_name, String target_folder) {
        mContext = ctx;
        mListener = listener;
        mZipFileName = zip_file_name;
        // The trailing slash lets entry names be appended directly.
        mTargetFolder = target_folder +"/";
    }

    public static void extractFile(Context ctx, ExtractorListener listener, String zip_file_name, String target_folder) {
        AssetsZipExtractor extractor = sExtractorList.get(zip_file_name);
        // A duplicate request returns here, and its listener is never called.
        if (extractor != null) {
            // TODO: still think about this happen, is it ok?
            Log.e(TAG, "extractFile(): already existed same extractor");
            return;
        }
        extractor =  new AssetsZipExtractor(ctx, listener, zip_file_name, target_folder);
        sExtractorList.put(zip_file_name, extractor);
        extractor.extractFile();
    }

    private void extractFile() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The folder is emptied first so files left from an earlier archive do not remain.
                purgeTargetFolder();
                boolean success = unzipFile();
                reportExtractDone(success);
            }
        }).start();
    }

    private boolean unzipFile() {
        try {
            InputStream is = mContext.getAssets().open(mZipFileName);
            ZipInputStream zis = new ZipInputStream( new BufferedInputStream(is));
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            while ((ze = zis.getNextEntry()) != null)
            {
               String filename = ze.getName();
               // Directory entries only create folders; file entries are written under
               // mTargetFolder using the entry's path as given.
               if (ze.isDirectory()) {
                    File fmd = new File(mTargetFolder + filename);
                    fmd.mkdirs();
                    continue;
               }
               FileOutputStream fout = new FileOutputStream(mTargetFolder + filename);
               int count;
               // read returns -1 at the end of the current entry, not the whole archive.
               while ((count = zis.read(buffer)) != -1) {
            	    fout.write(buffer, 0, count);
               }
               fout.close();
               zis.closeEntry();
            }
            is.close();
            zis.close();
           } catch(IOException e) {
           e.printStackTrace();
           Log.e(TAG, "unzipFile(): unzip failed");
           return false;
           }
         return true;
    }

    private void reportExtractDone(boolean is_success) {
        Log.i(TAG, "Extract done time=" + System.currentTimeMillis());
        // The listener runs on the worker thread. Map removal happens later on the main thread, so
        // a new request for the same zip made in between is still rejected.
        mListener.onExtractDone(is_success);
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // We must no longer hold this reference, otherwise memory leak
                sExtractorList.remove(mZipFileName);
            }
        });
    }

    private void purgeTargetFolder() {
        if (DiskIOUtils.isFileExist(mTargetFolder)) {
            DiskIOUtils.deleteFileOrDir(mTargetFolder);
        }
        try {
			DiskIOUtils.createDir(mTargetFolder);
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
}
