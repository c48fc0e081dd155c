package cn.seldanix.base;

import android.content.Context;
import android.util.Log;

/**
 * A local page package (the homepage) kept by LocalJsManager under one name: extracted from the
 * assets <name>.cfg and <name>_<version>.zip, updated from <update folder>/<name>.cfg and
 * <name>_<version>.zip, and opened from its file:// path. Subclasses give the URL to use while
 * no package is installed and may supply the update folder in onSoftwareUpdate().
 */
public abstract class PageUpdater {
    private static final String TAG = "PageUpdater";

    protected final Context mContext;
    private final LocalJsManager mJsManager;
    private final String mName;
    private String mAlias = null;
    private String mUpdateUrl = null;

    protected PageUpdater(Context ctx, LocalJsManager js_manager, String name) {
        mContext = ctx;
        mJsManager = js_manager;
        mName = name;
    }

    /** The URL to open while no local package is installed. */
    protected abstract String buildHomepageUrl();

    /** Called at the start of each softwareUpdate(), before the update folder is chosen. */
    protected void onSoftwareUpdate() {
    }

    /** The update folder used when softwareUpdate() is given none. */
    protected void setSoftwareUpdateInfo(String update_url) {
        mUpdateUrl = update_url;
    }

    /** Keeps the package under this name instead of the default one. */
    protected void setAlias(String alias) {
        mAlias = alias;
    }

    private String getName() {
        return mAlias != null && !mAlias.isEmpty() ? mAlias : mName;
    }

    /** Installs the package from the assets if theirs is newer, or always when force is set. */
    protected boolean extractFromAsset(boolean force) {
        String name = getName();
        return mJsManager.loadFromAsset(name, name + ".cfg", name + "_%VERSION%.zip", force);
    }

    public String getUrl() {
        String name = getName();
        if (mJsManager.isValid(name)) {
            return mJsManager.getHtmlPath(name);
        }
        return buildHomepageUrl();
    }

    public boolean isBootupUpdatingDone() {
        return mJsManager.isBootupUpdatingDone(getName());
    }

    /**
     * Checks the update folder (the one set by setSoftwareUpdateInfo() when update_folder_url is
     * null) for a newer package and installs it; callback_js_func, if not null, is called in the
     * page with the result.
     */
    public void softwareUpdate(String update_folder_url, String callback_js_func) {
        onSoftwareUpdate();
        String url = update_folder_url != null ? update_folder_url : mUpdateUrl;
        if (url == null) {
            Log.i(TAG, "softwareUpdate(): no update folder for " + getName());
            return;
        }
        mJsManager.softwareUpdate(getName(), url, callback_js_func);
    }
}
