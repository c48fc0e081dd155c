/*
 * Copies a dex bundled in the app assets into the app's private dex folder, loads it with a
 * DexClassLoader, and reports its version and checksum as JSON. The constructor runs the copy and
 * then the load. The copy is skipped when both the dex and a timestamp marker already exist; the
 * marker's name carries the app's version code and last update time, so an app update forces a
 * fresh copy. getLibInfoJson reads static fields of a class in the loaded dex unless
 * overrideLibInfo has supplied a replacement string. Public methods synchronize on mOpLock.
 */
package com.seldanix.service_client;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import cn.seldanix.process_utils.DiskIOUtils;
import cn.seldanix.process_utils.MathProxy;
import cn.seldanix.process_utils.SeldaNixPackageInfo;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalDexLibInfo 
{
	private static final String TAG = "LocalDexLibInfo";
	
	/**
	 * Copy buffer size, 65536 bytes.
	 */
	private static final int DATA_BLOCK = 64 * 1024;
	
	public static final int TYPE_SERVER = 1;
	public static final int TYPE_CLIENT = 2;
	
	private Class<?> mServiceSdkGlobalClass = null;
	/**
	 * When set, getLibInfoJson returns it verbatim in place of the computed JSON; setting null
	 * restores the computed form.
	 */
	private String mOverridedLibInfo = null;
	
	private final Object mOpLock = new Object();
	
	private Context mContext;
	private String mLocalDexLibFolder;
	private String mLocalDexLibFile;
	private String mLocalDexLibFullPath;
	
	public LocalDexLibInfo(Context context, int type)
	{
		synchronized (mOpLock)
		{
			mContext = context;
			
			mLocalDexLibFolder = "/data/data/" + mContext.getPackageName() + "/dex/";
			// Any type other than TYPE_SERVER picks the client file name, and both copy from the
			// same asset.
			if (type == TYPE_SERVER) {
				mLocalDexLibFile = "seldanix_sdk_core_server.dex";
			} else {
				mLocalDexLibFile = "seldanix_sdk_core_client.dex";
			}
			mLocalDexLibFullPath = mLocalDexLibFolder + mLocalDexLibFile;
			
			ensureLocalDexFile();
			loadLibrary();			
		}
		
	}
	
	public String getLibPath()
	{
		synchronized (mOpLock)
		{
			return mLocalDexLibFullPath;
		}
	}
	
	public String getLibInfoJson()
	{
		synchronized (mOpLock)
		{
			if ( null != mOverridedLibInfo )
			{
				return mOverridedLibInfo;
			}
			else
			{
				// These defaults stay when the class failed to load or a field is missing; a null
				// class makes getField throw, and the catch below absorbs it.
				String ver_code = "0";
				String ver_name = "0.0.0.0";
				
				try
				{
					ver_code = (String) mServiceSdkGlobalClass.getField("SERVICE_VERCODE").get(null);
					ver_name = (String) mServiceSdkGlobalClass.getField("SERVICE_VERNAME").get(null);
				} 
				catch(Exception e) 
				{
					StringWriter trace_strwr = new StringWriter();
					e.printStackTrace(new PrintWriter(trace_strwr, true));
					
					String trace_str = trace_strwr.toString();
					
					Log.e(TAG, "==========");
					Log.e(TAG, trace_str);
					
					Log.e(TAG, "getLibInfoJson(): Class error");
				}
				
				JSONObject info_json = new JSONObject();
				
				try
				{
					info_json.put("VersionCode", ver_code);
					info_json.put("VersionName", ver_name);
					info_json.put("LibFileMD5", MathProxy.getFileMd5(mLocalDexLibFullPath));
					info_json.put("PacakgeName", mContext.getPackageName());
					
					return info_json.toString();
				}
				catch (JSONException e)
				{
					Log.e(TAG, "getLibInfoJson(): JSON error");
					return null;
				}
			}
		}
	}
	
	public void overrideLibInfo(String info_json)
	{
		synchronized (mOpLock)
		{
			mOverridedLibInfo = info_json;
		}
	}
	
	private void ensureLocalDexFile()
	{			
		String time_stamp_file_name = getTimeStampFileName();
		
		// The copy runs when either file is absent. The marker is written only after a complete
		// copy, so a copy that throws midway is repeated on the next construction.
		if ( !DiskIOUtils.isFileExist(time_stamp_file_name) 
			|| !DiskIOUtils.isFileExist(mLocalDexLibFullPath) )
		{
			FileOutputStream fout = null;
			InputStream din = null;
			
			try
			{
				DiskIOUtils.createDir(mLocalDexLibFolder);
				File file = new File(mLocalDexLibFullPath);
				
				// Open output stream.
				fout = new FileOutputStream(file);
				
				// Open input stream.
				din = mContext.getAssets().open("seldanix_sdk_core.dex");
				
				boolean reach_end = false;
				
				// Copy dex file.
				while ( !reach_end )
				{
					byte[] data = new byte[DATA_BLOCK];
					int block_size = 0;
						
					// Fills the block fully unless the stream ends. For example, a 150 KiB asset
					// is written as blocks of 64, 64 and 22 KiB, and the final pass may write zero
					// bytes.
					while ( block_size < DATA_BLOCK )
					{
						int read_size = din.read(data, block_size, DATA_BLOCK-block_size);
						if ( -1 == read_size )// End of stream.
						{
							reach_end = true;
							break;
						}
						else
						{
							block_size += read_size;
						}
					}
					
					fout.write(data, 0, block_size);
				}
				
				// Write timestamp file.
				new File(time_stamp_file_name).createNewFile();
				
			}
			catch(IOException e)
			{
				Log.e(TAG, "ensureLocalDexFile: IO error ");
			}
			catch(Exception e)
			{
				Log.e(TAG, "ensureLocalDexFile: lang error ");
			}
			finally
			{
				if ( null != fout )
				{
					try
					{
						fout.close();
					}
					catch(IOException e)
					{
						Log.e(TAG, "ensureLocalDexFile: IO error when close output stream");
					}
				}
				
				if ( null != din )
				{
					try
					{
						din.close();
					}
					catch(IOException e)
					{
						Log.e(TAG, "ensureLocalDexFile: IO error when close input stream");
					}
				}
			}
		}
	}
	
	private void loadLibrary()
	{
		// Optimized output goes to the package data directory.
		String dex_output_path = "/data/data/" + mContext.getPackageName() +"/";
		String dex_path = mLocalDexLibFullPath;
		ClassLoader localClassLoader = mContext.getClassLoader();
				
		// Parents to the app's class loader, which also holds the classes of the dex.
		DexClassLoader loader = new DexClassLoader(dex_path, dex_output_path, null, localClassLoader);
		
		try 
		{
			mServiceSdkGlobalClass = loader.loadClass("org.chromium.content.browser.service_public.ServiceSdkGlobal");
		} 
		catch(Exception e) 
		{
			StringWriter trace_strwr = new StringWriter();
			e.printStackTrace(new PrintWriter(trace_strwr, true));
			
			String trace_str = trace_strwr.toString();
			
			Log.e(TAG, "==========");
			Log.e(TAG, trace_str);
			
			Log.e(TAG, "getLibInfoJson(): Class error");
		}
		
		// The constructor already holds mOpLock here, and getLibInfoJson locks it again, which
		// works because Java monitors are reentrant.
		Log.d(TAG, "loadLibrary lib info=" + getLibInfoJson());
	}
	
	/**
	 * Builds a name such as <dex path>-time-<versionCode>-<lastUpdateTime>. Without package info
	 * the bare prefix is used, and the marker name then no longer tracks app updates.
	 */
	private String getTimeStampFileName()
	{
		String TIMESTAMP_PREFIX = mLocalDexLibFullPath + "-time-";
		try 
		{
			PackageInfo pi = SeldaNixPackageInfo.getSelfPackageInfo(mContext);
			if (pi == null) 
			{
				return TIMESTAMP_PREFIX;
			}
			
			return TIMESTAMP_PREFIX + pi.versionCode + "-" + pi.lastUpdateTime; 
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			return TIMESTAMP_PREFIX;
		}
	}
}
