/*
 * Runs a location client that takes one fix per start, stops itself, and sends the result as a
 * JSON string to every queued callback. Callers get the shared object through getInstance and then
 * call startLocating_Java, which queues a callback and starts the client on the main thread. On
 * each fix the listener stops the client and, on a new worker thread, builds the JSON either from
 * the fix itself or from the Baidu IP location web service. It then notifies and clears the queue.
 * The fix field and the callback list are shared between the SDK callback and that worker thread.
 */
package cn.seldanix.baidulocation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.LocationClientOption.LocationMode;

import cn.seldanix.process_utils.HttpCommunication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BaiduLoc {
	private static final String TAG = "BaiduLoc";
	public interface BaiduLocCallBack{
		void BaiduLocMessage(String message);
	}
	/**
	 * Created by the first getInstance call; the context passed to any later call is ignored.
	 */
	static BaiduLoc mInstance=null;
	private LocationClient mLocationClient = null;
	/**
	 * Callbacks queued by startLocating_Java; each gets exactly one result string and is then
	 * dropped by the clear after notification.
	 */
	List<BaiduLocCallBack> mJavaListener =new ArrayList<BaiduLocCallBack>();
	Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
	BDLocation myLocation =null;
	public BaiduLoc(Context ctx){
		mLocationClient = new LocationClient(ctx);
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationMode.Battery_Saving);//设置定位模式
		option.setCoorType("gcj02");//返回的定位结果为gcj02坐标
		// The listener stops the client on the first result, so each start yields one fix rather
		// than a fix every 5 seconds.
		option.setScanSpan(5000);//设置发起定位请求的间隔时间为5000ms
		option.setIsNeedAddress(true);//返回的定位结果包含地址信息
		mLocationClient.setLocOption(option);
		mLocationClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				// Stopping here is what makes isStarted false again, so the next startLocating
				// call can restart the client.
				mLocationClient.stop();
				// Stored in a field so the worker thread can read it; a later fix replaces it,
				// even while an earlier worker thread is still running.
				myLocation =location;
				new Thread(new Runnable() {
					@Override
					public void run() {
						JSONObject jsonStr=new JSONObject();
						// Only network fixes use the SDK's own fields; every other location type,
						// including failure codes, goes to the IP lookup below.
						if(myLocation.getLocType()==BDLocation.TypeNetWorkLocation){
							try {
								jsonStr.put("time",myLocation.getTime());
								jsonStr.put("errorCode",myLocation.getLocType());
								jsonStr.put("province",myLocation.getProvince());
								jsonStr.put("city",myLocation.getCity());
								jsonStr.put("cityCode",myLocation.getCityCode());
								jsonStr.put("district",myLocation.getDistrict());
								jsonStr.put("street",myLocation.getStreet());
								jsonStr.put("streetNumber",myLocation.getStreetNumber());
								jsonStr.put("floor",myLocation.getFloor());
								jsonStr.put("latitude",myLocation.getLatitude());
								jsonStr.put("Longitude",myLocation.getLongitude());
								jsonStr.put("addrStr",myLocation.getAddrStr());
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}else{
							// 网络定位失败时改用百度IP定位接口
							String baiduIpUrl="http://api.map.baidu.com/location/ip?ak="+"YOUR_BAIDU_AK"+"&mcode="+"YOUR_BAIDU_MCODE";
							JSONObject jo=new JSONObject();
							try {
								Log.i(TAG, "百度ip start"+baiduIpUrl);
								// A blocking HTTP call, which is why this runs on a worker thread.
								// If it throws, jo stays an empty object.
								String baiduIpAddress = HttpCommunication.getFileStringFromServer(baiduIpUrl);
								Log.i(TAG, "百度ip"+baiduIpAddress);
								jo =new JSONObject(baiduIpAddress);
								Log.i(TAG, "百度ip json"+jo);
							} catch (Exception e) {
								Log.i(TAG, "百度定位"+e.getMessage());
								e.printStackTrace();
							}
							try {
									Log.i(TAG, "错误码"+myLocation.getLocType());
									jsonStr.put("errorCode",myLocation.getLocType());
									// getString on a nested object returns its JSON text, which is
									// parsed again here. The first missing key throws and stops
									// filling, so with an empty jo the result is just
									// {"errorCode": n}, because errorCode was put first.
									jsonStr.put("province",new JSONObject(new JSONObject(jo.getString("content")).getString("address_detail")).getString("province"));
									jsonStr.put("city",new JSONObject(new JSONObject(jo.getString("content")).getString("address_detail")).getString("city"));
									jsonStr.put("cityCode",new JSONObject(new JSONObject(jo.getString("content")).getString("address_detail")).getString("city_code"));
									jsonStr.put("district",new JSONObject(new JSONObject(jo.getString("content")).getString("address_detail")).getString("district"));
									jsonStr.put("street",new JSONObject(new JSONObject(jo.getString("content")).getString("address_detail")).getString("street"));
									jsonStr.put("streetNumber",new JSONObject(new JSONObject(jo.getString("content")).getString("address_detail")).getString("street_number"));
									jsonStr.put("latitude",new JSONObject(new JSONObject(jo.getString("content")).getString("point")).getString("x"));
									jsonStr.put("Longitude",new JSONObject(new JSONObject(jo.getString("content")).getString("point")).getString("y"));
									jsonStr.put("addrStr",jo.getString("address"));
									jsonStr.put("ipStatus",jo.getString("status"));
							} catch (JSONException e) {
								Log.i(TAG, "百度ip"+e.getMessage());
								e.printStackTrace();
							}
						}
						// Callbacks run on this worker thread, not the main thread, and all of
						// them get the same string.
						for (int i=0;i<mJavaListener.size();i++){
							mJavaListener.get(i).BaiduLocMessage(jsonStr.toString());
						}
						mJavaListener.clear();
					}
				}).start();
			}
			
		});
	}
	public static BaiduLoc getInstance(Context ctx){
		if(mInstance==null){
			mInstance = new BaiduLoc(ctx);
		}
		return mInstance;
	}
	public void startLocating(String listener){
		// The start is posted to the main looper; the isStarted check stops a second post while
		// the client is running.
		if(!mLocationClient.isStarted()){
			mMainThreadHandler.post(new Runnable(){
				@Override
				public void run() {
					mLocationClient.start();
				}
			});
		}
	}
	/**
	 * The listener is queued before the isStarted check, so a caller that arrives while a fix is
	 * pending still gets that fix.
	 */
	public void startLocating_Java(BaiduLocCallBack listener){
		mJavaListener.add(listener);
		if(!mLocationClient.isStarted()){
			mMainThreadHandler.post(new Runnable(){
				@Override
				public void run() {
					mLocationClient.start();
				}
			});
		}
	}
}
