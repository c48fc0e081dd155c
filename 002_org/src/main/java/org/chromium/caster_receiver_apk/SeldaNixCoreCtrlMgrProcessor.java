/*
 * Control-manager processor that handles no query, command or message codes itself. Each handler
 * logs its code and JSON object, hands them to the base class's unprocessed() with a label naming
 * the handler, and logs the same object again afterwards. For queries and commands it returns
 * whatever code unprocessed() gives, while onMessage discards it.
 */
package org.chromium.caster_receiver_apk;

import android.util.Log;

import cn.seldanix.dyload_common.control_manager.ControlManagerProcessor;

import org.json.JSONException;
import org.json.JSONObject;

public class SeldaNixCoreCtrlMgrProcessor extends ControlManagerProcessor {
    private static final String TAG = "SeldaNixCoreCtrlMgrProcessor";

    @Override
    public int onQuery(int querycode, JSONObject result) throws JSONException {
        // The null check lets a missing JSON object be logged as "null" instead of failing on
        // toString().
        Log.d(TAG, "SeldaNixCoreCtrlMgrProcessor.onQuery(" + querycode + ", "
                + (result != null ? result.toString() : "null") + ")");
        int code = unprocessed("SeldaNixCoreCtrlMgrProcessor.onQuery", querycode, result);
        Log.d(TAG, "SeldaNixCoreCtrlMgrProcessor.onQuery() result:"
                + (result != null ? result.toString() : "null"));
        return code;
    }

    @Override
    public int onCommand(int cmdcode, JSONObject command) throws JSONException {
        Log.d(TAG, "SeldaNixCoreCtrlMgrProcessor.onCommand(" + cmdcode  + ", "
                + (command != null ? command.toString() : "null") + ")");
        int code = unprocessed("SeldaNixCoreCtrlMgrProcessor.onCommand", cmdcode, command);
        Log.d(TAG, "SeldaNixCoreCtrlMgrProcessor.onQuery() result:"
                + (command != null ? command.toString() : "null"));
        return code;
    }

    @Override
    public void onMessage(int msgcode, JSONObject message) throws JSONException {
        Log.d(TAG, "SeldaNixCoreCtrlMgrProcessor.onMessage(" + msgcode  + ", "
                + (message != null ? message.toString() : "null") + ")");
        unprocessed("SeldaNixCoreCtrlMgrProcessor.onMessage", msgcode, message);
        Log.d(TAG, "SeldaNixCoreCtrlMgrProcessor.onQuery() result:"
                + (message != null ? message.toString() : "null"));
    }

}
