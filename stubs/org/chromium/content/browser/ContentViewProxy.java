/*
 * Stand-in for the browser engine's ContentViewProxy (org.chromium.content.browser, a class of the
 * customised Chromium content shell): one front for the page of whichever shell is in front, made
 * by the ShellManager. Scripts go to that page (ContentViewCore records them); objects given to
 * addJavascriptInterface are kept by name for every page, and invokeJavascriptInterface calls one
 * of their methods as a page would; stopLoading is logged. getVideoLayoutLayer,
 * notifyIframeUrlChange and onActiveCoreChanged are for the other engine classes.
 */
package org.chromium.content.browser;

import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.chromium.content_shell.Shell;
import org.chromium.content_shell.ShellManager;

public class ContentViewProxy {
    private static final String TAG = "ContentViewProxy";
    private static final String BRIDGE_THREAD_NAME = "JavaBridge";
    private static final long BRIDGE_CALL_TIMEOUT_SEC = 30;

    public interface ContentChangeListener {
        void onContentViewChange(ContentViewCore newContentViewCore);
    }

    /** An object a page sees, and whether only its @JavascriptInterface methods are open. */
    private static class JsObject {
        final Object object;
        final boolean annotatedOnly;

        JsObject(Object object, boolean annotatedOnly) {
            this.object = object;
            this.annotatedOnly = annotatedOnly;
        }
    }

    private final ShellManager mShellManager;
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    private final Map<String, JsObject> mJsObjects = new ConcurrentHashMap<String, JsObject>();
    private final CopyOnWriteArrayList<ContentChangeListener> mContentChangeListeners =
            new CopyOnWriteArrayList<ContentChangeListener>();
    private final List<String> mPendingEnsuredScripts = new ArrayList<String>();
    private volatile ContentViewCore.BrowserStateListener mBrowserStateListener;
    private volatile FrameLayout mVideoLayoutLayer;
    /** The engine's JavaBridge thread, which, as in Chromium, runs a looper of its own. */
    private final Handler mBridgeHandler;

    public ContentViewProxy(ShellManager shellManager) {
        mShellManager = shellManager;
        HandlerThread bridge_thread = new HandlerThread(BRIDGE_THREAD_NAME);
        bridge_thread.setDaemon(true);
        bridge_thread.start();
        mBridgeHandler = new Handler(bridge_thread.getLooper());
    }

    /** Runs a script in the front page; with no page it is dropped. */
    public void evaluateJavaScript(String script) {
        ContentViewCore core = getContentViewCore();
        if (core == null) {
            Log.w(TAG, "evaluateJavaScript(): no page, dropped: " + script);
            return;
        }
        core.evaluateJavaScript(script, null);
    }

    /** Runs a script in the front page; with no page it waits for the next one. */
    public void ensuredEvalScript(String script) {
        ContentViewCore core;
        synchronized (mPendingEnsuredScripts) {
            core = getContentViewCore();
            if (core == null) {
                mPendingEnsuredScripts.add(script);
                return;
            }
        }
        core.evaluateJavaScript(script, null);
    }

    /** Shows obj to every page as window.name; only its @JavascriptInterface methods are open. */
    public void addJavascriptInterface(Object obj, String name) {
        mJsObjects.put(name, new JsObject(obj, true));
    }

    /** Shows obj to every page as window.name, with all its public methods open. */
    public void addJavascriptInterfaceNoAnnotation(Object obj, String name) {
        mJsObjects.put(name, new JsObject(obj, false));
    }

