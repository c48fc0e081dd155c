package org.chromium.caster_receiver_apk.ThreadDownload;

/**
 * One download thread's record: its inclusive byte range, the bytes it has written so far, and the
 * download it belongs to. An end of -2 marks the single record of a download of unknown size.
 */
public class DownloadInfo {
    private int threadId;
    private int startPos;
    private int endPos;
    private int compeleteSize;
    private String url;
    private String originUrl;
    private String localPath;
    private long downTime;

    public DownloadInfo(int threadId, int startPos, int endPos, int compeleteSize, String url,
                    String originUrl, String localPath, long downTime) {
        this.threadId = threadId;
        this.startPos = startPos;
        this.endPos = endPos;
        this.compeleteSize = compeleteSize;
        this.url = url;
        this.originUrl = originUrl;
        this.localPath = localPath;
        this.downTime = downTime;
    }

    public int getThreadId() {
        return threadId;
    }

    public int getStartPos() {
        return startPos;
    }

    public int getEndPos() {
        return endPos;
    }

    public int getCompeleteSize() {
        return compeleteSize;
    }

    public String getUrl() {
        return url;
    }

    public String getOriginUrl() {
        return originUrl;
    }

    public String getLocalPath() {
        return localPath;
    }

    public long getDownTime() {
        return downTime;
    }
}
