/*
 * Wires the browser layer of the TV activity. When the browser starts, it registers shell, content
 * view, script bridge, page updater, tab and navigation modules. Once ready, it exposes bridges to
 * page script, schedules a homepage fallback and a config refresh, and cancels that fallback when
 * the homepage reports ready. Iframe URL changes from any content view are routed by whether their
 * shell is the active one, then forwarded to the page's AppContextReciever script object.
 * loadEarly is static and needs no instance; it loads the bundled startup switches into the
 * process command line.
 */
package org.chromium.caster_receiver_apk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.Toast;

import cn.seldanix.base.LocalJsManager;
import cn.seldanix.base.PageUpdater;
import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;
import cn.seldanix.process_utils.DiskIOUtils;
import cn.seldanix.process_utils.ReleaseTvConfig;
import cn.seldanix.seldanix_core.multiplets.BreakpadDup;

import com.android.live.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.chromium.base.CommandLine;
import org.chromium.caster_receiver_apk.InputModule.JsCatchedKey;
import org.chromium.caster_receiver_apk.SubModule.BrowserExtension;
import org.chromium.caster_receiver_apk.SubModule.BrowserNavigationDelegate;
import org.chromium.caster_receiver_apk.SubModule.BrowserPhoneIme;
import org.chromium.caster_receiver_apk.SubModule.CircleAnimView;
import org.chromium.caster_receiver_apk.SubModule.FullScreenVideo;
import org.chromium.caster_receiver_apk.SubModule.MenuLayoutView;
import org.chromium.caster_receiver_apk.SubModule.NetworkStatusUi;
import org.chromium.caster_receiver_apk.SubModule.PageTab;
import org.chromium.caster_receiver_apk.SubModule.PageTabsManager;
import org.chromium.caster_receiver_apk.SubModule.QHomePageUpdater;
import org.chromium.caster_receiver_apk.SubModule.SdkPageUpdater;
import org.chromium.content.browser.ContentViewCore;
import org.chromium.content.browser.ContentViewProxy;
import org.chromium.content_shell.Shell;
import org.chromium.content_shell.ShellManager;
import org.json.JSONObject;

public class BrowserHelper extends TvMainActivity.ModulesHelper {
    private static final String TAG = "BrowserHelper";

    public BrowserHelper(TvMainActivity main_activity) {
        super(main_activity);
    }

    public static void loadEarly(Context context) {
        loadStartupParameter(context);
    }

    @Override
    public void onBrowserStarting() {
        putModule(tv_main_activity_.getShellManager());
        putModule(tv_main_activity_.getShellManager().getContentViewProxy());
        putModule(new BrowserExtension(tv_main_activity_, tv_main_activity_.getShellManager()));
        // LocalJsManager is registered before the page updaters because both updater constructors
        // fetch it with getModule.
        putModule(new LocalJsManager(tv_main_activity_.getActualActivity()));

        // Stored under PageUpdater.class rather than its own class, so later
        // getModule(PageUpdater.class) lookups find whichever updater was chosen here; when
        // launchByRecSDK() is true the updater also gets the launching intent.
        if (tv_main_activity_.launchByRecSDK()) {
            putModule(PageUpdater.class,
                    new SdkPageUpdater(tv_main_activity_.getActualActivity(), getModule(LocalJsManager.class),
                    tv_main_activity_.getActualActivity().getIntent()));
        } else {
            putModule(PageUpdater.class,
                    new QHomePageUpdater(tv_main_activity_.getActualActivity(), getModule(LocalJsManager.class)));
        }
        putModule(new PageTabsManager(tv_main_activity_, tv_main_activity_.getShellManager()));
        putModule(new BrowserNavigationDelegate(tv_main_activity_, tv_main_activity_.getShellManager()));
    }

    @Override
    public void onBrowserReady() {
        // Expects the proxy, LocalJsManager and BrowserExtension to have been registered in
        // onBrowserStarting.
        ContentViewProxy content_view_proxy = getModule(ContentViewProxy.class);
        getModule(LocalJsManager.class).setContentViewProxy(content_view_proxy);
        content_view_proxy.addJavascriptInterface(getModule(LocalJsManager.class), "jLocalJsManager");
        content_view_proxy.addJavascriptInterface(getModule(BrowserExtension.class), "jBrowserExtension");
        content_view_proxy.coreSetVideoLayoutLayer((FrameLayout)tv_main_activity_.findViewById(R.id.contentview_video_layer));
        content_view_proxy.coreSetBrowserStateListener(mBrowserStateListener);
        BrowserPhoneIme browser_phone_ime = new BrowserPhoneIme(tv_main_activity_);
        putModule(browser_phone_ime);
        // The IME module is both stored as a module and added to the proxy's core-changed
        // listeners.
        content_view_proxy.addCoreChangedListener(browser_phone_ime);
        FullScreenVideo.resetFullVideoViewCreator();

        // The null check stops a repeated call from scheduling a second fallback. If
        // onHomepageReady does not cancel it within 15 s, the updater's softwareUpdate(null, null)
        // runs.
        if (mUpdateHomepage == null && ReleaseTvConfig.getConfig(tv_main_activity_.getActualActivity()).mUseLocalHomePage) {
            mUpdateHomepage = new Runnable() {
                @Override
                public void run() {
                    getModule(PageUpdater.class).softwareUpdate(null, null);
                }
            };
            mMainThreadHandler.postDelayed(mUpdateHomepage, 15000L);
        }

        // The timestamp is set 10 s ahead, matching the delay of the post below, while the token
        // is taken now. For example, elapsedRealtime 120000 gives "130000", and both strings are
        // captured for updateFromWeb.
        String time_stamp_string = String.valueOf(SystemClock.elapsedRealtime() + 10000L);
        String token_string = content_view_proxy.getParserToken(time_stamp_string);
        mMainThreadHandler.postDelayed(new Runnable() {
            public void run() {
                ReleaseTvConfig.updateFromWeb(tv_main_activity_.getActualActivity(), time_stamp_string, token_string);
            }
        }, 10000L);
    }

