package org.chromium.caster_receiver_apk.SubModule;

import org.chromium.caster_receiver_apk.TvMainActivity;

/**
 * The Seldanix video-parser module, created by ThirdPartyHelper once the homepage is ready. No code
 * in the tree calls a method of it, so it holds only the activity.
 */
public class SeldanixParserHelper {
    private TvMainActivity mTvMainActivity;

    public SeldanixParserHelper(TvMainActivity activity) {
        mTvMainActivity = activity;
    }
}
