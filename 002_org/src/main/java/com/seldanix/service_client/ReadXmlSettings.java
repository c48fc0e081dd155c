/*
 * Reads settings from the app's manifest meta-data.
 */
package com.seldanix.service_client;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import cn.seldanix.process_utils.SeldaNixPackageInfo;

public class ReadXmlSettings
{
	private static final String TAG = "ReadXmlSettings";
	
	/**
	 * Returns null when the package lookup fails; the returned bundle may itself be null when the
	 * manifest declares no meta-data.
	 */
	private static Bundle getMetaData(Context context)
	{
		ApplicationInfo ai = null;
		try 
		{
			ai = context.getPackageManager().getApplicationInfo(
			        context.getPackageName(), PackageManager.GET_META_DATA);
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			Log.e(TAG, "onCreate(): NameNotFoundException");
			return null;
		}
		
		return ai.metaData;
	}
	
	/**
	 * Returns the SeldaNixContentId meta-data value, or null when the value is missing or empty or
	 * the package lookup fails.
	 */
	public static String getContentId(Context context)
	{
		String ret_val = null;
		try 
		{
			String content_id = SeldaNixPackageInfo.getSelfApplicationMetaData(context, "SeldaNixContentId", "");
			
			if (!content_id.isEmpty()) 
			{
				ret_val = content_id;
			}
		}
		catch (PackageManager.NameNotFoundException e) 
		{
			Log.e(TAG, "ReadXmlSettings::getContentId(): NameNotFoundException");
		}
		
		return ret_val;
	}
}
