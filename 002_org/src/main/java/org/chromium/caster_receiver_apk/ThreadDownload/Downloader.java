/*
 * Downloads one URL into a local file with several threads; each thread fetches its own byte range
 * through an HTTP Range request and writes it at that offset in a shared RandomAccessFile.
 * Per-range progress is saved through DataBaseOperation under the origin URL, so a later
 * Downloader built from that URL can resume. For a new download, getDownloaderInfors must run
 * before download(): it probes the length, preallocates the file and saves the range records, and
 * until then infos is null and download() does nothing. Threads report byte counts to the Handler
 * and share state, fileSize and a pause counter with this object; updateProgress folds counts into
 * the total and decides when the download is done.
 */
package org.chromium.caster_receiver_apk.ThreadDownload;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.chromium.caster_receiver_apk.SubModule.DownloadManager;
import org.json.JSONException;
import org.json.JSONObject;

public class Downloader {

    private static final String TAG = "QCastDownloader2";

    /**
     * getState reports INIT and PAUSE alike as "paused".
     */
    private static final int INIT = 1;

    private static final int DOWNLOADING = 2;

    private static final int PAUSE = 3;

    private static final int DONE = 4;

    /**
     * URL actually requested; mOriginUrlString is the key for saved records and the obj of every
     * message sent to the Handler.
     */
    private String mUrlString;

    private String mOriginUrlString;

    private String mMd5InServer = null;

    private boolean mIsLimitSpeed = false;

    private String mLocalFileFullPath;

    private String mLocalFileName;

    private String mLocalDir;

    private long mDownTime;

    private int threadcount;

    private Handler mHandler;

    /**
     * Bytes downloaded across all ranges, clamped to fileSize once it is reached.
     */
    private int fileDownloadedSize = 0;

    /**
     * Negative when the server gave no content length; that value switches on the unknown-size
     * handling throughout.
     */
    private int fileSize;

    private int state = INIT;

    private String mItemToken;

    /**
     * Generation counter: each thread copies it at start and stops when it changes, so threads
     * from before a pause stop even if download() has already set DOWNLOADING again.
     */
    private int mPausedTimes = 0;

    /**
     * Speed sampling state used only by caculateDownloadSpeed.
     */
    private long mLastCheckSpeedTime = 0;
    private int mDownloadIntervalSize = 0;
    private int mDownloadSpeed = 0;
    /**
     * With an unknown size this is the only way to reach DONE; a thread sets it when its stream
     * ends without being paused.
     */
    private boolean unknowFileSizeDownloadDone = false;

    private Context context;

    private List<DownloadInfo> infos;

    /**
     * Resume constructor: with no saved records it returns with every field unset, so infos stays
     * null and download() does nothing. Each record adds end - start + 1 to the size; the single
     * unknown-size record (start 0, end -2) adds -1, which keeps fileSize negative.
     */
    public Downloader(String origin_urlstr, Context context, Handler mHandler, String item_token) {
        if (isFirst(context, origin_urlstr)) {
            Log.e(TAG, "Downloader(): not existed downloader in list, origin_urlstr="
                            + origin_urlstr);
            return;
        }

        this.mOriginUrlString = origin_urlstr;
        this.mHandler = mHandler;
        this.context = context;
        this.mItemToken = item_token;

        infos = DataBaseOperation.getInstance(context).getInfos(mOriginUrlString);
        int size = 0;
        int compeleteSize = 0;
        for (DownloadInfo info : infos) {
            compeleteSize += info.getCompeleteSize();
            size += info.getEndPos() - info.getStartPos() + 1;
        }
        fileDownloadedSize = compeleteSize;
        fileSize = size;
        // All records of one download carry the same URL, path and time, because
        // getDownloaderInfors writes the same values into each, so the first record is enough.
        mUrlString = infos.get(0).getUrl();
        threadcount = infos.size();
        mLocalFileFullPath = infos.get(0).getLocalPath();
        mDownTime = infos.get(0).getDownTime();

        // A zero update starts the speed clock and sets DONE when the saved counts already cover
        // the file.
        updateProgress(0);
        analyseFileDirName();
    }

