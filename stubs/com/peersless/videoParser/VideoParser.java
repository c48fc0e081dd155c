/*
 * Stand-in for VideoParser of the peersless (MoreTV) video parser SDK (com.peersless.videoParser),
 * an outside service that is not in this tree. It reads no pages: a URL that is already a media
 * stream parses to itself, as the one definition asked for; anything else fails to parse. The
 * "&flag=..." marker callers append is not part of the stream URL. Each result is reported on a
 * thread of its own.
 */
package com.peersless.videoParser;

import android.content.Context;
import android.net.Uri;

import com.peersless.videoParser.callback.IParseCallback;
import com.peersless.videoParser.callback.IParseCallback.ErrorType;
import com.peersless.videoParser.callback.IParseCallback.ParseType;
import com.peersless.videoParser.result.ParsedResultInfo;
import com.peersless.videoParser.result.UrlElement;
import com.peersless.videoParser.utils.MLog;

public class VideoParser {
	private static final String TAG = "VideoParser";
	private static final String DEFAULT_DEFINITION = "HD";
	private static final String[] MEDIA_EXTENSIONS = {
		"m3u8", "m3u", "mp4", "flv", "ts", "3gp", "wmv", "mp3", "avi", "rmvb", "rm", "mkv"
	};
	private static VideoParser sInstance;

	private Context mContext;

	public static synchronized VideoParser GetInstance() {
		if (sInstance == null) {
			sInstance = new VideoParser();
		}
		return sInstance;
	}

	public void SetContext(Context context) {
		mContext = context;
	}

	public boolean Init() {
		return true;
	}

	public void Parse(String url, IParseCallback callback) {
		Parse(url, DEFAULT_DEFINITION, callback);
	}

	public void Parse(final String url, final String definition, final IParseCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ParsedResultInfo info = new ParsedResultInfo(url);
				String stream = url;
				int flag = stream.indexOf("&flag=");
				if (flag >= 0) {
					stream = stream.substring(0, flag);
				}
				String ext = mediaExtension(stream);
				if (ext == null) {
					MLog.e(TAG, "not a media stream: " + url);
					callback.onParseEvent(ParseType.PARSE_FAILED, ErrorType.UNSUPPORTED_URL, info, url);
					return;
				}
				info.curext = ext;
				UrlElement element = new UrlElement();
				element.bittype = definition;
				element.dullist.add(new UrlElement.Segment(stream));
				info.getUrllist().add(element);
				callback.onParseEvent(ParseType.PARSE_OK, ErrorType.NO_ERROR, info, url);
			}
		}).start();
	}

	/** The extension of a media stream URL, its scheme for a streaming protocol, else null. */
	private static String mediaExtension(String url) {
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		if (scheme != null && (scheme.startsWith("rtsp") || scheme.startsWith("rtmp") || scheme.startsWith("mms"))) {
			return scheme;
		}
		String path = uri.getPath();
		if (path == null) {
			return null;
		}
		for (String ext : MEDIA_EXTENSIONS) {
			if (path.toLowerCase().endsWith("." + ext)) {
				return ext;
			}
		}
		return null;
	}
}
