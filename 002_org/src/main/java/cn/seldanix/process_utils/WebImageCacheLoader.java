package cn.seldanix.process_utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WebImageCacheLoader {
    private static final String TAG = "WebImageCacheLoader";


    public interface OnLoadCallback {
        public void onLoad(String url, Bitmap bitmap);
    }

    private static WebImageCacheLoader sInstance = null;
    private WebImageCacheLoader(Context context) {
        mFileCache = new FileCache(context);
        // At most five downloads or decodes run at once; further requests wait in the executor's
        // queue.
        mExecutorService = Executors.newFixedThreadPool(5);
    }

    public static WebImageCacheLoader getInstance(Context context) {
        // Later calls return this instance whatever context they pass, so the cache directory is
        // fixed by the first call.
        if (sInstance == null)
            sInstance = new WebImageCacheLoader(context);
        return sInstance;
    }

    Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    FileCache mFileCache;
    ExecutorService mExecutorService;

    public void LoadImage(String url, OnLoadCallback onload_callback) {

        queuePhoto(url, onload_callback);
    }

    private void queuePhoto(String url, OnLoadCallback onload_callback) {
        PhotoToLoad p = new PhotoToLoad(url, onload_callback);
        mExecutorService.submit(new PhotosLoader(p));
    }

    private Bitmap getBitmap(String url) {
        Bitmap b;
        if (url == null)
            return null;

        if (url.indexOf("file://") >= 0) {
            File f = new File(url.substring("file://".length()));
            b = decodeFile(f);
        } else {
            //from SD cache
            //CHECK : if trying to decode file which not exist in cache return null
            File f = mFileCache.getFile(url);
            b = decodeFile(f);
            // A missing file or one `BitmapFactory` cannot decode gives null, so the code goes on
            // to download and overwrite the cache file.
            if(b != null)
                return b;

            //from web
            try {
                URL imageUrl = new URL(url);
                HttpURLConnection conn = (HttpURLConnection)imageUrl.openConnection();
                // Connect and read each time out after 5000 ms, which ends in the catch below.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setInstanceFollowRedirects(true);
                InputStream is = conn.getInputStream();
                // The download is written to the cache file first and decoded from there, so the
                // next call finds it on disk. A failed copy removes the partial file so that it is
                // downloaded again.
                OutputStream os = new FileOutputStream(f);
                try {
                    CopyStream(is, os);
                } finally {
                    os.close();
                }
                b = decodeFile(f);
                return b;
            } catch (Throwable ex){
                Log.e(TAG, "getBitmap(): Get image from URL failed URL=" + url, ex);
                f.delete();
                return null;
            }
        }

        return b;
    }

    /**
     * Returns null for a missing file and, via `BitmapFactory`, for data that is not an image.
     */
    private Bitmap decodeFile(File f) {
        Bitmap bitmap;
        try {
            // The input stream is closed once decoding is done.
            FileInputStream fis = new FileInputStream(f);
            try {
                bitmap = BitmapFactory.decodeStream(fis);
            } finally {
                try {
                    fis.close();
                } catch (IOException e) {
                    Log.w(TAG, "decodeFile(): close failed", e);
                }
            }
        } catch (FileNotFoundException e) {
            Log.i(TAG, "decodeFile(): file no found, will try to download from web");
            return null;
        }

        return bitmap;
    }

    public void clearCache() {
        mFileCache.clear();
    }

    //Task for the queue
    private class PhotoToLoad
    {
        public String url_;
        public OnLoadCallback onload_callback_;
        public PhotoToLoad(String u, OnLoadCallback onload_callback){
            url_= u;
            onload_callback_ = onload_callback;
        }
    }

    class PhotosLoader implements Runnable {
        PhotoToLoad photo_to_load_;
        PhotosLoader(PhotoToLoad photo_to_load){
            photo_to_load_ =photo_to_load;
        }

        @Override
        public void run() {
            // Runs on a pool thread; the callback itself is posted to the main thread so it can
            // touch views.
            final Bitmap bmp = getBitmap(photo_to_load_.url_);
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The callback must be non-null; it receives the requested URL so the caller
                    // can match results to requests.
                    photo_to_load_.onload_callback_.onLoad(photo_to_load_.url_, bmp);
                }
            });
        }
    }

    /**
     * Errors are logged and rethrown, so a partly copied stream is reported to the caller.
     */
    private static void CopyStream(InputStream is, OutputStream os) {
        try
        {
            final int buffer_size=1024;
            byte[] bytes=new byte[buffer_size];
            // Reads up to 1024 bytes at a time and writes exactly the count read, until `read`
            // returns -1; neither stream is closed here.
            for(;;)
            {
                int count=is.read(bytes, 0, buffer_size);
                if(count==-1)
                    break;
                os.write(bytes, 0, count);
            }
        }
        catch(Exception ex){
            Log.e(TAG, "CopyStream(): error ", ex);
            throw new RuntimeException(ex);
        }
    }

    private class FileCache {

        private File cache_dir_;
        /**
         * Uses "UrlImagesCache" on external storage when it is mounted, otherwise the app's own
         * cache directory.
         */
        public FileCache(Context context){
            //Find the dir to save cached images
            if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
                cache_dir_ = new File(android.os.Environment.getExternalStorageDirectory(),"UrlImagesCache");
            else
                cache_dir_ = context.getCacheDir();
            if(!cache_dir_.exists())
                cache_dir_.mkdirs();
        }

        public File getFile(String url){
            // cache file is named by the URL-encoded url
            String filename=null;
            try {
                filename = URLEncoder.encode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                filename = "url_decode_failed";
            }
            File f = new File(cache_dir_, filename);
            return f;
        }

        public void clear(){
            // `listFiles` gives null when the directory is missing or unreadable; only top-level
            // files are deleted, which, when the app cache directory is in use, means every
            // top-level file there.
            File[] files = cache_dir_.listFiles();
            if(files == null)
                return;
            for(File f:files)
                f.delete();
        }

    }
}