    /**
     * Constructor for a new download; it reads nothing from the database, so getDownloaderInfors
     * must follow before download().
     */
    public Downloader(String urlstr, String origin_urlstr, String localfile, int threadcount,
                    Context context, Handler mHandler, String item_token, long down_time) {

        this.mUrlString = urlstr;
        this.mOriginUrlString = origin_urlstr;
        this.mLocalFileFullPath = localfile;
        this.threadcount = threadcount;
        this.mHandler = mHandler;
        this.context = context;
        this.mItemToken = item_token;
        this.mDownTime = down_time;

        analyseFileDirName();
    }

    public String getItemToken() {
        return mItemToken;
    }

    /**
     * Adds the new bytes and returns a percentage, e.g. 3000 of 12000 bytes gives 25. Once DONE is
     * set it never changes here, so later calls keep returning 100. With an unknown size the
     * result stays 0 until a thread flags the end.
     */
    public int updateProgress(int new_increase_bytes) {
        caculateDownloadSpeed(new_increase_bytes);
        fileDownloadedSize += new_increase_bytes;

        if (fileSize < 0) {
            if (unknowFileSizeDownloadDone) {
                state = DONE;
            }
        } else if (fileDownloadedSize >= fileSize) {
            fileDownloadedSize = fileSize;
            state = DONE;
        }

        int progress = 0;
        if (state == DONE) {
            progress = 100;
        } else if (fileSize < 0) {
            progress = 0;
        } else {
            progress = (int) (((double) fileDownloadedSize / (double) fileSize) * 100);
        }

        return progress;
    }

    public int getDownloadSpeed() {
        // Speed is kept in bytes per second; dividing by 1000 gives roughly KB/s, and 0 is
        // reported unless downloading.
        return state != DOWNLOADING ? 0 : mDownloadSpeed / 1000;
    }

    /**
     * The first call only records the start time. Once more than 2 s have passed, speed = bytes
     * gathered / (whole elapsed seconds + 2), and twice the new speed is carried into the next
     * interval as smoothing. For example, 60000 bytes over 3 s gives 60000 / 5 = 12000 B/s, and
     * the next sum starts at 24000. The divisor is at least 4, so it is never zero.
     */
    private void caculateDownloadSpeed(int new_increase_bytes) {
        if (mLastCheckSpeedTime == 0) {
            mLastCheckSpeedTime = System.currentTimeMillis();
            return;
        }

        int update_freq_secs = 2;

        this.mDownloadIntervalSize += new_increase_bytes;

        long current_time = System.currentTimeMillis();
        if (current_time - mLastCheckSpeedTime > update_freq_secs * 1000) {
            mDownloadSpeed =
                            mDownloadIntervalSize
                                            / (int) ((current_time - mLastCheckSpeedTime) / 1000 + 2 * (update_freq_secs - 1));
            mLastCheckSpeedTime = current_time;
            mDownloadIntervalSize = update_freq_secs * mDownloadSpeed;
        }
    }

    public String getInfoJSON() {
        JSONObject item_json = new JSONObject();
        try {
            // Progress is computed first because updateProgress may switch state to DONE, so the
            // "stat" read after it matches the reported progress.
            item_json.put("progress", updateProgress(0));
            item_json.put("stat", getState());
            item_json.put("savePath", mLocalFileFullPath);
            // With an unknown size, the bytes received so far stand in for the size.
            if (fileSize < 0) {
                item_json.put("fileSize", fileDownloadedSize);
            } else {
                item_json.put("fileSize", fileSize);
            }
            item_json.put("token", mItemToken);
        } catch (JSONException e) {
            Log.e(TAG, "getInfoJSON(): JSON error");
        }
        return item_json.toString();
    }

