/*
 * Runs a local HTTP proxy for HLS playback. A playlist URL is base64-encoded into a local "/m3u8"
 * link; serving that link fetches the real playlist and rewrites every segment line into a local
 * "/ts" link. Serving "/ts" then streams the segment bytes from the upstream host. Each upstream
 * request carries the client's headers plus a shared set of extra headers that callers replace
 * through initHeader and setHeader.
 */
package com.seldanix.moretvadapter;

import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import fi.iki.elonen.NanoHTTPD;

public class HttpServer extends NanoHTTPD{
 
	
	private String host="localhost";
	private String m3u8="m3u8";
	private String ts="ts";
	/**
	 * The constructor overwrites this default with the port the server actually listens on, so
	 * URLs built by getM3u8Url match the bound port.
	 */
	private int port=39825;
	private String tag="HttpServer";
	/**
	 * Shared by all requests and read on every upstream fetch, so replacing these headers affects
	 * links handed out earlier as well.
	 */
	private Map<String, String> virtual_headers=null;
	
	
	private String MIME_HLS="application/vnd.apple.mpegurl";
	private String MIME_FILE="application/octet-stream";
	private String MIME_TS="video/ts";
	
	
	public HttpServer(int _port){
		super("localhost", _port);
		port=_port;
		virtual_headers=new HashMap<String,String>();
	}
	
	
	@Override
	public Response serve(String uri, Method method,
			Map<String, String> headers,
			Map<String, String> parms,
			Map<String, String> files){
		Response resp=null;
		Response.Status stat;
		try{
			String encoding=parms.get("encoding");
			String url=parms.get("url");
			if(url!=null&&url!=""){
				// A request with a url but no encoding parameter throws here and ends in the
				// INTERNAL_ERROR branch.
				if(encoding.equals("base64")){
					url=base64_decode(url);
				}
				Log.d(tag, url);
				HttpGet get=new HttpGet(url);
				HttpClient client=new DefaultHttpClient();
				
				
				Iterator<String> headerIter=headers.keySet().iterator();
				while(headerIter.hasNext()){
					String name=headerIter.next();
					String value=headers.get(name);
					// Host is dropped so the upstream request uses the host of the decoded URL
					// instead of localhost.
					if(name.equalsIgnoreCase("Host")){
						continue;
					}
					get.setHeader(name, value);
				}
				// Applied after the client headers, so an extra header replaces a client header of
				// the same name.
				Iterator<String> virtualHeaderIter=virtual_headers.keySet().iterator();
				while(virtualHeaderIter.hasNext()){
					String name=virtualHeaderIter.next();
					String value=virtual_headers.get(name);
					get.setHeader(name,value);
				}
				
				
				HttpResponse response=client.execute(get);
				Header[] response_headers=response.getAllHeaders();
				
				
				// The playlist body is rewritten, so its length changes; that is why the upstream
				// Content-Type and Content-Length are not copied below.
				if(uri.equals("/"+m3u8)){
					String m3u8=EntityUtils.toString(response.getEntity());
					String new_m3u8=parseM3u8(m3u8, url);
					stat=Response.Status.OK;
					resp=newFixedLengthResponse(stat, MIME_HLS,new_m3u8);
		
					for(int i=0;i<response_headers.length;i++){
						String name=response_headers[i].getName();
						String value=response_headers[i].getValue();
						if(name.equals("Content-Type")||name.equalsIgnoreCase("Content-Length")){
							continue;
						}else{
							resp.addHeader(name, value);
						}
					}
				}else if(uri.equals("/"+ts)){
					// Segments are streamed through unchanged with the upstream length, so all
					// upstream headers are copied as they are.
					int content_length=(int)response.getEntity().getContentLength();
					InputStream stream=response.getEntity().getContent();
					stat=Response.Status.OK;
					resp=newFixedLengthResponse(stat,MIME_FILE,stream,content_length);
					resp.setChunkedTransfer(false);
			
					for(int i=0;i<response_headers.length;i++){
						String name=response_headers[i].getName();
						String value=response_headers[i].getValue();
						resp.addHeader(name, value);
					}
				}
			}else{
				stat=Response.Status.BAD_REQUEST;
				Log.d(tag, "invalid param: 'url' is necessary!");
			}
		}catch(Exception e){
			e.printStackTrace();
			Log.d(tag, "uri => "+uri);
			Iterator<String> headerIter=headers.keySet().iterator();
			while(headerIter.hasNext()){
				String name=headerIter.next();
				String value=headers.get(name);
				Log.d(tag,"name => "+name+",    value => "+value);
			}
			Iterator<String> paramIter=parms.keySet().iterator();
			while(paramIter.hasNext()){
				String name=paramIter.next();
				String value=parms.get(name);
				Log.d(tag, "filed => "+name+",    value => "+value);
			}
			// Logs the request and its parameters, then answers 500 with a fixed text body.
			stat=Response.Status.INTERNAL_ERROR;
			resp=newFixedLengthResponse(stat, "text/plain", "OK");
		}
		return resp;
	}
	
