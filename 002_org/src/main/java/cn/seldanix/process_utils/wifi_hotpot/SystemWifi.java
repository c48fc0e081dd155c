/*
 * Builds a JSON string that describes the device's network state: a device name, whether hotspot
 * mode is on and, when it is off, whether ethernet or Wi-Fi is connected. For a Wi-Fi link it adds
 * an IP address, the SSID and the kind of key management of the saved profile, never the key
 * itself. Hotspot state is read by reflection on WifiManager. The saved profile is found by
 * matching the SSID against the configured networks.
 */
package cn.seldanix.process_utils.wifi_hotpot;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import cn.seldanix.process_utils.SystemInfo;

import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemWifi {
    private static final String TAG = "SystemWifi";
    
    private Context mContext;
    private WifiManager mWifiManager;
    private ConnectivityManager mConnManager;

    /**
     * 构造函数
     * @param ctx 上下文环境
     */
    public SystemWifi(Context ctx) {
        this.mContext = ctx;
        // Both system services are fetched once and reused by every call.
        mWifiManager = (WifiManager) this.mContext.getSystemService(Context.WIFI_SERVICE);
        mConnManager = (ConnectivityManager) this.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * 获得本机的网络wifi信息
     */
    public String collectLocalWifiInfo(String replace_dev_name){
        String result;
        try {
            JSONObject wifi_json_obj = new JSONObject();
            // A null name is reported as "unknown", so the field is always present.
            if(replace_dev_name!=null)
                wifi_json_obj.put("dev_name", replace_dev_name);
            else
                wifi_json_obj.put("dev_name", "unknown");

            //单独判断是否WifiAP是否开启
            if(isWifiApEnabled()){
                // In hotspot mode no connection fields are added.
                wifi_json_obj.put("AP_mode", "1");
            }else{
                wifi_json_obj.put("AP_mode", "0");

                NetworkInfo wifi_conn = mConnManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo eth_conn = mConnManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
                String wifi_ssid;
                String ip_from_wifi_manager;

                // Ethernet takes priority: when ethernet and Wi-Fi are both connected, only isWifi
                // "0" is reported, with no IP or SSID.
                if (
                        (eth_conn != null && eth_conn.getState() == NetworkInfo.State.CONNECTED) ||
                                (wifi_conn != null && wifi_conn.getState() == NetworkInfo.State.CONNECTED)
                        ) {
                    // 有连上
                    wifi_json_obj.put("hasNet", "1");
                    if (eth_conn != null && eth_conn.getState() == NetworkInfo.State.CONNECTED) {
                        // eth连上了, 直接上传 eth 的状态信息
                        wifi_json_obj.put("isWifi", "0");
                    } else {
                        wifi_json_obj.put("isWifi", "1");
                        // 否则上传 WIFI 的连接信息
                        ip_from_wifi_manager = SystemInfo.getIPAddress(true);
                        wifi_json_obj.put("IP", ip_from_wifi_manager);

                        // 这里要使用WifiManager获取本机当前连接的wifi网络信息
                        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
                        // getSSID can wrap the name in double quotes. They are stripped here, and
                        // getSavedWifiConfiguration adds them back when matching; for example, a
                        // quoted Home becomes Home.
                        wifi_ssid = wifiInfo.getSSID().replaceAll("\"", "");
                        wifiInfo.getIpAddress();
                        // 返回wifi的信息，不包含密码
                        WifiConfiguration saved_conf = getSavedWifiConfiguration(wifi_ssid);

                        // With no saved profile, the result has hasNet, isWifi and IP but no SSID
                        // or KeyMgmt.
                        if (saved_conf == null) {
                            Log.e(TAG, "getLocalWifiInfo() saved_conf is null");
                            return wifi_json_obj.toString();
                        }
                        wifi_json_obj.put("SSID", wifi_ssid);
                        // The checks run in order: WEP if a key is set at the transmit index, else
                        // WPA-PSK if a pre-shared key is set, else NONE.
                        if (saved_conf.wepKeys[saved_conf.wepTxKeyIndex] != null) {
                            wifi_json_obj.put("KeyMgmt", "WEP");
                        } else if (saved_conf.preSharedKey != null) {
                            wifi_json_obj.put("KeyMgmt", "WPA-PSK");
                        } else {
                            wifi_json_obj.put("KeyMgmt", "NONE");
                        }
                    }
                } else {
                    // 啥都没有
                    wifi_json_obj.put("hasNet", "0");
                }
            }
            Log.i(TAG, "getLocalWifiInfo wifiInfo=" + wifi_json_obj.toString());
            result = wifi_json_obj.toString();
        }catch (JSONException e){
            Log.e(TAG,"getLocalWifiInfo JSON error");
            // Any JSON error yields an empty object instead of a partial one.
            result = "{}";
        }
        return result;
    }
    
    /**
     * 是否打开WiFi热点
     * @return true 是 false否
     */
    private boolean isWifiApEnabled() {
        // Any reflection failure, such as a missing method or an invocation error, returns false,
        // so the device is then treated as not being a hotspot.
        try {
            Method method = mWifiManager.getClass().getMethod("isWifiApEnabled");
            method.setAccessible(true);
            return (Boolean) method.invoke(mWifiManager);
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    //按SSID查找已保存的wifi配置
    private WifiConfiguration getSavedWifiConfiguration(String SSID) {
        Log.i(TAG, "getSavedWifiConfiguration SSID=" + SSID);

        String destStr = "\"" + SSID + "\"";
        List<WifiConfiguration> existing_configs = mWifiManager.getConfiguredNetworks();
        WifiConfiguration conf = null;

        if (existing_configs == null) {
            return null;
        }
        for (WifiConfiguration configuration : existing_configs) {
            if (configuration.SSID.equalsIgnoreCase(destStr)) {
                conf = configuration;
                break;
            }
        }
        return conf;
    }
}
