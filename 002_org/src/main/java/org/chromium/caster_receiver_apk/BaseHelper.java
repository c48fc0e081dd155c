/*
 * Registers the activity's basic support modules in three stages. Construction prepares the image
 * manager with a main-looper handler, then adds it, a debug helper and a device UUID factory.
 * Browser start adds an IME-visibility sensor bound to the content view container. Browser ready
 * creates the user log from device name, UUID and version name, and exposes the UUID factory to
 * page script as jDeviceUuid. The UUID factory must be registered in the constructor because
 * onBrowserReady reads it back through getModule.
 */
package org.chromium.caster_receiver_apk;

import android.os.Handler;
import android.os.Looper;

import cn.seldanix.base.DebugHelper;
import cn.seldanix.process_utils.CurrentAppVersion;
import cn.seldanix.process_utils.DeviceUuidFactory;
import cn.seldanix.process_utils.ImageResourceManager;
import cn.seldanix.process_utils.ReleaseTvConfig;

import com.android.live.R;

import org.chromium.caster_receiver_apk.SubModule.NativeImeVisibleSensor;
import org.chromium.content.browser.ContentViewProxy;
import org.chromium.userlog.UserLog;

public class BaseHelper extends TvMainActivity.ModulesHelper {
    private static final String TAG = "BaseHelper";

    public BaseHelper(TvMainActivity main_activity) {
        super(main_activity);
        // initial must run before getInstance, otherwise there is no instance to register.
        ImageResourceManager.initial(main_activity.getActualActivity(), new Handler(Looper.getMainLooper()));
        putModule(ImageResourceManager.getInstance());
        putModule(new DebugHelper(main_activity.getActualActivity()));
        putModule(new DeviceUuidFactory(main_activity.getActualActivity()));
    }

    @Override
    public void onBrowserStarting() {
        putModule(new NativeImeVisibleSensor(tv_main_activity_.findViewById(R.id.content_view_container)));
    }

    @Override
    public void onBrowserReady() {
        putModule(new UserLog(tv_main_activity_.getActualActivity(), ReleaseTvConfig.getRealDeviceName(tv_main_activity_.getActualActivity()),
                0, getModule(DeviceUuidFactory.class).getDeviceUuid(),
                CurrentAppVersion.getVerName(tv_main_activity_.getActualActivity())));
        // Uses the no-annotation variant, so page script can reach the factory's public methods by
        // this name.
        tv_main_activity_.quickGet(ContentViewProxy.class).addJavascriptInterfaceNoAnnotation(
                getModule(DeviceUuidFactory.class), "jDeviceUuid");
    }
}