	/**
	 * Builds the local proxy URL for the given playlist URL.
	 * @param m3u8_url original playlist URL
	 * @return proxy URL carrying the base64-encoded original URL
	 */
	public String getM3u8Url(String m3u8_url){
		String param=base64_encode(m3u8_url);
		String url=String.format("http://%s:%d/%s?url=%s&encoding=%s",
				host, port, m3u8, param, "base64");
		return url;
	}
	
	public void initHeader(){
		virtual_headers.clear();
	}
	
	public void setHeader(String name, String value){
		virtual_headers.put(name, value);
	}
	
	private String base64_encode(String str){
		// URL_SAFE and NO_WRAP keep the result free of '+', '/' and line breaks, so it can sit in
		// a query parameter; base64_decode uses the same flags to reverse it.
		return Base64.encodeToString(str.getBytes(), Base64.NO_WRAP|Base64.URL_SAFE);
	}
	
	private String base64_decode(String str){
		byte[] bytes=Base64.decode(str, Base64.NO_WRAP|Base64.URL_SAFE);
		return new String(bytes);
	}
	
	private String getHtml(String url,Header[] response_headers) throws ParseException,IOException{
		
		Log.d(tag, "accessing "+url+" ....");
		// Sends only the extra headers and returns the whole body as a string.
		HttpGet get=new HttpGet(url);
		HttpClient client=new DefaultHttpClient();
		
		Iterator<String> iter=virtual_headers.keySet().iterator();
		while(iter.hasNext()){
			String name=iter.next();
			String value=virtual_headers.get(name);
			get.setHeader(name, value);
		}
		
		HttpResponse response=client.execute(get);
		response_headers=response.getAllHeaders();
		String html=EntityUtils.toString(response.getEntity());
		return html;
	}
	
	private String parseM3u8(String m3u8, String url){
		String host=url.substring(0,url.indexOf("/",url.indexOf("://")+3));
		String base=url.substring(0,url.lastIndexOf("/"));
		String[] lines=m3u8.split("\r?\n");
		String new_m3u8="";
		for(int i=0;i<lines.length;i++){
			// Only lines starting with "#EXT" are kept as they are; every other line is treated as
			// a segment URI.
			if(lines[i].startsWith("#EXT")){
				new_m3u8+=lines[i];
			}else{
				String ts_url=lines[i];
				if(!ts_url.startsWith("http://")&&!ts_url.startsWith("https://")){
					if(ts_url.startsWith("/")){
						ts_url=host+ts_url;
					}else{
						ts_url=base+"/"+ts_url;
					}
				}
				
				ts_url=base64_encode(ts_url);
				// The rewritten line is a relative path, so the player resolves it against this
				// local server and the request reaches the "/ts" branch.
				String new_line=String.format("/%s?url=%s&encoding=%s", ts, ts_url, "base64");
				new_m3u8+=new_line;
			}
			new_m3u8+="\r\n";
		}
		return new_m3u8;
	}
	

}
