/*
 * Stand-in for IParseCallback of the peersless video parser SDK (com.peersless.videoParser), an
 * outside library that is not in this tree: what VideoParser.Parse reports its result to.
 */
package com.peersless.videoParser.callback;

import com.peersless.videoParser.result.ParsedResultInfo;

public interface IParseCallback {
	enum ParseType {
		PARSE_OK,
		PARSE_FAILED
	}

	enum ErrorType {
		NO_ERROR,
		/** The URL is not a media stream the parser can play. */
		UNSUPPORTED_URL
	}

	void onParseEvent(ParseType result, ErrorType errorCode, ParsedResultInfo info, String htmlUrl);
}
