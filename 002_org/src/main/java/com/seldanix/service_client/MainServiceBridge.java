/*
 * Forwards remote file operations to an ICastLinkerServiceProxy. The token that openRemoteFile
 * returns is passed to the later transfer, read and close calls, and any RemoteException from the
 * service propagates to the caller.
 */
package com.seldanix.service_client;

import android.os.RemoteException;
import android.util.Log;

public class MainServiceBridge
{
	public static String TAG = "MainServiceBridge";
	
	private ICastLinkerServiceProxy mMainService = null;
	
	public MainServiceBridge(ICastLinkerServiceProxy main_service)
	{
		mMainService = main_service;
	}
	
	public String openRemoteFile(String path_name) throws RemoteException
	{
		return mMainService.openRemoteFile(path_name);
	}
	
	public void transFileData(String file_map_token, byte[] data, int byte_offset, int size) throws RemoteException
	{
		mMainService.transFileData(file_map_token, data, byte_offset, size);
	}
	
	public int readFileData(String file_map_token, byte[] data_output, int byte_offset, int data_max_size) throws RemoteException
	{
		return mMainService.readFileData(file_map_token, data_output, byte_offset, data_max_size);
	}

	public void closeRemoteFile(String file_map_token) throws RemoteException
	{
		mMainService.closeRemoteFile(file_map_token);
	}
	
	/**
	 * Only logs its argument and returns a fixed 998, without calling the service.
	 */
	public int testInvoke(String test_str)
	{
		Log.i(TAG, "testInvoke(): test_str=" + test_str);
		
		return 998;
	}
}
