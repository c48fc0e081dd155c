/*
 * Asks a discovery service for a URL. It appends the parameters as a GET query string, fetches the
 * response through HttpCommunication, and reads it as JSON. The URL is returned only when
 * "ajaxResult" equals "success". Otherwise it records reason -17 under "AutoUpdater" and returns
 * null.
 */
package cn.seldanix.dyload_base.AutoUpdateProcessor;

import android.util.Log;

import cn.seldanix.dyload_base.base_utils.HttpCommunication;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoUpdateDiscoveryUtils {
    public static final String DISCOVERY_BASEURL = "http://discovery.service.example/entrance_v1.php";

    private static final String TAG = "DiscoveryUtils";

    /**
     * The key is sent as the "timestamp" parameter.
     */
    public static String getUrlFromDiscovery(String key, String token,
                                             String category, String subtype) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("category", category));
        params.add(new BasicNameValuePair("subtype", subtype));
        params.add(new BasicNameValuePair("timestamp", key));
        params.add(new BasicNameValuePair("token", token));
        return getUrlFromDiscovery(DISCOVERY_BASEURL, params);
    }

    public static String getUrlFromDiscovery(String discover_url, ArrayList<NameValuePair> params) {
        String discovery_str = null;
        try {
            StringBuilder url_builder = new StringBuilder();
            url_builder.append(discover_url);
            // The first pair gets "?" and the rest get "&", giving
            // "...?category=a&subtype=b&timestamp=k&token=t". An empty list leaves the base URL
            // unchanged.
            for (int i = 0; i < params.size(); i++) {
                if (i == 0) {
                    url_builder.append("?");
                } else {
                    url_builder.append("&");
                }
                url_builder.append(params.get(i).getName() + "=" + params.get(i).getValue());
            }
            Log.d(TAG, "getUrlFromDiscovery(): url=" + url_builder.toString());

            discovery_str = HttpCommunication.getFileStringFromServer(url_builder.toString());
        } catch (Exception e) {
            Log.e(TAG, "getUrlFromDiscovery(): get error");
        }
        Log.i(TAG, "getUrlFromDiscovery(): response=" + discovery_str);

        String rturl = null;
        if (discovery_str == null) {
            FailedReason.setFailedReason("AutoUpdater", -17,
                    "Discovery get url:" + discover_url + " throw exception. return value: " + discovery_str);
            return null;
        }

        // Defaults to "failed", so unparsable JSON or a missing "ajaxResult" takes the failure
        // branch. If "ajaxResult" reads as "success" but "url" is missing, the method returns null
        // without recording a reason.
        String ret = "failed";
        try {
            JSONObject discovery_json = new JSONObject(discovery_str);
            ret = discovery_json.getString("ajaxResult");
            rturl = discovery_json.getString("url");
        } catch (JSONException e) {
            Log.e(TAG, "getUrlFromDiscovery(): JSON error");
        }
        if (!ret.equals("success")) {
            FailedReason.setFailedReason("AutoUpdater", -17,
                    "Discovery get url:" + discover_url + " not successed. return value: " + discovery_str);
            return null;
        }
        return rturl;
    }
}
