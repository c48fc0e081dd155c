/*
 * Wraps the VideoParser singleton for callers that want a playback description of a page.
 * parseVideo sends a request through a ParserCallback. The callback posts each result to
 * MyHandler, which packs it into a JSON-like string and passes it to the ParseResultCallback. The
 * class also owns a local HttpServer on port 39825; getHttpAgentUrlWithHeader loads that server's
 * shared extra headers and returns a proxy playlist URL. The preferred definition set by
 * setTargetDefinition is used both in the parse request and to choose preferredUrl.
 */
package com.seldanix.moretvadapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.peersless.videoParser.VideoParser;
import com.peersless.videoParser.result.ParsedResultInfo;
import com.peersless.videoParser.result.UrlElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class MoretvVideoParser{

	private static final String TAG="MoretvVideoParser";
	private String mDefinition="HD";
	private Context mContext;
	private HttpServer mServer;
	VideoParser  mVideoCrackImp;
	private ParserCallback callback_;
	private ParseResultCallback mPcb;
	private MyHandler mhd;
	/**
	 * Set when parseVideo starts and read on success to log the elapsed time.
	 */
	private long stime;
	
	private class MyHandler extends Handler {

		@Override
    	public void handleMessage(Message msg) {
			try {
	    		// arg1 is set by ParserCallback: 0 means a parsed result and 1 means a failure.
	    		switch (msg.arg1) {
	    		case 0: {
	    			ParsedResultInfo vinfo = (ParsedResultInfo)(msg.obj);
	    			if(vinfo == null){
	    				Log.e(TAG, "parsed result is null");
	    				break;
	    			}
	    			Log.i(TAG, "success parsed video for " + vinfo.getPageUrl());
                   
	    			String result=moretvInfoPacking(vinfo);
	    			mPcb.notifyParseResult(true,vinfo.getPageUrl(), result);
	    			Log.e(TAG,"moreTV costTime: " + (System.currentTimeMillis()-stime));
	    			break;
	    		}
	    		case 1:
	    			Log.e(TAG, "parse error");
	    			ParsedResultInfo vinfo = (ParsedResultInfo)(msg.obj);
	    			// If obj is null this call throws; the catch below logs it and no callback is
	    			// made.
	    			mPcb.notifyParseResult(false,vinfo.getPageUrl(), "");
	    			break;
	    	default:
	    		break;
	    			}
			} catch (Exception e) {
				Log.e(TAG, "parser exception:"+e.getMessage());
				e.printStackTrace();
			}
		
		}
	};
			
	public static interface ParseResultCallback{
		public void notifyParseResult(boolean isSuccess, String htmlUrl, String parseResult);		
	}
			
	public MoretvVideoParser(Context ctx, ParseResultCallback pcb) {
		mContext = ctx;
		mPcb=pcb;
		init();
	}
	
	public String getHttpAgentUrlWithHeader(String m3u8_url, HashMap<String,String> header){
		// The server keeps one header set for all links, so this call replaces the headers used by
		// every proxy URL handed out before.
		mServer.initHeader();
		Iterator<String> iter=header.keySet().iterator();
		while(iter.hasNext()){
			String key=iter.next();
			String value=header.get(key);
			mServer.setHeader(key, value);
		}
		return mServer.getM3u8Url(m3u8_url);
	}

	public void setTargetDefinition(String def) {
		if (def != null && !def.isEmpty()) {
			// Only these five codes are accepted; null, empty or any other value leaves the
			// current definition, which starts as "HD".
			if (def.equals("BD") || def.equals("XD")
					|| def.equals("SD") || def.equals("ST") || def.equals("HD")) {
				mDefinition = def;
			}
		}
	}
	
	private  String moretvInfoPacking(ParsedResultInfo info){
		
		HashMap<String,String> header = new HashMap<String,String>();
		String headTime="";
		String tailTime="";
		String preferredUrl="";
		String ST_Definition="\"st\":{\"bitrate\":\"\",\"duration\":\"\",\"url\":\"\"}",SD_Definition="\"sd\":{\"bitrate\":\"\",\"duration\":\"\",\"url\":\"\"}",
				HD_Definition="\"hd\":{\"bitrate\":\"\",\"duration\":\"\",\"url\":\"\"}",
				XD_Definition="\"xd\":{\"bitrate\":\"\",\"duration\":\"\",\"url\":\"\"}",
				BD_Definition="\"bd\":{\"bitrate\":\"\",\"duration\":\"\",\"url\":\"\"}";
		boolean needAgent;
		if(info.http_agent==1){
			needAgent=true;
		}else{
			needAgent=false;
		}
		// If several head or tail points exist, the last one wins; if there are none, the times
		// stay empty.
		for(int j=0; j<info.points.size(); j++){
			if(info.points.get(j).type.equals("head")){
				headTime = String.valueOf(info.points.get(j).time);
			}
			if(info.points.get(j).type.equals("tail")){
				tailTime = String.valueOf(info.points.get(j).time);
			}
		}
		if(info.getHeadMap() != null){
			
			header = info.getHeadMap();
		} else {
			// A placeholder entry is added so the header map is never empty when it is written
			// out.
			header.put("", "");
		}
		String mediaType=info.curext;
		ArrayList<UrlElement> urllist = info.getUrllist();
		Log.i(TAG, "size of urllist: " + String.valueOf(urllist.size()));
		for (int i=0; i<urllist.size(); i++){
			UrlElement urlInfo = urllist.get(i);
			// Each element fills the slot for its bittype using only the first entry of dullist. A
			// later element with the same bittype overwrites an earlier one, and slots with no
			// element keep empty fields.
			if(urlInfo.bittype.equals("ST")){
				ST_Definition = "\"st\":{"+"\"bitrate\":\"" 
		                + urlInfo.bitrate + "\"," 
						+ "\"duration\":"+"\"" 
		  				+ urlInfo.duration +"\","
						+ "\"url\":"+"\""
						+ urlInfo.dullist.get(0).url + "\""+"}";
			}else if(urlInfo.bittype.equals("SD")){
				SD_Definition = "\"sd\":{"+"\"bitrate\":\"" 
                        + urlInfo.bitrate + "\"," 
		 				+ "\"duration\":"+"\"" 
						+ urlInfo.duration +"\","
						+ "\"url\":"+"\""
						+ urlInfo.dullist.get(0).url + "\""+"}";
			}else if(urlInfo.bittype.equals("HD")){
				HD_Definition = "\"hd\":{"+"\"bitrate\":\"" 
                        + urlInfo.bitrate + "\"," 
		 				+ "\"duration\":"+"\"" 
						+ urlInfo.duration +"\","
						+ "\"url\":"+"\""
						+ urlInfo.dullist.get(0).url + "\""+"}";
			}else if(urlInfo.bittype.equals("XD")){
				XD_Definition = "\"xd\":{"+"\"bitrate\":\"" 
                         + urlInfo.bitrate + "\"," 
		 				+ "\"duration\":"+"\"" 
						+ urlInfo.duration +"\","
						+ "\"url\":"+"\""
						+ urlInfo.dullist.get(0).url + "\""+"}";
			}else if(urlInfo.bittype.equals("BD")){
				BD_Definition = "\"bd\":{"+"\"bitrate\":\"" 
                        + urlInfo.bitrate + "\"," 
		 				+ "\"duration\":"+"\"" 
						+ urlInfo.duration +"\","
						+ "\"url\":"+"\""
						+ urlInfo.dullist.get(0).url + "\""+"}";
			}
			// The last element whose bittype matches the target definition supplies preferredUrl;
			// it stays empty if none match.
			if(urlInfo.bittype.equals(mDefinition)){
				preferredUrl=urlInfo.dullist.get(0).url;
			}
		}
		// The header value is the map's toString form, for example "{k=v}", so the output starts
		// like {"header":"{k=v}","agent":"true",...}.
		String retJsonStr = 
				"{\"header\":\"" + header + "\","
				+"\"agent\":"+"\""+needAgent+"\","
				+"\"mediatype\":"+"\""+mediaType+"\","
				+"\"htmlUrl\":\""+info.getPageUrl()+"\","
				
				+"\"headtime\":"+"\""+headTime+"\","
				+"\"tailtime\":"+"\""+tailTime+"\","
				+"\"preferredUrl\":"+"\""+preferredUrl+"\","
		        +ST_Definition+"," +SD_Definition+","+HD_Definition+","+XD_Definition+","+BD_Definition+"}";
		Log.i(TAG, "parse result:\n" + retJsonStr);
		return retJsonStr; 
	}
	
	private void init() {
		mVideoCrackImp = VideoParser.GetInstance();
		mVideoCrackImp.SetContext(mContext);
		// The no-argument Handler binds to the Looper of the constructing thread, so the parser
		// must be constructed on a thread that has one, and results are delivered on it.
		mhd = new MyHandler();
		callback_ = new ParserCallback(mhd);
		mServer=new HttpServer(39825);
		// A failure to start is only printed, so proxy URLs may point to a server that is not
		// running.
		try{
			mServer.start();
		}catch(IOException e){
			e.printStackTrace();
		}
		// initialize the parser off the calling thread
		new Thread() {
			@Override
			public void run () {
				// Init runs on a background thread, so the constructor returns before
				// initialization ends.
				if(!mVideoCrackImp.Init()){
					Log.e(TAG, "video parser init failed");
				}	
			}
		}.start();
	}
	
	
	public void parseVideo(String playUrl, boolean needCrack) {
		if(null!=playUrl&&!playUrl.isEmpty()){
			// The flag is appended with '&', so playUrl is expected to contain a query string
			// already.
			String _videoURL = playUrl + "&flag=.moretv";
			stime=System.currentTimeMillis();
			mVideoCrackImp.Parse(_videoURL, mDefinition, callback_);
		} else {
			Log.e(TAG, "parseVideo error playUrl is empty or null");
		}
	}
}
