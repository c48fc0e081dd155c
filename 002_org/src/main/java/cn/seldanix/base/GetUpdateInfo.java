/*
 * Fetches text from a server path through HttpCommunication and returns it unchanged; both methods
 * do the same thing, and any exception goes to the caller.
 */
package cn.seldanix.base;

import cn.seldanix.process_utils.HttpCommunication;

public class GetUpdateInfo {
	static final String TAG="GetUpdateInfo";
	public static String getUpdataVerJSON(final String ServerPath) throws Exception{
		String updata_ver_json;
		updata_ver_json = HttpCommunication.getFileStringFromServer(ServerPath);
		return updata_ver_json;
	}
	public static String getVersionDetail(final String ServerPath) throws Exception{
		String versionDetail;
		versionDetail = HttpCommunication.getFileStringFromServer(ServerPath);
		return versionDetail;
	}
}
