/*
 * Provides browser helper actions to the hosting activity and to page JavaScript: it records a
 * favourite site, takes a screenshot, fetches a devtools resource pack, and installs custom fonts.
 * Each download runs on a new background thread. An AtomicInteger is checked and raised inside a
 * synchronized block so only one run of each kind is active at a time, and the worker lowers it
 * when done. Font setup validates the JSON list, bulk-downloads every entry into the directory of
 * the static font config path, and moves each file into place. It then rewrites the XML config
 * once per font through configFont. Results reach the page as a call to a caller-named JavaScript
 * function with a numeric code and a text tag, while toasts are posted to the main looper.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import cn.seldanix.dyload_base.base_utils.BulkDownload;
import cn.seldanix.process_utils.DiskIOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.chromium.base.PathUtils;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentReadbackHandler;
import org.chromium.content.browser.ContentViewProxy;
import org.chromium.content.browser.JavascriptInterface;
import org.chromium.content_shell.ShellManager;
import org.chromium.userlog.UserLog;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BrowserExtension {
    private static final String TAG = "BrowserExtension";

    private TvMainActivity mTvMainActivity;
    private ShellManager mShellManager;
    /**
     * Bound to the main looper, so showToast can be called from the download threads and the toast
     * is still created on the UI thread.
     */
    Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Zero means idle, and nonzero means a devtools download thread is running. It is read and
     * raised under its own monitor, so the check and the increment act as one step.
     */
    private AtomicInteger mDownloadingDevResFlag = new AtomicInteger(0);
    /**
     * Same idle/busy protocol as mDownloadingDevResFlag, guarding configCustomFonts so two font
     * configurations never run together.
     */
    private AtomicInteger mDownloadingCustomFontFlag = new AtomicInteger(0);

    /**
     * Static, so every instance shares it. Null means custom fonts are disabled, and
     * configCustomFonts then replies -3. It must be set through setCustomFontsConfig before a page
     * asks for fonts.
     */
    private static String mCustomFontsConfig = null;

    public BrowserExtension(TvMainActivity  activity, ShellManager shellManager) {
        mTvMainActivity = activity;
        mShellManager = shellManager;
    }

    /**
     * Passes url and name to UserLog as a collect-favourite user action, with the other arguments
     * fixed.
     */
    public void collectWebSite(String url, String name) {
        UserLog.packUserLogMessage(UserLog.USER_ACTION_COLLECT_FAVORITE, 0.0F, url, name, "", true);
    }

    public void takeScreenshot(ContentReadbackHandler.GetBitmapCallback callback) {
        mShellManager.takeScreenshot(callback);
    }

    @JavascriptInterface
    public void downloadDevtoolsResources() {
        // Target path under the app data directory's paks folder; downloadFile overwrites any file
        // already there.
        final String devtoolsres_absname = PathUtils.getDataDirectory(mTvMainActivity.getActualActivity())
                                            + "/paks/devtools_resources_39_v2.pak";
        // A call made while a download is in flight only shows a toast and returns. The flag is
        // raised before the thread starts, so a call arriving right after cannot start a second
        // download.
        synchronized (mDownloadingDevResFlag) {
            if (mDownloadingDevResFlag.get() != 0) {
                showToast("Downloading http://downloads.example/dex/devtools_resources/devtools_resources_39_v2.pak");
                return;
            }
            showToast("Start to download http://downloads.example/dex/devtools_resources/devtools_resources_39_v2.pak");
            mDownloadingDevResFlag.getAndIncrement();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = "";
                // downloadFile blocks on the network, so it runs here rather than on the calling
                // thread.
                if (downloadFile("http://downloads.example/dex/devtools_resources/devtools_resources_39_v2.pak", devtoolsres_absname)) {
                    result = "Success to download devtools_resources_39_v2.pak";
                } else {
                    result = "Failed to download devtools_resources_39_v2.pak";
                }
                showToast(result);
                // downloadFile catches its own exceptions, so this decrement runs after both
                // success and failure, and a later call can start a new download.
                synchronized (mDownloadingDevResFlag) {
                    mDownloadingDevResFlag.decrementAndGet();
                }
            }
        }).start();
    }

    /**
     * Instance getter over the static field, so all instances see the same path.
     */
    public String getCustomFontsConfig() {
        return mCustomFontsConfig;
    }
    public static void setCustomFontsConfig(String cfg_filename) {
        mCustomFontsConfig = cfg_filename;
    }

    /**
     * Expects a JSON array such as [{"name":"a.ttf","url":"u","family_names":["A"]}] and answers
     * by calling callback_funcname(code, tag). The codes are 0 success, -1 unexpected exception,
     * -2 bad arguments, -3 disabled, -4 already running, -5 download failed and -6 config write
     * failed. Validation runs before the enabled check, so malformed input reports -2 even when
     * fonts are disabled.
     */
    @JavascriptInterface
    public void configCustomFonts(final String fonts_cfg_json, final String callback_funcname) {
        JSONArray fonts_cfg;
        try {
            // Unparsable JSON or an element that is not an object throws into the catch below,
            // which reports -2.
            fonts_cfg = new JSONArray(fonts_cfg_json);
            for (int idx=0; idx < fonts_cfg.length(); ++idx) {
                JSONObject font_info = fonts_cfg.getJSONObject(idx);
                // Every entry needs a non-empty name and url, a family_names array, and a bare
                // file name. One bad entry rejects the whole list before anything is downloaded.
                if (font_info.optString("name").isEmpty() || font_info.optString("url").isEmpty()
                        || font_info.optJSONArray("family_names") == null
                        || !isPlainFileName(font_info.optString("name"))) {
                    mTvMainActivity.quickGet(ContentViewProxy.class).evaluateJavaScript(callback_funcname + "(-2, 'invalid_arguments')");
                    return;
                }
            }

        } catch (Exception e) {
            mTvMainActivity.quickGet(ContentViewProxy.class).evaluateJavaScript(callback_funcname + "(-2, 'invalid_arguments')");
            return;
        }

        // A null config path is the only switch that turns the feature off.
        if (getCustomFontsConfig() == null) {
            Log.e(TAG, "configCustomFont() custom font is not enabled.");
            mTvMainActivity.quickGet(ContentViewProxy.class).evaluateJavaScript(callback_funcname + "(-3, 'not_enabled')");
            return;
        }

        // Check-and-raise under the lock; a concurrent call gets -4 at once instead of waiting.
        synchronized (mDownloadingCustomFontFlag) {
            if (mDownloadingCustomFontFlag.get() != 0) {
                Log.e(TAG, "configCustomFont() failed, another config is running now.");
                mTvMainActivity.quickGet(ContentViewProxy.class).evaluateJavaScript(callback_funcname + "(-4, 'is_configuring')");
                return;
            }
            mDownloadingCustomFontFlag.getAndIncrement();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "configCustomFont() start to download font file.");
                try {
                    File cfgfile = new File(getCustomFontsConfig());

                    // The config file's directory is both the download target and the final home
                    // of the fonts.
                    String cfgdirname = cfgfile.getParent();
                    DiskIOUtils.createDir(cfgdirname);
                    DiskIOUtils.chmod(new File(cfgdirname), 0777); // share mode to all apks.

                    BulkDownload bulk_download = new BulkDownload();
                    // The loop below reads local_path from each entry of the same array. If that
                    // key is missing, getString throws and the worker ends in the -1 branch.
                    int ret = bulk_download.syncDownload(null, cfgdirname, fonts_cfg, null);
                    // Zero means every file downloaded; any other value reports -5 and configures
                    // nothing.
                    if (ret == 0) {
                        for (int idx=0; idx < fonts_cfg.length(); ++idx) {
                            JSONObject font_info = fonts_cfg.getJSONObject(idx);
                            String filename = font_info.getString("name");
                            String local_path = font_info.getString("local_path");
                            JSONArray family_names = font_info.getJSONArray("family_names");

                            // Move the temp downloaded file to the final destination.
                            DiskIOUtils.renameFile(local_path, cfgdirname + "/" + filename);
                            DiskIOUtils.chmod(new File(cfgdirname + "/" + filename), 0666);

                            // Each font rewrites the config on its own. A failure stops with -6,
                            // and fonts handled earlier in the list stay moved and recorded.
                            boolean bret = configFont(filename, family_names);
                            if (!bret) {
                                Log.e(TAG, "configCustomFont() config " + filename + " failed.");
                                mTvMainActivity.quickGet(ContentViewProxy.class).evaluateJavaScript(callback_funcname + "(-6, 'config_failed')");
                                return;
                            }
                        }

                        // Reached only after every entry was configured; the finally block still
                        // runs after this return.
                        mTvMainActivity.quickGet(ContentViewProxy.class).evaluateJavaScript(callback_funcname + "(0, 'successed')");
                        return;

                    } else {
                        Log.e(TAG, "configCustomFont() download fonts file failed.");
                        mTvMainActivity.quickGet(ContentViewProxy.class).evaluateJavaScript(callback_funcname + "(-5, 'download_failed')");
                    }

                } catch (Exception e) {
                    Log.e(TAG, "configCustomFont() failed.");
                    mTvMainActivity.quickGet(ContentViewProxy.class).evaluateJavaScript(callback_funcname + "(-1, 'unknown_failed')");

                } finally {
                    // Runs on every exit, including the -6 and success returns, so the flag can
                    // never stay raised after the worker ends.
                    synchronized (mDownloadingCustomFontFlag) {
                        mDownloadingCustomFontFlag.decrementAndGet();
                    }
                }
            }
        }).start();
    }

    /**
     * True only when name has no directory part. "a.ttf" passes because File.getName returns it
     * unchanged, while "x/a.ttf" yields "a.ttf", which differs from the input. "." and ".." are
     * refused explicitly, and the empty name is already rejected by the caller.
     */
    private static boolean isPlainFileName(String name) {
        return name.equals(new File(name).getName()) && !name.equals(".") && !name.equals("..");
    }

    /**
     * Copies the response body into local_name in 4096-byte chunks, replacing any existing file.
     * Returns true only when the whole stream was copied; any exception is printed and gives
     * false. Only the connect timeout of 5 seconds is set here.
     */
    private boolean downloadFile(String url_name, String local_name) {
        try {
            URL url = new URL(url_name);
            URLConnection conn = url.openConnection();
            conn.setConnectTimeout(5 * 1000);
            InputStream is = conn.getInputStream();
            OutputStream os = new FileOutputStream(local_name);
            byte[] buffer = new byte[4096];
            int read = -1;
            while ((read = is.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
            is.close();
            os.close();
            return true;

        } catch(Exception e){
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Produces entries of the form familyset > family > (nameset > name…, fileset > file). Any
     * family whose file already names this filename is removed first, so re-adding a font replaces
     * it instead of duplicating it. The document is written back indented and made world readable
     * and writable. Returns false when no builder can be made, no familyset exists, or saving
     * fails.
     */
    private boolean configFont(String filename, JSONArray family_names) throws JSONException {
        boolean success = false;
        String cfgfilename = getCustomFontsConfig();
        File cfgfile = new File(cfgfilename);

        DocumentBuilder xmlbuilder = null;
        Document xmldoc = null;
        try {
            DocumentBuilderFactory xmlfactory = DocumentBuilderFactory.newInstance();
            // The config file is world-writable, so do not expand entity references from it.
            xmlfactory.setExpandEntityReferences(false);
            xmlbuilder = xmlfactory.newDocumentBuilder();
            // A missing or malformed config leaves xmldoc null, and a fresh document is built
            // below. xmlbuilder stays set whenever the factory itself worked.
            xmldoc = xmlbuilder.parse(cfgfile);

        } catch(Exception e) {}

        if (xmlbuilder == null) {
            Log.e(TAG, "configCustomFont() create xml builder failed.");
            return false;
        }

        if (xmldoc == null) {
            xmldoc = xmlbuilder.newDocument();
            xmldoc.appendChild(xmldoc.createComment("Custom Fonts"));
            Element xmlfsset = xmldoc.createElement("familyset");
            xmldoc.appendChild(xmlfsset);
        }

        // Only the first familyset is used, both for removal and for appending.
        Node xmlfamilyset = xmldoc.getElementsByTagName("familyset").item(0);
        if (xmlfamilyset == null) {
            Log.e(TAG, "configCustomFont() get xml familyset node failed.");
            return false;
        }

        NodeList xmlfileset = xmldoc.getElementsByTagName("file");
        for (int idx=0; idx < xmlfileset.getLength(); ++idx) {
            Node file = xmlfileset.item(idx);
            if (filename.equals(file.getTextContent())) {
                // A file's grandparent is its family (file, fileset, family). removeChild expects
                // that family to sit directly under the first familyset, and the DOMException it
                // raises otherwise propagates to the worker's -1 branch.
                Node xmlfamily = file.getParentNode().getParentNode();
                xmlfamilyset.removeChild(xmlfamily);
            }
        }

        Node xmlfamily = xmldoc.createElement("family");
        xmlfamilyset.appendChild(xmlfamily);

        Node xmlnameset = xmldoc.createElement("nameset");
        xmlfamily.appendChild(xmlnameset);
        for (int idx=0; idx < family_names.length(); ++idx) {
            String name = family_names.getString(idx);
            Node xmlname = xmldoc.createElement("name");
            xmlnameset.appendChild(xmlname);
            xmlname.setTextContent(name);
        }

        Node xmlfileset1 = xmldoc.createElement("fileset");
        xmlfamily.appendChild(xmlfileset1);
        Node xmlfile = xmldoc.createElement("file");
        xmlfileset1.appendChild(xmlfile);
        xmlfile.setTextContent(filename);

        try {
            Transformer tr = TransformerFactory.newInstance().newTransformer();
            tr.setOutputProperty(OutputKeys.METHOD, "xml");
            tr.setOutputProperty(OutputKeys.ENCODING, "utf-8");
            tr.setOutputProperty(OutputKeys.INDENT, "yes");
            // Apache serializer property giving two-space indentation where the platform's
            // transformer supports it.
            tr.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            tr.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            // The whole config file is rewritten from the in-memory document, not appended to.
            tr.transform(new DOMSource(xmldoc), new StreamResult(new FileOutputStream(cfgfilename)));
            DiskIOUtils.chmod(cfgfile, 0666);

            success = true;
        } catch (Exception e) {
            Log.e(TAG, "configCustomFont() failed to save config result.");
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Uses the application context, so the toast does not depend on the activity window at the
     * moment the posted task runs.
     */
    private void showToast(final String text) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                Context appctx = mTvMainActivity.getActualActivity().getApplicationContext();
                Toast.makeText(appctx, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
