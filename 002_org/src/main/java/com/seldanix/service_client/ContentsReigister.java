/*
 * Collects content entries, each a start intent plus a JSON description keyed by content id, and
 * hands them all to a service in one start-service intent. Entries are added with addContent,
 * either from three plain fields or from a prepared ContentDescription. commitAndRegisterToServer
 * then packs them into two index-aligned lists for Binder transport. The target package is the one
 * SeldaNixPackageInfo.getValidSeldaNixHall returns, or this app's own package when it returns
 * null.
 */
package com.seldanix.service_client;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import cn.seldanix.process_utils.SeldaNixPackageInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentsReigister {
    public static final String TAG = "ContentsReigister";
    private Context mContext;
    /**
     * Adding a second entry with the same content id replaces the first.
     */
    private Map<String, contentPackage> mContentsMap = new HashMap<String, contentPackage>();  // cid <-> package

	public ContentsReigister(Context ctx){
		mContext = ctx;
	}

	/**
	 * No argument is checked here, and a null content_id becomes the map's null key.
	 */
	public void addContent(Intent start_intent, String package_name, String content_display_name, String content_id) {
		Log.i(TAG,"addContent(): content_id=" + content_id);		
		// Generate new content package to add
		ContentDescription desc = new ContentDescription(package_name, content_display_name, content_id);
		contentPackage cotent_package = new contentPackage(start_intent, content_display_name, content_id, desc.getString());
		mContentsMap.put(content_id, cotent_package);
	}
	public void addContent(Intent start_intent, ContentDescription desc) {
		// Check input arguments
		if (start_intent == null) {
			Log.e(TAG, "addContent(): start_intent is null");
			return;
		}
		if (desc == null || desc.toString() == null) {
			Log.e(TAG, "addContent(): desc error");
			return;
		}
		String content_display_name;
		String content_id;
		Log.i(TAG,"addContent(): description_json_str =" + desc.toString());		
		// Retrieve display name and content id
		try {
			// The display name and id are read back from the description JSON, so a description
			// that lacks either key is dropped with only a log entry.
			content_display_name = desc.description_.getString("display_name");
			content_id = desc.description_.getString("content_id");
		} catch (JSONException e) {
			Log.e(TAG,"addContent: JSON error");
			return;
		}
		// Generate new content package to add
		contentPackage cotent_package = new contentPackage(start_intent, content_display_name, 
			content_id, desc.getString());
		mContentsMap.put(content_id, cotent_package);
	}
	
	public void commitAndRegisterToServer() {
		Intent intent_to_service = new Intent();
		ArrayList<String> 		desc_list = new ArrayList<String>();
		ArrayList<Intent> 		start_intent_list = new ArrayList<Intent>();;
		// Check content list
		if (mContentsMap.size() == 0) {
			Log.e(TAG, "commitAndRegisterToServer(): no content in the list");
			return;
		}
		// Dump own content map to ArrayList<JSONString>/ArrayList<intent> for Binder transport
		Object[] contents_list = mContentsMap.values().toArray();
		for (int i = 0; i < contents_list.length; i++) {
			contentPackage content_package = (contentPackage)contents_list[i];
			desc_list.add(content_package.mDescriptionJsonString);
			start_intent_list.add(content_package.mStartIntent);
		}
		// Putext the information to intent service parameter
		intent_to_service.setAction("seldanix.service.Link_service");
		intent_to_service.putExtra("MessageType" /*MessageType*/, "ContentsReigster" /*MSG_Contents_Register*/);
		intent_to_service.putStringArrayListExtra("Description" /*CONTENTS_REGISTER_PARAM_DESCRIPTION*/, desc_list);
		intent_to_service.putParcelableArrayListExtra("StartIntent" /*CONTENTS_REGISTER_PARAM_START_INTENT*/, start_intent_list);		
		// Starting intent service
		ApplicationInfo best_service_container = SeldaNixPackageInfo.getValidSeldaNixHall(mContext);
		if( best_service_container != null ){
			intent_to_service.setPackage(best_service_container.packageName);
		}
		else {
			intent_to_service.setPackage(mContext.getPackageName());
		}
		mContext.startService(intent_to_service);		
	}
	
	
	public static class ContentDescription {
		public JSONObject description_ = null;  // json(key, value)
		String base_desc_json_str_ = null;
		
		// Constructor by default
		public ContentDescription(String package_name, String content_display_name, String content_id) {
			// If a put throws, description_ keeps the keys put so far and base_desc_json_str_
			// stays null.
			try {
			    // If json format error, print log and return
			    description_ = new JSONObject();
			    // Put basic normal JSON format		
				description_.put("package_name", package_name);
				description_.put("display_name", content_display_name);
				description_.put("content_id", content_id);
				
				base_desc_json_str_ = description_.toString(); // save for future
			}catch (JSONException e) {
				Log.e(TAG, "ContentDescription:contentDescription(): JSON error");
				return;
			}
		}
		
		// Put name/description into json structure accordingly
		public void putDescription(String name, String description) {
			// Extra keys must be put before the description is passed to addContent, because the
			// package stores the serialized string as it is at that moment.
			try {
		        // put down name/description to JSON structure
				description_.put(name, description);
			}catch( JSONException ex ){
				Log.e(TAG, "ContentDescription:putDescription(): JSON error");		
			}      
		}
		
		/**
		 * Serializes the current contents, including any keys added after construction.
		 */
		public String getString() {
			return description_.toString();
		}
	}
	
	
	public static class contentPackage {
		public Intent mStartIntent;
		public String mContentId;
		public String mContentDisplayName;
		public String mDescriptionJsonString;             // Normal JSON format
		
		public contentPackage(Intent start_intent, String content_display_name, String content_id, String desc_json_str) {
			mStartIntent = start_intent;
			mContentDisplayName = content_display_name;
			mContentId = content_id;
			mDescriptionJsonString = desc_json_str;
			if( desc_json_str != null )
			    Log.d(TAG, "contentPackage(): new instance, content_id=" + content_id + " desc=" + desc_json_str.toString());
			else
				Log.d(TAG, "contentPackage(): new instance, content_id=" + content_id);
		}

		/**
		 * Parses the stored JSON again on every call and returns null when parsing fails or the
		 * key is absent.
		 */
		public String getStringValue(String name) {			
			String value = null;
			try {
				JSONObject desc_json = new JSONObject(mDescriptionJsonString);
				value = desc_json.getString(name);
			}catch( JSONException e ){
				Log.e(TAG, "getStringValue(): JSON error");
			}
			return value;						
		}		
	}

}