    @Override
    public void onHomepageReady() {
        Log.i(TAG, "mkr: onHomepageReady");
        Handler main_thread_handler = new Handler(Looper.getMainLooper());
        PageUpdater updater = getModule(PageUpdater.class);
        // Only the QHomePageUpdater variant is told the homepage is ready; an SdkPageUpdater gets
        // no call here.
        if (updater instanceof QHomePageUpdater) {
            ((QHomePageUpdater) updater).onHomepageReady();
        }
        main_thread_handler.postDelayed(new Runnable() {
            public void run() {
                getModule(PageTabsManager.class).prepareDefaultTab();
            }
        }, 5000);

        // Cancels the 15 s fallback from onBrowserReady and clears the field, so a later
        // onBrowserReady may schedule it again.
        if (mUpdateHomepage != null) {
            mMainThreadHandler.removeCallbacks(mUpdateHomepage);
            mUpdateHomepage = null;
        }
    }

    /**
     * removeCallbacks in onHomepageReady can cancel the fallback only because it was posted to
     * this same handler.
     */
    Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    private Runnable mUpdateHomepage = null;
    /**
     * Installed on the content view in onBrowserReady; for each event it compares the reporting
     * core's shell with the active shell.
     */
    ContentViewCore.BrowserStateListener mBrowserStateListener = new ContentViewCore.BrowserStateListener()
    {
        @Override
        public void OnIframeUrlChange(ContentViewCore from_content_view_core, String notify_text, String target_url)
        {
            Log.i(TAG, "OnIframeUrlChange(): Notify_text=" + notify_text + " target_url=" + target_url);

            Shell target_shell = getModule(ShellManager.class).getShell(from_content_view_core);
            if (target_shell != getModule(ShellManager.class).getActiveShell()) {
                onBackgroundIframeUrlChange(target_shell, notify_text, target_url);
            } else {
                onForgroundIframeUrlChange(target_shell, notify_text, target_url);
            }
        }
    };

    /**
     * For a background shell, only its tab record and its own page are updated; no UI module is
     * touched. The cast expects each shell's ex-data to hold its PageTab.
     */
    private void onBackgroundIframeUrlChange(Shell target_shell, String notify_text, String target_url) {
        if (notify_text.equals("ifr_page_cast")) {
            Log.i(TAG, "OnIframeUrlChange(): new URL=" + target_url);
            PageTab page_tab = (PageTab) target_shell.getExData();
            page_tab.setCurrentUrl(target_url);
        }
        ContentViewCore content_view_core = target_shell.getContentViewCore();
        if (content_view_core != null) {
            // JSONObject.quote keeps quotes, backslashes or line breaks in both strings inside the
            // generated script literals; a shell without a core gets no notification.
            content_view_core.evaluateJavaScript("AppContextReciever.onIframeUrlChange(" + JSONObject.quote(notify_text) + ","
                    + JSONObject.quote(target_url) + ")", null);
        }
    }

