// WebPageCast: the web page shown in iframe_page_cast_, and what the app and the phone ask of it.
var WebPageCast = {
    current_url: '',

    frame: function () {
        return document.getElementById('iframe_page_cast_');
    },

    // The page's window when the page can be reached from here (same origin), else null.
    pageWindow: function () {
        try {
            var w = this.frame().contentWindow;
            return w.document ? w : null;
        } catch (e) {
            return null;
        }
    },

    getUrl: function () {
        var w = this.pageWindow();
        return w && w.location.href != 'about:blank' ? w.location.href : this.current_url;
    },

    load: function (url) {
        this.current_url = url;
        this.frame().src = url;
    },

    // Passes a call on to the page: its own function of that name if it has one (waiting for it while
    // the page still loads), else a message {func, args} posted to it.
    callInPage: function (name, args) {
        var self = this;
        ConditionTimer(function () {
            var w = self.pageWindow();
            return !w || typeof w[name] == 'function' || w.document.readyState == 'complete';
        }, function () {
            var w = self.pageWindow();
            if (w && typeof w[name] == 'function') {
                w[name].apply(w, args);
            } else {
                self.frame().contentWindow.postMessage({ func: name, args: args }, '*');
            }
        }, 100, 5000);
    },

    focus: function () {
        var frame = this.frame();
        frame.focus();
        try {
            frame.contentWindow.focus();
        } catch (e) {
        }
    },

    // Phone's REFRESH_PAGE.
    refreshPage_java: function () {
        var w = this.pageWindow();
        if (w) {
            w.location.reload();
        } else {
            this.frame().src = this.getUrl();
        }
    },

    // Phone's LOAD_URL for an .apk link: opened in the page frame, so the engine downloads it.
    loadUrl_java: function (url) {
        this.load(url);
    },

    // Phone's COLLECT.
    collectCurrentWebSite_java: function () {
        var w = this.pageWindow();
        var url = this.getUrl();
        insertIntoWebCollection(w && w.document.title ? w.document.title : url, url);
    },

    // Phone's SHOW_MENU: the app's menu opens on a MENU key release (KEYCODE_MENU 82, ACTION_UP 1).
    showMenu_java: function () {
        callJava('jContentShellJBridge', 'passthroughCatchedKeyCode', [82, 1]);
    }
};