    /**
     * Calls objectName.methodName(args) as a page would: on the engine's JavaBridge thread, with
     * the string arguments converted to the method's parameter types. Waits for and returns the
     * result. Throws IllegalArgumentException when the page could not see such a method.
     */
    public Object invokeJavascriptInterface(String objectName, String methodName, String... args) {
        JsObject js_object = mJsObjects.get(objectName);
        if (js_object == null) {
            throw new IllegalArgumentException("no JavaScript object named " + objectName);
        }
        final Object target = js_object.object;
        final Method method = findMethod(js_object, methodName, args.length);
        final Object[] params = convertArgs(method.getParameterTypes(), args);
        Log.i(TAG, "invokeJavascriptInterface(): " + objectName + "." + methodName);
        if (Looper.myLooper() == mBridgeHandler.getLooper()) {
            return invoke(method, target, params);
        }
        FutureTask<Object> result = new FutureTask<Object>(new Callable<Object>() {
            @Override
            public Object call() {
                return invoke(method, target, params);
            }
        });
        mBridgeHandler.post(result);
        try {
            return result.get(BRIDGE_CALL_TIMEOUT_SEC, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        } catch (InterruptedException | TimeoutException e) {
            result.cancel(true);
            throw new IllegalStateException(objectName + "." + methodName + " did not return", e);
        }
    }

    public void addCoreChangedListener(final ContentChangeListener listener) {
        mContentChangeListeners.addIfAbsent(listener);
        final ContentViewCore core = getContentViewCore();
        if (core != null) {
            // A new listener hears once of the page already in front.
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (getContentViewCore() == core) {
                        listener.onContentViewChange(core);
                    }
                }
            });
        }
    }

    public boolean canGoBack() {
        Shell shell = mShellManager.getActiveShell();
        return shell != null && shell.canGoBack();
    }

    public boolean canGoForward() {
        Shell shell = mShellManager.getActiveShell();
        return shell != null && shell.canGoForward();
    }

    public void goBack() {
        Shell shell = mShellManager.getActiveShell();
        if (shell != null) shell.goBack();
    }

    public void goForward() {
        Shell shell = mShellManager.getActiveShell();
        if (shell != null) shell.goForward();
    }

    public void clearHistory() {
        Shell shell = mShellManager.getActiveShell();
        if (shell != null) shell.clearHistory();
    }

    public void stopLoading() {
        Shell shell = mShellManager.getActiveShell();
        if (shell == null) return;
        Log.i(TAG, "stopLoading(): tab=" + shell.getTabName());
        shell.stopLoading();
    }

    /** Where the page area is in the window; empty with no page, never null. */
    public Rect coreGetWebPageBounds() {
        View view = getContentView();
        if (view == null) return new Rect();
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    /** The layer full-screen videos are put in. */
    public void coreSetVideoLayoutLayer(FrameLayout layer) {
        mVideoLayoutLayer = layer;
    }

    public FrameLayout getVideoLayoutLayer() {
        return mVideoLayoutLayer;
    }

    /** The listener every page's iframe navigations are told to. */
    public void coreSetBrowserStateListener(ContentViewCore.BrowserStateListener listener) {
        mBrowserStateListener = listener;
    }

    /** An iframe of the page of core navigated. */
    public void notifyIframeUrlChange(ContentViewCore core, String notifyText, String url) {
        ContentViewCore.BrowserStateListener listener = mBrowserStateListener;
        if (listener != null) {
            listener.OnIframeUrlChange(core, notifyText, url);
        }
    }

    /** The front page's focusable view, or null with no page. */
    public View getContentView() {
        ContentViewCore core = getContentViewCore();
        return core != null ? core.getContainerView() : null;
    }

    /** The front page, or null. */
    public ContentViewCore getContentViewCore() {
        Shell shell = mShellManager.getActiveShell();
        return shell != null ? shell.getContentViewCore() : null;
    }

    /** The engine's signature of src: here a SHA-256 hex digest. */
    public String getParserToken(String src) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    String.valueOf(src).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return Integer.toHexString(String.valueOf(src).hashCode());
        }
    }

    /** The page's zoom factor; pages are not zoomed here. */
    public float getScale() {
        return 1.0f;
    }

    public boolean isContentViewValid() {
        return getContentViewCore() != null;
    }

    /** The page in front changed (null: none): listeners are told, waiting scripts delivered. */
    public void onActiveCoreChanged(ContentViewCore core) {
        for (ContentChangeListener listener : mContentChangeListeners) {
            listener.onContentViewChange(core);
        }
        if (core == null) return;
        List<String> pending;
        synchronized (mPendingEnsuredScripts) {
            pending = new ArrayList<String>(mPendingEnsuredScripts);
            mPendingEnsuredScripts.clear();
        }
        for (String script : pending) {
            core.evaluateJavaScript(script, null);
        }
    }

    private static Method findMethod(JsObject jsObject, String methodName, int arity) {
        for (Method method : jsObject.object.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterTypes().length == arity
                    && (!jsObject.annotatedOnly || method.isAnnotationPresent(JavascriptInterface.class))) {
                return method;
            }
        }
        throw new IllegalArgumentException("a page cannot call " + methodName + " with " + arity
                + " arguments on " + jsObject.object.getClass().getName());
    }

    /** JavaScript values to Java: numbers are truncated to integer types, undefined is 0 or false. */
    private static Object[] convertArgs(Class<?>[] types, String[] args) {
        Object[] params = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Class<?> type = types[i];
            String arg = args[i];
            if (!type.isPrimitive() && !Number.class.isAssignableFrom(type) && type != Boolean.class
                    && type != Character.class) {
                params[i] = arg;
            } else if (type == boolean.class || type == Boolean.class) {
                params[i] = Boolean.parseBoolean(arg);
            } else if (type == char.class || type == Character.class) {
                params[i] = arg != null && arg.length() > 0 ? arg.charAt(0) : '\0';
            } else {
                double number = arg == null ? 0 : Double.parseDouble(arg);
                if (type == int.class || type == Integer.class) params[i] = (int) number;
                else if (type == long.class || type == Long.class) params[i] = (long) number;
                else if (type == short.class || type == Short.class) params[i] = (short) number;
                else if (type == byte.class || type == Byte.class) params[i] = (byte) number;
                else if (type == float.class || type == Float.class) params[i] = (float) number;
                else params[i] = number;
            }
        }
        return params;
    }

    private static Object invoke(Method method, Object target, Object[] params) {
        try {
            method.setAccessible(true);
            return method.invoke(target, params);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        }
    }
}