    public String getState() {
        String stat = null;
        switch (state) {
            case INIT:
                stat = "paused";
                break;
            case DOWNLOADING:
                stat = "work";
                break;
            case PAUSE:
                stat = "paused";
                break;
            case DONE:
                stat = "done";
                break;

            default:
                break;
        }

        // Null is returned for any state value outside the four constants.
        return stat;
    }

    public String getLocalPath() {
        return mLocalFileFullPath;
    }

    public String getLocalDir() {
        return mLocalDir;
    }

    public String getLocalFileName() {
        return mLocalFileName;
    }

    public String getOriginDownloadUrl() {
        return mOriginUrlString;
    }

    public void setMd5InServer(String md5) {
        mMd5InServer = md5;
    }

    public String getMd5InServer() {
        return mMd5InServer;
    }

    public void setSpeedLimit(boolean to_limit) {
        mIsLimitSpeed = to_limit;
    }

    public long getDownTime() {
        return mDownTime;
    }

    public boolean isdownloading() {
        if (state == DOWNLOADING) {
            return true;
        }
        return false;
    }

    /**
     * For a new download, init() probes the server and the file is split into threadcount ranges,
     * with the last range taking the remainder. For example, size 10 with 3 threads gives range 3
     * and the ranges [0,2], [3,5] and [6,9]. An unknown size gets one record: id 0, start 0, end
     * -2. If init() fails, null is returned and infos is left unset.
     */
    public LoadInfo getDownloaderInfors() {

        LoadInfo loadinfo = null;
        if (isFirst()) {
            Log.v(TAG, "isFirst");
            if (init()) {
                infos = new ArrayList<DownloadInfo>();
                if (fileSize < 0) {
                    DownloadInfo info =
                                    new DownloadInfo(0, 0, -2, 0, mUrlString, mOriginUrlString,
                                                    mLocalFileFullPath, mDownTime);
                    infos.add(info);
                } else {
                    int range = fileSize / threadcount;
                    for (int i = 0; i < threadcount - 1; i++) {
                        DownloadInfo info =
                                        new DownloadInfo(i, i * range, (i + 1) * range - 1, 0,
                                                        mUrlString, mOriginUrlString,
                                                        mLocalFileFullPath, mDownTime);
                        infos.add(info);
                    }

                    DownloadInfo info =
                                    new DownloadInfo(threadcount - 1, (threadcount - 1) * range,
                                                    fileSize - 1, 0, mUrlString, mOriginUrlString,
                                                    mLocalFileFullPath, mDownTime);
                    infos.add(info);
                }
                DataBaseOperation.getInstance(context).saveInfos(infos);
                loadinfo = new LoadInfo(fileSize, 0, mUrlString);
            }

        } else {
            // Resume branch: totals are rebuilt from saved records the same way as in the resume
            // constructor.
            infos = DataBaseOperation.getInstance(context).getInfos(mOriginUrlString);
            Log.v(TAG, "not isFirst size=" + infos.size());
            int size = 0;
            int compeleteSize = 0;
            for (DownloadInfo info : infos) {
                compeleteSize += info.getCompeleteSize();
                size += info.getEndPos() - info.getStartPos() + 1;
            }
            fileDownloadedSize = compeleteSize;
            fileSize = size;
            loadinfo = new LoadInfo(size, compeleteSize, mUrlString);
        }

        return loadinfo;
    }

