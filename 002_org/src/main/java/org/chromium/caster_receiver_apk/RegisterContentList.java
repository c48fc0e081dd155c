/*
 * On any broadcast, describes this app to a ContentsReigister with its launch intent, phone-facing
 * display name, content id and version name, then commits the registration to the server.
 */
package org.chromium.caster_receiver_apk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import cn.seldanix.process_utils.CurrentAppVersion;
import cn.seldanix.process_utils.SeldaNixPackageInfo;

import com.seldanix.service_client.ContentsReigister;

public class RegisterContentList extends BroadcastReceiver {
    private static String TAG = "RegisterContentList";

    @Override
    public void onReceive(Context context, Intent intent) {
        ContentsReigister contents_register = new ContentsReigister(context);

        Intent seldanix_tv_intent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        // Without a launch intent nothing is added, but the registration is still committed below.
        if (seldanix_tv_intent != null) {
            // FLAG_ACTIVITY_NEW_TASK lets the intent be started from a context that is not an
            // activity, such as this receiver's.
            seldanix_tv_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String seldanix_tv_name;
            String seldanix_tv_content_id;
            try {
                seldanix_tv_name = SeldaNixPackageInfo.getSelfApplicationMetaData(context,
                        "DisplayNameInPhone", "");
                seldanix_tv_content_id = SeldaNixPackageInfo.getSelfApplicationMetaData(context,
                        "SeldaNixContentId", "");
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "NameNotFoundException");
                // A missing package name returns before the commit, so, unlike the
                // no-launch-intent case, nothing is sent to the server.
                return;
            }
            ContentsReigister.ContentDescription desc =
                    new ContentsReigister.ContentDescription(
                            context.getPackageName(), seldanix_tv_name, seldanix_tv_content_id);
            // TvRevision carries the app's version name alongside the three base fields.
            desc.putDescription("TvRevision", CurrentAppVersion.getVerName(context));
            contents_register.addContent(seldanix_tv_intent, desc);
            Log.d(TAG, "Report content id=" + seldanix_tv_content_id);
        }
        contents_register.commitAndRegisterToServer();
    }
}
