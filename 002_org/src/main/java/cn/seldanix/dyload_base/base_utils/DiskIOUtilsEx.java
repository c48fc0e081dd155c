/*
 * Adds string-path forms of two file checks on top of DiskIOUtils.
 */
package cn.seldanix.dyload_base.base_utils;

import android.util.Log;

import cn.seldanix.dyload_common.base_utils.DiskIOUtils;

import java.io.File;

/**
 * Extra disk file helpers on top of DiskIOUtils
 * 
 */
public class DiskIOUtilsEx extends DiskIOUtils {
	public final static String TAG = "DiskIOUtilsEx";
	
	public static boolean isSymlink(String filepath) {
		return DiskIOUtils.isSymlink(new File(filepath));
	}

	/**
	 * Returns false for a null path rather than throwing; otherwise File.canRead decides, and it
	 * is also false for a missing file.
	 */
	public static boolean isFileReadable(String filepath) {
		boolean flag = false;
		File filename;
		if (filepath == null) {
			Log.i(TAG, "isFileReadable(): parameter is null");
			flag = false;
		} else {
			filename = new File(filepath);
			 flag = filename.canRead();   
		}
		return flag;
	}
}
