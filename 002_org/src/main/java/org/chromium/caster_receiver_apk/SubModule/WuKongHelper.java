/*
 * Starts an optional bundled SDK by reflection when constructed and records whether that worked;
 * IsActive reports the result.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.util.Log;

import com.android.live.R;

import java.lang.reflect.Method;

import org.chromium.caster_receiver_apk.TvMainActivity;

public class WuKongHelper {
    private static final String TAG = "WuKongHelper";

    private boolean mIsLoaded;
    private Context mContext;
    private TvMainActivity mTvMainActivity;

    public WuKongHelper(TvMainActivity activity) {
        mIsLoaded = false;
        mContext = null;
        mTvMainActivity = activity;
        mContext = mTvMainActivity.getActualActivity();

        loadWuKong();
    }

    public boolean IsActive(){
        return mIsLoaded;
    }

    private void loadWuKong(){

        // The app's own class loader finds the SDK only if it is packaged with the app. Any
        // exception from the lookup or the call leaves mIsLoaded false.
        ClassLoader self_class_loader = mContext.getClassLoader();
        try {
            String display_name = mContext.getResources().getString(R.string.web_speed);
            Class<?> wukong_class = self_class_loader.loadClass("com.wukongtv.sdk.WukongSDK");
            Method func_start = wukong_class.getDeclaredMethod( "start", Context.class , String.class);
            // A static method, so the receiver is null; the display name comes from a string
            // resource.
            func_start.invoke(null, mContext, display_name);
            mIsLoaded = true;
            Log.i(TAG , "onCreate(): load wukong class success");
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG ,"No contains wukong lib, disable it");
        }
    }
}
