/*
 * Reads Android package metadata in two ways. It picks a preferred "hall" app among installed
 * packages by its content-id meta-data. It also reads typed meta-data values for this app or a
 * given activity. When the direct PackageManager lookup lacks the key, the meta-data readers fall
 * back to a PackageInfo supplied by a replaceable SelfPackageInfo provider. getMetaData then picks
 * the Bundle getter from the runtime class of the default value.
 */
package cn.seldanix.process_utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

public class SeldaNixPackageInfo {

	private static final String TAG = "SeldaNixPackageInfo";

	/**
	 * Picks the installed app whose SeldaNixContentId starts with "SeldaNix" and contains "Hall" later
	 * on. Exact ids rank by list position, SeldaNixHall before SeldaNixGameHall, and any other match
	 * ranks after both. Ties keep the first found. Returns null if none match.
	 */
	public static ApplicationInfo getValidSeldaNixHall(Context ctx) {
		List<ApplicationInfo> ai_list = ctx.getPackageManager().getInstalledApplications( PackageManager.GET_META_DATA );
		ApplicationInfo candidate_package = null;
		// -1 is never compared, because the first match is taken through the null check on
		// candidate_package.
		int candidate_level = -1;
		String candidate_id_list[] = { "SeldaNixHall", "SeldaNixGameHall" };

		for (int i = 0; i < ai_list.size(); i++) {
			Bundle ai_bundle = ai_list.get(i).metaData;
			String packageName = ai_list.get(i).packageName;
			if ((ai_bundle != null) && (ai_bundle.getString("SeldaNixContentId") != null)) {
				String content_id = ai_bundle.getString("SeldaNixContentId");
				if (content_id.indexOf("SeldaNix") == 0 && content_id.indexOf("Hall") > 0 ) {
					Log.i( TAG,"getValidSeldaNixHall(): found SeldaNix..Hall pacakge=" + ai_list.get(i).packageName );
					// Ids not in the list get level 2; for example "SeldaNixGameHall" is level 1
					// and "SeldaNixKidsHall" is level 2.
					int level = candidate_id_list.length;
					for (int j = 0; j < candidate_id_list.length; j++) {
						if ( content_id.equals(candidate_id_list[j]) ) { 
							level = j; break;
						}
					}

					if( candidate_package == null || level < candidate_level) {
						candidate_package = ai_list.get(i);
						candidate_level = level;
					}
				}
			}
		}

		if( candidate_package != null ) 
			Log.i( TAG,"getValidSeldaNixHall(): found best SeldaNix..Hall pacakge=" + candidate_package.packageName );

		return candidate_package;
	}

	/**
	 * The provider set here serves every later getSelfPackageInfo call, including the fallbacks in
	 * both meta-data readers.
	 */
	public interface SelfPackageInfo {
		PackageInfo getPackageInfo(Context context)
				throws NameNotFoundException;
	}

	/**
	 * The default provider requests GET_ACTIVITIES so that the activities array is filled for the
	 * fallback loop in getSelfActivityMetaData.
	 */
	private static SelfPackageInfo mPackageInfo = new SelfPackageInfo() {
		@Override
		public PackageInfo getPackageInfo(Context context)
				throws NameNotFoundException {
			PackageManager pm = context.getPackageManager();
			return pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
		}
	};

	public static void setSelfPackageInfo(SelfPackageInfo pkginfo) {
		mPackageInfo = pkginfo;
	}

	public static PackageInfo getSelfPackageInfo(Context context)
			throws NameNotFoundException {
		return mPackageInfo.getPackageInfo(context);
	}

	static public <T> T getSelfApplicationMetaData(Context context, String key,
			T defval) throws NameNotFoundException {
		ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
				context.getPackageName(), PackageManager.GET_META_DATA);
		Bundle bundle = ai.metaData;
		Object object = bundle.get(key);
		// When the key is absent from the application meta-data, the value is taken from the
		// provider's PackageInfo instead, which may differ if a custom provider is set.
		if (object == null)
			bundle = getSelfPackageInfo(context).applicationInfo.metaData;

		return getMetaData(bundle, key, defval);
	}

	static public <T> T getSelfActivityMetaData(Activity activity, String key,
			T defval) throws NameNotFoundException {
		Bundle bundle = null;
		Object object = null;

		// Any failure here, including null meta-data, is swallowed and leaves object null, so the
		// provider fallback runs.
		try {
			ActivityInfo ai = activity
					.getPackageManager()
					.getActivityInfo(activity.getComponentName(),
							PackageManager.GET_META_DATA);
			bundle = ai.metaData;
			object = bundle.get(key);
		} catch (Exception ex1) {
		}

		if (object == null) {
			for (ActivityInfo ainfo : getSelfPackageInfo(activity).activities) {
				// Matches on the activity's runtime class name, so the entry must be declared
				// under that exact class.
				if (activity.getPackageName().equals(ainfo.packageName)
						&& activity.getClass().getName().equals(ainfo.name)) {
					bundle = ainfo.metaData;
					break;
				}
			}
		}
		return getMetaData(bundle, key, defval);
	}

	@SuppressWarnings("unchecked")
	static private <T> T getMetaData(Bundle bundle, String key, T defval) {
		// defval must be non-null and an Integer, String or Boolean; any other type makes the
		// method return null.
		Class<?> type = defval.getClass();
		Object o = null;

		if (type == Integer.class)
			o = bundle.getInt(key, (Integer) defval);
		else if (type == String.class)
			o = bundle.getString(key, (String) defval);
		else if (type == Boolean.class)
			o = bundle.getBoolean(key, (Boolean) defval);

		return (T) o;
	}
}
