package org.chromium.caster_receiver_apk.ThreadDownload;

/**
 * Size of a download and the bytes already written, as Downloader.getDownloaderInfors() found them.
 */
public class LoadInfo {
    public int fileSize;
    public int complete;
    public String urlstring;

    public LoadInfo(int fileSize, int complete, String urlstring) {
        this.fileSize = fileSize;
        this.complete = complete;
        this.urlstring = urlstring;
    }
}
