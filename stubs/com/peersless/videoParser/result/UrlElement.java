/*
 * Stand-in for UrlElement of the peersless video parser SDK (com.peersless.videoParser), an
 * outside library that is not in this tree: one definition of a parsed video and its stream URLs.
 */
package com.peersless.videoParser.result;

import java.util.ArrayList;
import java.util.List;

public class UrlElement {
	/** One stream URL of the definition. */
	public static class Segment {
		public String url;

		public Segment(String url) {
			this.url = url;
		}
	}

	/** "ST", "SD", "HD", "XD" or "BD". */
	public String bittype;
	/** Empty when unknown. */
	public String bitrate = "";
	/** Empty when unknown. */
	public String duration = "";
	public List<Segment> dullist = new ArrayList<Segment>();
}
