/*
 * Stand-in for ParsedResultInfo of the peersless video parser SDK (com.peersless.videoParser), an
 * outside library that is not in this tree: what VideoParser found for one page URL.
 */
package com.peersless.videoParser.result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ParsedResultInfo {
	/** A marked time of the video: type "head" (end of its opening) or "tail" (start of its end). */
	public static class Point {
		public String type;
		public int time;
	}

	/** 1 when the streams must be fetched through the local agent, else 0. */
	public int http_agent = 0;
	/** The media type, from the stream URL's extension. */
	public String curext;
	public List<Point> points = new ArrayList<Point>();

	private final String mPageUrl;
	private final ArrayList<UrlElement> mUrllist = new ArrayList<UrlElement>();

	public ParsedResultInfo(String pageUrl) {
		mPageUrl = pageUrl;
	}

	/** Every definition is in the result, so no second parse is needed. */
	public boolean isAllParsed() {
		return true;
	}

	public String getPageUrl() {
		return mPageUrl;
	}

	/** The request headers the streams need, or null when they need none. */
	public HashMap<String, String> getHeadMap() {
		return null;
	}

	public ArrayList<UrlElement> getUrllist() {
		return mUrllist;
	}
}