    private void onForgroundIframeUrlChange(Shell target_shell, String notify_text, String target_url) {

        // On this error-page URL with the network down, a toast asks the user to configure the
        // network and the page is not notified. Otherwise a different toast is shown and handling
        // continues.
        if (target_url.equals("data:text/html,chromewebdata")) {
            Log.d(TAG, "mkr: the url is invalid, redirect it to baidu search");
            if (!tv_main_activity_.getModule("UiHelper", NetworkStatusUi.class).isNetworkOK()) {
                Toast.makeText(tv_main_activity_,tv_main_activity_.getResources().getString(R.string.configureTVnetwork),
                        2000).show();
                return;
            } else {
                Toast.makeText(tv_main_activity_, R.string.configureURLnetwork,
                        4000).show();

            }
        }
        // A cast page change clears the loading circle and buffering state, drops keys captured by
        // the previous page's script, and refreshes the back/forward images if the menu view
        // exists.
        if (notify_text.equals("ifr_page_cast")) {

            CircleAnimView circle_view = tv_main_activity_.getModule("UiHelper", CircleAnimView.class);
            circle_view.hideCircleAnimView();
            circle_view.setVideoBufferingCircleStatus(false);
            tv_main_activity_.getModule("InputHelper", JsCatchedKey.class).clearAllJsCatchedKeyCode();
            Log.i(TAG, "OnIframeUrlChange(): new URL=" + target_url);
            BrowserNavigationDelegate navigation_delegate = getModule(BrowserNavigationDelegate.class);
            navigation_delegate.setCurrentUrl(target_url);
            MenuLayoutView menu_layout_view = tv_main_activity_.getModule("UiHelper", MenuLayoutView.class);
            if (menu_layout_view != null) {
                menu_layout_view.updateBackForwardImageResource(navigation_delegate.navCanGoBack(), navigation_delegate.navCanGoForward());
            }
            Log.i(TAG, "OnIframeUrlChange(): DONE");
        }

        // Unlike the background path, the active page is notified through the proxy's
        // ensuredEvalScript, and nothing is sent when no proxy is registered.
        ContentViewProxy content_view_proxy = tv_main_activity_.quickGet(ContentViewProxy.class);
        if (content_view_proxy == null) return;

        content_view_proxy.ensuredEvalScript("AppContextReciever.onIframeUrlChange(" + JSONObject.quote(notify_text) + ","
                + JSONObject.quote(target_url) + ")");
    }

    /**
     * Reads startup_parameters.cfg from the assets into one space-separated switch list, fills in
     * path placeholders, enables the crash reporter and appends the switches to CommandLine. A
     * missing asset is only logged. Any other exception, such as a --custom-fonts= token with
     * nothing after '=', is logged with its stack trace. In both cases no switches are appended.
     */
    private static void loadStartupParameter(Context context) {
        try {
            InputStream input_stream = context.getAssets().open("startup_parameters.cfg");
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            int ch; 
            // Copies byte by byte, turning newline and tab into spaces and dropping carriage
            // returns, so "--a\r\n--b\tc" becomes "--a --b c".
            while ((ch = input_stream.read()) != -1) {
                switch (ch) {
                    case '\n':
                    case '\t':
                        ch = ' ';
                        break;
                    case '\r':
                        continue;
                }
                outStream.write(ch);
            }
            String cfg_in_file = "" + outStream.toString();
            cfg_in_file.replaceAll("\n", " ");

            int marketcode = DyLoadConstantsDup.getMarketCode(context);
            Log.w(TAG, "Current MarketCode is " + marketcode + ", breakpad is enabled.");

            // The dump directory is created before the crash reporter is enabled; a failed enable
            // is only logged and parsing continues.
            String crash_dump_dir = DyLoadConstantsDup.getBreakpadCrashDumpsDir(context);
            DiskIOUtils.createDir(crash_dump_dir);
            String parsed_cfg_in_file = cfg_in_file.replace("<CrashDumpsDir>", crash_dump_dir);
            boolean breakpad_ret = BreakpadDup.enableCrashReporter(context);
            if (!breakpad_ret) Log.w(TAG, "Enable breakpad is failed.");
            parsed_cfg_in_file = parsed_cfg_in_file.replace("<AppDataDir>", context.getApplicationInfo().dataDir);

            // A size of 0 adds nothing. Any other value becomes a last extra switch, e.g. 52428800
            // adds --seldanix-disk-cache-size=52428800.
            int max_diskcache_size = ReleaseTvConfig.getConfig(context).mMaxDiskCacheSize;
            if (max_diskcache_size != 0) {
                parsed_cfg_in_file += (" --seldanix-disk-cache-size=" + max_diskcache_size);
            }

            Log.w(TAG, "==>TovoDebug: all= " + parsed_cfg_in_file);

            // Splits on single spaces, so doubled spaces or a trailing newline produce empty
            // tokens, and these are appended as they are.
            String[] my_command_line = parsed_cfg_in_file.split(" ");

            String[] custom_font_cfgs = null;
            // Only the first token containing --custom-fonts= is used, and its value is the text
            // after the first '=' up to any second one. For example,
            // --custom-fonts=a.xml;b_fromnet.xml passes b_fromnet.xml to BrowserExtension, the
            // first entry containing _fromnet.xml.
            for (String cmdline : my_command_line) {
                if (cmdline.contains("--custom-fonts=")) {
                    String config = cmdline.split("=")[1];
                    custom_font_cfgs = config.split(";");
                    break;
                }
            }

            if (custom_font_cfgs != null) {
                for (String cfgfile : custom_font_cfgs) {
                    if (cfgfile.contains("_fromnet.xml")) {
                        BrowserExtension.setCustomFontsConfig(cfgfile);
                        break;
                    }
                }
            }
            // Every token, including the custom-fonts one, is appended whether or not a font
            // config was found.
            CommandLine.getInstance().appendSwitchesAndArguments(my_command_line);
        } catch (IOException e) {
            Log.w(TAG, "==>TovoDebug:LoadStartupParameter IO error ");
        } catch (Exception e) {
            Log.e(TAG, "==>TovoDebug:LoadStartupParameter lang error ");
            e.printStackTrace();
        }
    }
}
