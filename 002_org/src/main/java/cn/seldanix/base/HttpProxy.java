package cn.seldanix.base;

import android.util.Log;

import cn.seldanix.process_utils.EncryptUtils;
import cn.seldanix.process_utils.HttpCommunication;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.chromium.content.browser.JavascriptInterface;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpProxy {

	private static final String TAG = "HttpProxy";
	private static final int LOCAL_PORT = 39820;
	private static final String LOCAL_IP_ADDRESS= "127.0.0.1";
	
	private static String header_map_url = "http://tv.header-map.example/homepage/header_map.json";
    
	
	private ServerSocket localServer = null;
    private Socket localSocket = null;
    private String remoteHost;
    private String processingRemoteHost;
    private int processingRemotePort;
    private int remotePort = -1;
    private int mPort = -1;
    
    private String mHttpUserHeader;
    private String mUsingHttpHeader;
    
	boolean isM3u8 = false;
    private boolean dumpTs = false;
    
    private String default_http_header_json_str  = "{\"live.cc.52ytv.cn\":[{\"name\":\"User-Agent\",\"value\":\"cnr-player 1.0.0\"}]}";
    
    private int mTimeout = 5000;
    
    Object mLock = new Object();
    
    public HttpProxy(){
    	init(LOCAL_PORT);    	
    }
       
    public HttpProxy(int localport){
    	init(localport);
    }
        
    private void init(int localport){
    	
    	mPort = localport;
		try {
			localServer = new ServerSocket(localport, 1,InetAddress.getByName(LOCAL_IP_ADDRESS));
		} catch (UnknownHostException e) {
			mPort++;
			Log.e(TAG, e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			mPort++;
			Log.e(TAG, e.getMessage());
			e.printStackTrace();
		}
    }
    
    @JavascriptInterface
    public String getLocalURL(String str){
     	 URI originalURI = URI.create(str);
     	 String localURL = "";
     	 synchronized(mLock)
     	 {
	     	 mHttpUserHeader = null;
	     	 this.remoteHost=originalURI.getHost();
	
	     	 if(originalURI.getPort()!=-1){
	     		 
	     		 this.remotePort=originalURI.getPort();
	     		 localURL = str.replace(remoteHost+":"+originalURI.getPort(), LOCAL_IP_ADDRESS+":"+mPort);		        
	     	 }else{
	     		 
	     		 this.remotePort=-1;  //http 80
	     		 localURL = str.replace(remoteHost, LOCAL_IP_ADDRESS+":"+mPort);
	     	 }
     	}//end synchronized
     	
        return localURL;
     }
    
    @JavascriptInterface
    public String getLocalURLWithHeader(String url,String header){
    	URI originalURI = URI.create(url);
    	String localURL = "";
    	synchronized(mLock)
    	{
    		if(header != null && !header.isEmpty() && !header.equals("null"))
    			mHttpUserHeader = header;
    		else
    			mHttpUserHeader = null;
	    	this.remoteHost = originalURI.getHost();
	    	if(originalURI.getPort() != -1)
	    	{
	    		remotePort = originalURI.getPort();
	    		localURL = url.replace(remoteHost+":"+originalURI.getPort(), LOCAL_IP_ADDRESS+":"+mPort);
	    	}
	    	else
	    	{
	    		remotePort = -1;
	    		localURL = url.replace(remoteHost, LOCAL_IP_ADDRESS+":"+mPort);
	    	}
    	} // end synchronized
    	return localURL;
    }
    
    @JavascriptInterface
    public boolean isLocalPortInUse() {
		
		boolean flag = true;
		try {
		    new ServerSocket(this.mPort).close();
		    flag = false;
		} catch (IOException e) {
		    
		}
		return flag;
	}
    
    @JavascriptInterface
    public void setTimeoutValue(int t){
    	mTimeout = t;
    }

    private void getHeaderMapFromServer(final String url){
    	new Thread(){
    		public void run(){
    			try {
					default_http_header_json_str = HttpCommunication.getFileStringFromServerNoCache(url);
					Log.i(TAG, "header map is " + default_http_header_json_str);
				} catch (Exception e) {
					Log.e(TAG, "getHeaderMapFromServer error:" + e.getMessage());
					e.printStackTrace();
				}
    		}
    	}.start();
    }
    
    private HttpRequest readRequest(Socket client){
    	HttpRequest request = null;
    	
    	try{
    		InputStream is = client.getInputStream();
	
	        BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
	        String firstline = reader.readLine();
	        if(firstline==null){
	            Log.i(TAG, "Proxy client closed connection without a request.");
	            return null;
	        }else{
	            StringTokenizer st = new StringTokenizer(firstline);
	            String method = st.nextToken();
	            String uri = st.nextToken();
	            String realUri = uri.substring(1);
	            Log.d(TAG, realUri);
	            if(processingRemoteHost != null && processingRemoteHost.contains("joyseetv.com")){
	            	String key = null;
					try {
						key = URLEncoder.encode(EncryptUtils.encrypt(String.valueOf(System.currentTimeMillis() / 1000)),"UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
	        		if(realUri.contains("key=")){
	        			int idx = realUri.indexOf("key=");
	    				realUri = realUri.substring(0,idx+4) +key;
	        		}else{
	        			realUri += ("&key=" +key);
	        		}
	        		Log.i(TAG, "new url = " + realUri);
	            }
	            request = new BasicHttpRequest(method, realUri);
	        }
	        
	    } catch (IOException e) {
	        Log.e(TAG, "Error parsing request", e);
	        return null;
	    }

        return request;
    }
    
    private HttpResponse download(String uri){

    	HttpParams my_httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(my_httpParams, mTimeout*2);
		HttpConnectionParams.setSoTimeout(my_httpParams, mTimeout);
    	
        DefaultHttpClient http = new DefaultHttpClient(my_httpParams);
        http.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(2, false));
        HttpUriRequest method;
     
       	if(processingRemotePort == -1)
       		method = new HttpGet("http://" + processingRemoteHost + "/" + uri);
       	else 
       		method = new HttpGet("http://" + processingRemoteHost + ":" + processingRemotePort + "/" + uri);
       	
       	String headers = null;
       	if(this.mUsingHttpHeader != null) {
       		headers = this.mUsingHttpHeader;
       	}
       	else {
       		headers = default_http_header_json_str;
       	}
       	if(headers != null && !headers.isEmpty()){
	       	JSONArray jarr = null;
	       	try {
				jarr = new JSONArray(headers); // try to get fixed header from setting
			} catch (JSONException e) {
				Log.d(TAG, "headers from server");
				JSONObject overall_header_json;
				try {
					overall_header_json = new JSONObject(headers); // try to get server header
					if(overall_header_json.has(this.processingRemoteHost)){
						jarr = new JSONArray(overall_header_json.getString(this.processingRemoteHost));
					}
				} catch (JSONException e1) {
					Log.d(TAG, "invalid headers");
					e1.printStackTrace();
				}
			}
	       	if(jarr != null){
		       	for(int i = 0;i < jarr.length(); ++i){
		       		JSONObject jo;
					try {
						jo = jarr.getJSONObject(i);
						method.addHeader(jo.getString("name"), jo.getString("value"));
					} catch (JSONException e) {
						Log.d(TAG, "invalid headers ---");
						e.printStackTrace();
					}
		        }
	       	}
       	}
        
        HttpResponse response = null;
        	try {
        		Log.d(TAG, "starting download");
        		response = http.execute(method);
        		Log.d(TAG, "downloaded");
	        } catch (ClientProtocolException e) {
	            Log.e(TAG, "Error downloading", e);
	        } catch (IOException e) {
	            Log.e(TAG, "Error downloading", e);
	        }
        
        return response;
    }
    
    private void processRequest(HttpRequest request, Socket client)
            throws IllegalStateException, IOException {
        if (request != null) {
        	
        	Log.d(TAG, "processing");
        	String url = request.getRequestLine().getUri();
            HttpResponse realResponse = download(url);
            
            if (realResponse == null || realResponse.getEntity()==null){
            	Log.e(TAG, "error with downloading response");
                return;
            }
            
            Log.d(TAG, "downloading...");
            InputStream data = realResponse.getEntity().getContent();

            StatusLine line = realResponse.getStatusLine();
            HttpResponse response_r = new BasicHttpResponse(line);
            response_r.setHeaders(realResponse.getAllHeaders());

            Log.d(TAG, "reading headers");
            StringBuilder httpString_r = new StringBuilder();
            httpString_r.append(response_r.getStatusLine().toString()).append(
                    "\n");
            HeaderIterator it = response_r.headerIterator();
            while (it.hasNext()) {
                Header h = (Header) it.next();
                // the body goes out as the client reads it, de-chunked, so the chunked header stays back
                if (!h.getName().equalsIgnoreCase("Transfer-Encoding")) {
                    httpString_r.append(h.getName()).append(": ").append(h.getValue())
                            .append("\n");
                }
            }
            httpString_r.append("\n");
            Log.d(TAG, "headers done");
            try {
            	
                byte[] buffer;
                if (isM3u8) {
                	byte[] buff_r = new byte[1024];
                	ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                	int readBytes = -1;
                	while((readBytes = data.read(buff_r, 0, buff_r.length)) != -1){
                	    outStream.write(buff_r, 0, readBytes);
                	}
                	outStream.close();
                    byte []temp_buf = outStream.toByteArray();
                	
                	String c_str = new String(temp_buf);
                	c_str = c_str.replaceAll("http://" + this.processingRemoteHost + ":" + this.processingRemotePort, "");
                	c_str = c_str.replaceAll("http://" + this.processingRemoteHost, "");
                	
                	String c_str2 = httpString_r.toString();
                	
                	Pattern p = Pattern.compile("Content-Length: (.*?)\n");
                	Matcher m = p.matcher(c_str2);
                	while(m.find()){
                		String s = m.group(1);
                		Log.e(TAG, "content length:" + s + "string length is " + c_str.length());
                		c_str2 = c_str2.replace("Content-Length: " + s + "\n", "Content-Length: " + c_str.getBytes().length + "\n");
                	}
                	Log.d(TAG, "m3u8 file writing to client");
                	buffer = c_str2.getBytes();
                    client.getOutputStream().write(buffer, 0, buffer.length);
                    buffer = c_str.getBytes();
                    client.getOutputStream().write(buffer, 0, buffer.length);

                    return;
                }
                buffer = httpString_r.toString().getBytes();
                
                Log.d(TAG, "non-m3u8 file writing to client");
                
                client.getOutputStream().write(buffer, 0, buffer.length);
                
                byte[] buff = new byte[1024];
                
                int readBytes = -1;
                while ((readBytes = data.read(buff, 0, buff.length)) != -1) {
                    client.getOutputStream().write(buff, 0, readBytes);
                    
                }
            } catch (Exception e) {
            	Log.e("", e.getMessage(), e);
            }
            finally{
            	if(data != null)
            		data.close();
            	client.close();
            }
            
            
        }
        

    }
    
    
    public void startProxy() throws IOException {
    	new Thread(){
    		public void run(){
    			for(;;){
    				try{
    					if(localServer ==null){
    						if(mPort == -1 ){
    							mPort = LOCAL_PORT;
    						}
    						init(mPort);    
    						try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
    						continue;						
    					}
    					
	    				localSocket = localServer.accept();
	    				Log.i(TAG, "..........localSocket connected..........");
	        			
	    				synchronized(mLock)
	    				{
		    				processingRemoteHost = remoteHost;
		    	    		processingRemotePort = remotePort;
		    	    		mUsingHttpHeader = mHttpUserHeader;
	    				}
		                try {
		                	HttpRequest req = readRequest(localSocket);
		                	processRequest(req, localSocket);
		                } finally {
		                	localSocket.close();
		                }
	    				
    				
    				}catch(Exception e){
    					Log.e(TAG, "remote receive error:" + e.getMessage());
            			e.printStackTrace();
    				}
    				
    			}
    		}
    	}.start();

    } 
}
