// Runs action() as soon as condition() holds, checking every interval_ms; after timeout_ms it stops
// waiting and runs action() anyway. The first check is made at once.
function ConditionTimer(condition, action, interval_ms, timeout_ms) {
    var waited = 0;
    (function check() {
        var met = false;
        try {
            met = condition();
        } catch (e) {
            logd('ConditionTimer: ' + e);
        }
        if (met || waited >= timeout_ms) {
            action();
        } else {
            waited += interval_ms;
            setTimeout(check, interval_ms);
        }
    })();
}
