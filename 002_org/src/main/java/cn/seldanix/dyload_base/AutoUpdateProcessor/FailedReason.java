/*
 * Keeps the most recent failure code and description for each updater in one shared static JSON
 * object, which callers read back to report why an update stopped. A new call replaces the
 * previous entry for the same updater key, so DiffUpdater and ApkUpdater each hold only their
 * latest failure.
 */
package cn.seldanix.dyload_base.AutoUpdateProcessor;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FailedReason {
	/**
	 * All codes are negative, so callers treat 0 as success.
	 */
	public final static int FAILED_REASON_md5_failed = -1;	//file md5 not correct.
	public final static int FAILED_REASON_net_issue = -2;
	public final static int FAILED_REASON_file_issue = -3;
	public final static int FAILED_REASON_json_issue = -4;
	public final static int FAILED_REASON_invalid_argus = -5;
	public final static int FAILED_REASON_parsexml_failed = -6;
	public final static int FAILED_REASON_xmlformat_failed = -7;
	public final static int FAILED_REASON_vermatch_failed = -8;
	public final static int FAILED_REASON_getpatchppp_failed = -9;
	public final static int FAILED_REASON_io_issue = -10;
	public final static int FAILED_REASON_permission = -11;
	public final static int FAILED_REASON_exception = -12;
	public final static int FAILED_REASON_geturl_issue = -13;
	public final static int FAILED_REASON_serviceconn_issue = -14;
	public final static int FAILED_REASON_dopatch_issue = -15;
	public final static int FAILED_REASON_ctrlmgr = -16;
	public final static int FAILED_REASON_discovery = -17;
	
	private static JSONObject mFailedReasonMap = null;
	
	public static void setApkFailedReason( int failed_reason, String failed_desc ){
		setFailedReason( "ApkUpdater", failed_reason, failed_desc );
	}
	
	public static void setDiffFailedReason( int failed_reason, String failed_desc ){
		setFailedReason( "DiffUpdater", failed_reason, failed_desc );
	}
	
	/**
	 * The map is created on first use; a JSONException from put is only printed, and the key keeps
	 * its earlier entry.
	 */
	public static void setFailedReason( String updater, int failed_reason, String failed_desc ){
		if ( mFailedReasonMap == null ){
			mFailedReasonMap = new JSONObject();
		}
		
		JSONObject node = new JSONObject();
		try {
			node.put("FailedReason", failed_reason );
			node.put("FailedDescription", failed_desc );
			
			mFailedReasonMap.put( updater, node );
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Returns the shared object itself once anything is recorded, so the caller sees later
	 * updates; before that, a fresh empty object.
	 */
	public static JSONObject getUpdateFailedDetails(){
		return ( mFailedReasonMap == null )?new JSONObject():mFailedReasonMap;
	}
}
