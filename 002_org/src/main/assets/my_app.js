// Tab root page script: reads tab_name and target_url from the page's query, shows target_url in
// iframe_page_cast_ and reports the tab to jSystemJsDelegate.
var MyApp = (function () {
    // target_url comes last and unencoded, so it is all the rest of the address (with its own query
    // and fragment).
    var query = location.search + location.hash;
    var tab_match = /[?&]tab_name=([^&]*)/.exec(query);
    var url_at = query.indexOf('target_url=');
    var target_url = url_at >= 0 ? query.substring(url_at + 'target_url='.length) : '';
    // An address typed or sent without a scheme (www.example.com/...) is a web address.
    if (target_url && !/^[a-z][a-z0-9+.-]*:/i.test(target_url) && !/^[.\/]/.test(target_url)) {
        target_url = 'http://' + target_url;
    }
    return { tab_name: tab_match ? tab_match[1] : '', target_url: target_url };
})();

// Calls method of the Java object the app registered as obj_name, if it is there.
function callJava(obj_name, method, args) {
    var obj = window[obj_name];
    if (!obj || !obj[method]) {
        logd('callJava(): no ' + obj_name + '.' + method);
        return undefined;
    }
    return obj[method].apply(obj, args);
}

// What the app asks of the tab root page (BrowserHelper, RemoteGuestureReceiver).
var AppContextReciever = {
    onIframeUrlChange: function (notify_text, url) {
        if (notify_text == 'ifr_page_cast') {
            WebPageCast.current_url = url;
        }
        callJava('jRemoteGuestureReceiver', 'reportUrlChange', [notify_text, url]);
    },

    // The phone's pointer went "on" or "off".
    onMouseStatusChange: function (status) {
        WebPageCast.callInPage('onMouseStatusChange', [status]);
    },

    // The phone starts scrolling (1 down, -1 up): the shown frame takes the scroll.
    scrollActiveFrame: function (direction) {
        if (document.getElementById('iframe_livetv_').style.display == 'block') {
            iframe_livetv_.focus();
        } else {
            WebPageCast.focus();
        }
    },

    getWebPageCast: function () {
        return WebPageCast;
    }
};

// Net speed in kB/s, every refresh (SystemJsDelegate); the page may show it.
function reportNetSpeed(kbps) {
    WebPageCast.callInPage('reportNetSpeed', [kbps]);
}

function focusOnPageCastIframe() {
    WebPageCast.focus();
}

// Live TV takes the screen; the app hid iframe_page_cast_ and focuses iframe_livetv_.
function enterLivetv() {
    iframe_livetv_.style.display = 'block';
}

// Answer of the app's selection dialog (0 positive, 1 negative), for the page that asked.
var js_dialog_ = {
    onDialogCallback: function (index) {
        WebPageCast.callInPage('onDialogCallback', [index]);
    }
};

document.addEventListener('DOMContentLoaded', function () {
    // Every page load in the frame is reported, so the app's covers close on it.
    WebPageCast.frame().addEventListener('load', function () {
        var url = WebPageCast.getUrl();
        if (url && url != 'about:blank') {
            callJava('jSystemJsDelegate', 'mainFrameDOMContentLoaded', [MyApp.tab_name, url]);
        }
    });
    WebPageCast.load(MyApp.target_url);
    logd('loaded, target_url=' + MyApp.target_url);
    callJava('jSystemJsDelegate', 'onSystemJsLoaded', [MyApp.tab_name]);
});
