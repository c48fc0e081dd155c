/*
 * Routes integer-coded queries, commands and messages to subclass handlers, and converts between
 * Java arrays and JSONArray. postQuery, postCommand and postMessage each check the code against
 * its overall band and then call the matching abstract on* hook. They print and swallow any
 * JSONException from the hook, and throw RuntimeException for a code outside the band. A hook can
 * return unprocessed(...) to log the call and report -1.
 */
package cn.seldanix.dyload_common.control_manager;

import android.util.Log;

import java.lang.reflect.Array;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract public class ControlManagerProcessor {
	static private final String TAG = "ControlManagerProcessor";
	
	/**
	 * Per-component bands, such as booter commands 4500–4999, each lie inside one of the overall
	 * bands below; this class checks only the overall bands.
	 */
	final static public int BOOTER_CMDCODE_Begin = 4500;
	final static public int BOOTER_CMDCODE_End = 4999;
	final static public int BOOTER_QUERYCODE_Begin = 1500;
	final static public int BOOTER_QUERYCODE_End = 1999;
	final static public int BOOTER_MSGCODE_Begin = 7500;
	final static public int BOOTER_MSGCODE_End = 7999;
	
	final static public int LAUNCHER_CMDCODE_Begin = 4000;
	final static public int LAUNCHER_CMDCODE_End = 4499;
	final static public int LAUNCHER_QUERYCODE_Begin = 1000;
	final static public int LAUNCHER_QUERYCODE_End = 1499;
	final static public int LAUNCHER_MSGCODE_Begin = 7000;
	final static public int LAUNCHER_MSGCODE_End = 7499;
	
	final static public int QCASTCORE_CMDCODE_Begin = 5000;
	final static public int QCASTCORE_CMDCODE_End = 5499;
	final static public int QCASTCORE_QUERYCODE_Begin = 2000;
	final static public int QCASTCORE_QUERYCODE_End = 2499;
	final static public int QCASTCORE_MSGCODE_Begin = 8000;
	final static public int QCASTCORE_MSGCODE_End = 8499;

	/**
	 * Bounds are inclusive at both ends, so 3999 passes as a query code while 4000 is only valid
	 * as a command code.
	 */
	final static public int COMMAND_CODE_Begin = 4000;
	final static public int COMMAND_CODE_End = 6999;
	final static public int QUERY_CODE_Begin = 1000;
	final static public int QUERY_CODE_End = 3999;
	final static public int MESSAGE_CODE_Begin = 7000;
	final static public int MESSAGE_CODE_End = 9999;

	/**
	 * Returns whatever onQuery returns, or -1 if it threw JSONException; a null result is rejected
	 * before the hook runs.
	 */
	public int postQuery(int querycode, JSONObject result) {
		if ((QUERY_CODE_Begin <= querycode) && (QUERY_CODE_End >= querycode)) {
			if (result != null) {

				int ret = -1;
				try {
					ret = onQuery(querycode, result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return ret;
			} else {
				throw new RuntimeException("Invailed Arguments [result]");
			}
		} else {
			throw new RuntimeException("Bad Query Code " + querycode);
		}
	}
	
	/**
	 * Unlike postQuery, a null command is passed on to onCommand unchecked.
	 */
	public int postCommand(int cmdcode, JSONObject command) {
		if ((COMMAND_CODE_Begin <= cmdcode) && (COMMAND_CODE_End >= cmdcode)) {
			int ret = -1;
			try {
				ret = onCommand(cmdcode, command);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return ret;
		} else {
			throw new RuntimeException("Bad Command Code " + cmdcode);
		}
	}

	
	public void postMessage(int msgcode, JSONObject message) {
		if ((MESSAGE_CODE_Begin <= msgcode) && (MESSAGE_CODE_End >= msgcode)) {
			try {
				onMessage(msgcode, message);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			throw new RuntimeException("Bad Message Code " + msgcode);
		}
	}

	/**
	 * details must be non-null because its toString() goes into the log line.
	 */
	protected int unprocessed(String funcname, int code, JSONObject details) {
		Log.e(TAG, "Unprocessed " + funcname + "(" + code + ", " + details.toString() + ")");
		return -1;
	}

	protected abstract int onQuery(int querycode, JSONObject result) throws JSONException;
	protected abstract int onCommand(int cmdcode, JSONObject command) throws JSONException;
	protected abstract void onMessage(int msgcode, JSONObject message) throws JSONException;

	/**
	 * The array's runtime component type is the class of element 0, so a JSONArray of strings
	 * yields a String[]. An empty JSONArray makes get(0) throw JSONException, and a null input
	 * returns null.
	 */
	static public <T> T[] convJSONArrayToArray(JSONArray json_array) throws JSONException {
		Object[] array;
		if (json_array == null) {
			array = null;
		} else {
			final Class<?> array_class = json_array.get(0).getClass();
			array = (Object[]) Array.newInstance(array_class, json_array.length());
			for (int idx = 0; idx < json_array.length(); ++idx) {
				array[idx] = json_array.get(idx);
			}
		}
		
		return (T[])array;
	}
	
	/**
	 * Each element is put at its own index, so the result keeps the input's length and order; a
	 * null array gives null.
	 */
	static public <T> JSONArray convArrayToJSONArray(T[] array) throws JSONException {
		JSONArray json_array;
		if (array == null) {
			json_array = null;
		} else {
			json_array = new JSONArray();
			for (int idx = 0; idx < array.length; ++idx) {
				json_array.put(idx, array[idx]);
			}
		}
		return json_array;
	}	
}
