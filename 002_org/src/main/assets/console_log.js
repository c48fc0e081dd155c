// Log lines of the tab root page scripts, marked with the tab name so the tabs can be told apart.
function logd(msg) {
    if (window.console && console.log) {
        console.log('[my_app ' + (window.MyApp ? MyApp.tab_name : '') + '] ' + msg);
    }
}
