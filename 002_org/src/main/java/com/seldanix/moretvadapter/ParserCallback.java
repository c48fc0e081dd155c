package com.seldanix.moretvadapter;

import android.os.Handler;
import android.os.Message;

import com.peersless.videoParser.VideoParser;
import com.peersless.videoParser.callback.IParseCallback;
import com.peersless.videoParser.result.ParsedResultInfo;
import com.peersless.videoParser.utils.MLog;

/**
 * Turns parser events into handler messages: arg1 is 0 with the result on success and 1 on
 * failure. This moves the result handling onto the handler's thread.
 */
public class ParserCallback implements IParseCallback{
	private static final String TAG = "ParserCallback";
	private Handler mhd;
	public ParsedResultInfo info;
	public ParserCallback(Handler handler){
		mhd=handler;
	}
	@Override
	public void onParseEvent(ParseType result, ErrorType  errorCode,
			ParsedResultInfo info, String htmlUrl){
		
		
		MLog.i(TAG, htmlUrl);

		if (result == ParseType.PARSE_OK){
			this.info = info;
			Message msg = new Message();
			msg.obj    = info;
			msg.arg1   = 0;
			mhd.sendMessage(msg);
			// A partial result is posted first and the page is parsed again with this same
			// callback, so one page can produce several success messages.
			if(!info.isAllParsed()){
				MLog.i(TAG, "start to secondory parse....");
				VideoParser.GetInstance().Parse(htmlUrl,this);
			}
		}else{
			MLog.e(TAG,"parse failed! errcode: " + errorCode);
			Message msg = new Message();
			msg.obj    = info;
			msg.arg1   = 1;
			mhd.sendMessage(msg);
		}
	}
}
