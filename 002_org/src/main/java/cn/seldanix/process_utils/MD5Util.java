package cn.seldanix.process_utils;

/**
 * MathProxy's MD5 check, where a null path (nothing stored yet) gives false.
 */
public class MD5Util extends MathProxy {
	public static boolean checkMd5sum(String file_full_path, String md5_code) {
		if (file_full_path == null)
			return false;
		return MathProxy.checkMd5sum(file_full_path, md5_code);
	}
}
