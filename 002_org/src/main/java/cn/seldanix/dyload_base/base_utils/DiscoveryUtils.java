/*
 * Asks a discovery service for a URL: the parameters are joined into a GET query on the base
 * address, the response text is fetched through HttpCommunication and parsed as JSON, and the
 * "url" field is returned only when "ajaxResult" is "success". Every failure, whether network or
 * JSON, ends in null rather than an exception.
 */
package cn.seldanix.dyload_base.base_utils;

import android.util.Log;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscoveryUtils {
	private static final String TAG = "DiscoveryUtils";
	public static final String DISCOVERY_BASEURL = "http://discovery.vendor.example/entrance_v1.php";
	
    public static String getUrlFromDiscovery(String key, String token, 
    		String category, String subtype) {
    	ArrayList<NameValuePair> params;
    	
    	params = new ArrayList<NameValuePair>();
    	params.add(new BasicNameValuePair("category", category));
    	params.add(new BasicNameValuePair("subtype", subtype));
    	// The key argument is sent under the name "timestamp".
    	params.add(new BasicNameValuePair("timestamp", key));
    	params.add(new BasicNameValuePair("token", token));
    	
    	return getUrlFromDiscovery(DISCOVERY_BASEURL, params);
    }
    
    public static String getUrlFromDiscovery(String discover_url, ArrayList<NameValuePair> params) {
    	String url = null;
    	String discovery_url = null;
        String discovery_str = null;
    	
        // Connect to discovery server and get url
        try{
            StringBuilder url_builder = new StringBuilder();
            url_builder.append(discover_url);
            // Names and values are appended as given, so category "x" and subtype "y" start the
            // query as "?category=x&subtype=y".
            for (int i = 0; i < params.size(); i++) {
                if (0 == i)
                	url_builder.append("?");
                else
                	url_builder.append("&");
                	
                url_builder.append(params.get(i).getName() + "=" 
                		  + params.get(i).getValue());
            }
            
            discovery_url = url_builder.toString();
            Log.d(TAG, "getUrlFromDiscovery(): url=" + discovery_url);
            discovery_str = HttpCommunication.getFileStringFromServer(discovery_url);
        } catch (Exception e) {
        	Log.e(TAG, "getUrlFromDiscovery(): get error");
        }
       
        Log.i(TAG, "getUrlFromDiscovery(): response=" + discovery_str);
        
        // A missing "ajaxResult" or "url" makes getString throw, which leaves url null.
        if (discovery_str != null) {
            try {
                JSONObject discovery_json = new JSONObject(discovery_str);
                String ret = new String("failed");
                ret = discovery_json.getString("ajaxResult");
                url = discovery_json.getString("url");
                // A url already read is dropped unless the result is exactly "success".
                if (!ret.equals("success")) 
                    url = null;
            } catch (JSONException e){
            	Log.e(TAG, "getUrlFromDiscovery(): JSON error");
            }
        }
       
    	return url;
    }

}