    /**
     * Reads the content length (-1 when unknown), creates the file and preallocates it to that
     * length. Any exception makes this return false, and getDownloaderInfors then returns null.
     */
    private boolean init() {
        try {
            URL url = new URL(mUrlString);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5 * 1000);
            connection.setRequestMethod("GET");
            fileSize = connection.getContentLength();

            File file = new File(mLocalFileFullPath);
            if (!file.exists()) {
                file.createNewFile();
            }

            RandomAccessFile accessFile = new RandomAccessFile(file, "rwd");
            // an unknown content length (-1) cannot be preallocated
            if (fileSize >= 0) {
                accessFile.setLength(fileSize);
            }
            accessFile.close();

            // delay close connection.
            final HttpURLConnection final_connection = connection;
            // The disconnect runs on a separate thread after 1 s, so init() returns without
            // waiting for it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SystemClock.sleep(1000);
                    final_connection.disconnect();
                }
            }).start();

        } catch (Exception e) {
            Log.e(TAG, "init() failed url=" + mUrlString);
            return false;
        }

        return true;
    }

    /**
     * True when no range records are saved for the origin URL, i.e. the download has not been set
     * up yet.
     */
    public boolean isFirst() {
        return !DataBaseOperation.getInstance(context).isHasInfors(mOriginUrlString);
    }

    /**
     * Only obtains the DataBaseOperation instance for the context, so it exists before the first
     * download call.
     */
    public static void prepare(Context context) {
        DataBaseOperation.getInstance(context);
    }

    public static boolean isFirst(Context ctx, String urlstr) {
        return !DataBaseOperation.getInstance(ctx).isHasInfors(urlstr);
    }

    public static Map<String, String> getAllDownloadUrl(Context ctx) {
        return DataBaseOperation.getInstance(ctx).getAllDownloadUrl();
    }

    /**
     * Does nothing without range records or while already downloading. A finished download only
     * sends a zero-byte update, so the Handler still hears about it.
     */
    public void download() {
        if (infos == null) {
            return;
        }
        if (state == DOWNLOADING) {
            return;
        }

        if (state == DONE) {
            updateDownloadBytesToCaller(0);
        } else {
            state = DOWNLOADING;
            for (DownloadInfo info : infos) {
                // A range with a known end is skipped once its saved count covers end - start + 1;
                // the unknown-size record (end -2) is always started again.
                if (info.getEndPos() >= 0 && info.getCompeleteSize()
                                >= info.getEndPos() - info.getStartPos() + 1) {
                    continue;
                }
                new MyThread(info.getThreadId(), info.getStartPos(), info.getEndPos(),
                                info.getCompeleteSize(), info.getUrl(), info.getOriginUrl())
                                .start();
            }
        }
    }

    public void delete(String urlstr) {
        DataBaseOperation.getInstance(context).delete(urlstr);
    }

    /**
     * Bumping the counter makes every running thread stop after its next read, even if download()
     * is called again right away.
     */
    public void pause() {
        state = PAUSE;
        mPausedTimes++;
    }

    /**
     * Does not bump the counter, but running threads still stop after their next read, because
     * state is no longer DOWNLOADING.
     */
    public void reset() {
        state = INIT;
    }

    /**
     * Splits at the last slash; the directory keeps the slash, so "/a/b.apk" gives "/a/" and
     * "b.apk", and a path without a slash gives "" and the whole path.
     */
    private void analyseFileDirName() {
        int last_slash_idx = mLocalFileFullPath.lastIndexOf("/");
        if (last_slash_idx != -1) {
            mLocalDir = mLocalFileFullPath.substring(0, last_slash_idx + 1);
            mLocalFileName = mLocalFileFullPath.substring(last_slash_idx + 1);
        } else {
            mLocalDir = "";
            mLocalFileName = mLocalFileFullPath;
        }
    }

    private void updateDownloadBytesToCaller(int length) {
        Message message = Message.obtain();
        message.what = DownloadManager.MSG_ID_COMMON;
        message.obj = mOriginUrlString;
        // arg1 is a byte increment, not a running total; the receiver has to add the increments
        // up.
        message.arg1 = length;
        mHandler.sendMessage(message);
    }

    private void reportFailInDownload() {
        Message message = Message.obtain();
        message.what = DownloadManager.MSG_ID_DOWNLOADING_ERROR;
        message.obj = mOriginUrlString;
        mHandler.sendMessage(message);
    }

    /**
     * Fetches one saved range and writes it into the shared file, saving its count as it goes.
     */
    public class MyThread extends Thread {

        private int threadId;

        private int startPos;

        private int endPos;

        private int compeleteSize;

        private String urlstr;

        private String originUrlStr;

        private int current_paused_times;

        public MyThread(int threadId, int startPos, int endPos, int compeleteSize, String urlstr,
                        String origin_urlstr) {
            this.threadId = threadId;
            this.startPos = startPos;
            this.endPos = endPos;
            this.compeleteSize = compeleteSize;
            this.urlstr = urlstr;
            this.originUrlStr = origin_urlstr;

            // Snapshot of the pause counter, compared inside the read loop to notice a later
            // pause.
            this.current_paused_times = mPausedTimes;
        }

        @Override
        public void run() {
            // An unknown-size download cannot resume without a known total, so it restarts from
            // byte 0 and clears the shared counters.
            if (fileSize < 0) {
                unknowFileSizeDownloadDone = false;
                compeleteSize = 0;
                fileDownloadedSize = 0;
            }
            try {
                URL url = new URL(urlstr);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(5 * 1000);
                connection.setRequestMethod("GET");
                // An unknown-size record (end -2) asks for the rest of the file, open-ended.
                connection.setRequestProperty("Range", "bytes=" + (startPos + compeleteSize) + "-"
                                + (endPos >= 0 ? endPos : ""));
                RandomAccessFile randomAccessFile =
                                new RandomAccessFile(mLocalFileFullPath, "rws");

                // Seeks to the same offset the Range header asks for, so the received bytes land
                // in their place.
                randomAccessFile.seek(startPos + compeleteSize);
                InputStream is = connection.getInputStream();
                byte[] buffer = new byte[8192];
                int length = -1;
                boolean is_pause = false;
                int last_record_size = compeleteSize;
                long report_time_stamp = System.currentTimeMillis();
                while ((length = is.read(buffer)) != -1) {
                    // Each read of up to 8192 bytes takes one bucket, which blocks only while a
                    // speed limit is set.
                    if (mIsLimitSpeed) {
                        SpeedBucket.takeBucket();
                    }

                    randomAccessFile.write(buffer, 0, length);
                    compeleteSize += length;

                    int new_increase_size = compeleteSize - last_record_size;
                    // Progress is saved and reported only after more than 10 KB and more than 500
                    // ms since the last report, which limits database writes and messages.
                    if ((new_increase_size > 10 * 1024)
                                    && (System.currentTimeMillis() - report_time_stamp > 500)) {
                        notifyUpdate(new_increase_size);
                        last_record_size = compeleteSize;
                        report_time_stamp = System.currentTimeMillis();
                        Log.d(TAG, "compeleteSize=" + compeleteSize);
                    }
                    // Checked after the write, so the chunk just read is kept and counted before
                    // the thread stops.
                    if (state != DOWNLOADING || mPausedTimes != current_paused_times) {
                        is_pause = true;
                        break;
                    }
                }

                if (!is_pause) {
                    // Also set by threads with a known size, but it is read only when fileSize is
                    // negative.
                    unknowFileSizeDownloadDone = true;
                }

                // Final flush saves and reports the bytes since the last report, both on a normal
                // end and on a pause.
                int last_size = (compeleteSize - last_record_size);
                notifyUpdate(last_size);
                randomAccessFile.close();
            } catch (Exception e) {
                Log.e(TAG, "thread download error");
                reportFailInDownload();
                e.printStackTrace();
            }
            Log.d(TAG, "download thread end");
        }

        /**
         * The database gets this thread's running total for its record, while the Handler gets
         * only the increment.
         */
        private void notifyUpdate(int length) {
            DataBaseOperation.getInstance(context).updataInfos(threadId, compeleteSize,
                            originUrlStr);
            Log.i(TAG, "notifyUpdate(): compeleteSize=" + compeleteSize + " fileSize=" + fileSize);
            updateDownloadBytesToCaller(length);
        }
    }
}
