/*
 * Reads an XML release index to work out which releases lead from the installed core version to
 * the newest one. It then downloads each release's detail XML and merges the library details into
 * a per-library update map. parseRelatedInfo must run first: it sets the base URL, the current
 * release, the patch app name, the ordered patch chain and the silent and straight flags. Either
 * parseCurrDetailInfo (current release only) or parsePatchDetailInfos (the whole chain) then adds
 * a libraries array to each release object and builds mPatchDetailsMap. Every public step returns
 * 0 on success, or a negative FailedReason code after recording a description under the
 * DiffUpdater key.
 */
package cn.seldanix.dyload_base.AutoUpdateProcessor;

import android.content.Context;
import android.util.Log;

import cn.seldanix.dyload_base.base_utils.BulkDownload;
import cn.seldanix.dyload_base.base_utils.XPathUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DUReleaseInfoParser {
	private Context mContext = null;
	
	private String	mCacheDir	= null;
	/**
	 * Absolute prefix for every detail download, built from the index basepath in
	 * parseRelatedInfo.
	 */
	private String	mBaseUrl	= null;
	private boolean	mSilentUpdate = false;
	private boolean	mStraightUpdate = false;
	private String	mCurrReleaseId = null;
	/**
	 * Release entry whose version and branch match the installed core; parseCurrDetailInfo and
	 * getLatestVersion need it set.
	 */
	private JSONObject mCurrReleaseInfo = null;
	/**
	 * Releases in upgrade order, each one's preid equal to the previous one's id; null when
	 * nothing newer exists.
	 */
	private JSONArray mPatchInfoList = null;
	/**
	 * One object per library name, merged across all parsed releases by checkAndMakePatchMap.
	 */
	private JSONArray mPatchDetailsMap = null;
	private String  mPatchAppName = null;
	
	private final String TAG = "AutoUpdaterProcessor";
	
	public DUReleaseInfoParser( Context context, String cache_dir ){
		mContext = context;
		mCacheDir = cache_dir;
	}
	
	/**
	 * Fills every field except mPatchDetailsMap from the index at info_url; each failure returns
	 * before later fields are set, so on a non-zero result the getters may still hold null.
	 */
	public int parseRelatedInfo( String info_url ) throws Exception{
		int ret = 0;
		String version_no = AutoUpdateBaseInfo.getSeldaNixCoreVersion( mContext );
		
		Log.d( TAG, "get and parse " + info_url );
		Document relatedinfo_doc = XPathUtils.parseXml( info_url );
		if ( relatedinfo_doc == null ){
			Log.e( TAG, "parse " + info_url + " failed." );
			ret = FailedReason.FAILED_REASON_parsexml_failed;
			FailedReason.setDiffFailedReason(ret, "parse xml failed. url:" +
					info_url );
			return ret;
		}
		
		Log.d( TAG, "get and base path from "+ info_url );
		String expression = "/root/related/basepath";
		String basepath = XPathUtils.getNodeTextContent( relatedinfo_doc, expression );
		if ( basepath == null ){
			ret = FailedReason.FAILED_REASON_xmlformat_failed;
			FailedReason.setDiffFailedReason(ret, "get xml basepath failed. url:" +
					info_url + " content:" + XPathUtils.convXmlToStringCut512Byte( relatedinfo_doc ));
			return ret;
		}
		String subtype = AutoUpdateBaseInfo.getDiffUpdateDebugType( mContext );
		// For a debug type other than release, every occurrence of release in the path is swapped,
		// e.g. /pkg/release/ with type beta becomes /pkg/beta/.
		if ( subtype != null && !subtype.equals("release") ){
			basepath = basepath.replace( "release", subtype );
		}
		if ( basepath.startsWith("http://") || basepath.startsWith("https://")){
			mBaseUrl = basepath;
		}else{
			int index = info_url.indexOf( "/", info_url.indexOf("://") + 3);
			if ( index < 0 ){
				ret = FailedReason.FAILED_REASON_xmlformat_failed;
				FailedReason.setDiffFailedReason(ret, "basepath format failed. url:" +
						info_url + " basepath:" + basepath );
				return ret;
			}
			mBaseUrl = info_url.substring(0, index) + basepath; 
		}
		
		Log.d( TAG, "get and convert branch hierarchy from " + info_url );
		JSONArray branch_hierarchy = getBranchHierarchy( relatedinfo_doc );
		if ( branch_hierarchy != null ){
			//get current version info.
			Log.d( TAG, "check current version and release id from " + info_url );
			// Branches are tried nearest first, so a release on the device's own branch wins over
			// one on an ancestor branch.
			for ( int idx = 0; idx < branch_hierarchy.length(); idx++ ){
				expression = "/root/related/releases/release[@version='" + version_no +
						"' and @branch='"+ branch_hierarchy.getJSONObject(idx).getString("name") +"']";
				Node branch_node = XPathUtils.getNode( relatedinfo_doc, expression );
				if ( branch_node != null ) {
					mCurrReleaseInfo = convertReleaseInfo( branch_node );
					mCurrReleaseId = mCurrReleaseInfo.getString( "id" );
					break;
				}
			}
			
			if ( mCurrReleaseId == null || mCurrReleaseId.isEmpty() ){
				Log.e( TAG, "can't get old version id." );
				ret = FailedReason.FAILED_REASON_vermatch_failed;
				FailedReason.setDiffFailedReason(ret, "check current version and release id failed. url:" +
						info_url + " branch_name:" + 
						AutoUpdateBaseInfo.getSeldaNixCoreBranchName() + " version:" + version_no );
				return ret;
			}
			
			//get patch app name.
			Log.d( TAG, "get patch application from " + info_url );
			// The nearest branch that declares a patch app wins, so a child branch overrides its
			// ancestors.
			for ( int idx = 0; idx < branch_hierarchy.length(); idx++ ){
				if ( !branch_hierarchy.getJSONObject(idx).optString( "patchapp" ).isEmpty()){
					mPatchAppName = branch_hierarchy.getJSONObject(idx).getString("patchapp");
					break;
				}
			}
			if ( mPatchAppName == null || mPatchAppName.isEmpty() ){
				Log.e( TAG, "can't get patch app name." );
				ret = FailedReason.FAILED_REASON_getpatchppp_failed;
				FailedReason.setDiffFailedReason(ret, "get patch app name failed. url:" +
						info_url + " branch_name:" + 
						AutoUpdateBaseInfo.getSeldaNixCoreBranchName() +
						" branch_hierarchy:" + branch_hierarchy.toString());
				return ret;
			}
			
			//calc patch list
			Log.d( TAG, "get and convert patch list info from " + info_url );
			mPatchInfoList = getPatchInfoList( relatedinfo_doc, branch_hierarchy );
			if ( mPatchInfoList != null ){
				// Silent unless any release in the chain is marked enforcement; one straight
				// release makes the whole update straight, and nothing here resets mStraightUpdate
				// to false.
				mSilentUpdate = true;
				for ( int idx = 0; idx < mPatchInfoList.length(); idx++ ){
					if ( mPatchInfoList.getJSONObject( idx ).optBoolean("enforcement") ){
						mSilentUpdate = false;
					}
					if ( mPatchInfoList.getJSONObject(idx).optBoolean("straight")){
						mStraightUpdate = true;
					}
				}
				Log.d( TAG, "mPatchInfoList = " + mPatchInfoList.toString() );
			}
		}else{
			Log.e( TAG, "get branch hierarchy failed." );
			ret = FailedReason.FAILED_REASON_xmlformat_failed;
			FailedReason.setDiffFailedReason(ret, "getBranchHierarchy failed. url:" +
					info_url + " branch_name:" + AutoUpdateBaseInfo.getSeldaNixCoreBranchName() );
			return ret;
		}
		
		return 0;
	}
	
	/**
	 * Needs parseRelatedInfo to have returned 0, since it reads mCurrReleaseInfo and mBaseUrl. It
	 * fetches only the current release's detail XML and keeps all of its libraries, not just
	 * patched ones.
	 */
	public int parseCurrDetailInfo() throws Exception{
		
		Log.d( TAG, "downloading detail info xml file." );
		// The local name is stored on the release object before the download, and local_path is
		// read back from the same object afterwards.
		String name = BulkDownload.convertPathToLocalName(mCurrReleaseInfo.getString("url"));
		mCurrReleaseInfo.put("name", name);
		JSONArray curr_info_array = new JSONArray();
		curr_info_array.put( mCurrReleaseInfo);
		
		int ret = new BulkDownload().syncDownload(mBaseUrl, mCacheDir, curr_info_array );
		if ( ret != 0 ){
			Log.e( TAG, "failed to download detail info xml file.");
			ret = FailedReason.FAILED_REASON_net_issue;
			FailedReason.setDiffFailedReason(ret, "get patch app name failed. baseurl:" +
					mBaseUrl + " info:" + curr_info_array.toString() );
			return ret;
		}
		
		String info_url = "file://" + mCurrReleaseInfo.getString("local_path");
		Document doc = XPathUtils.parseXml( info_url );
		if ( doc == null ){
			Log.e( TAG, "parse "+ mCurrReleaseInfo.getString("url") +" failed." );
			ret = FailedReason.FAILED_REASON_parsexml_failed;
			FailedReason.setDiffFailedReason(ret, "parse detail xml failed. url:" +
					info_url);
			return ret;
		}
		
		if ( appendPatchDetails( doc, mCurrReleaseInfo, false) != 0 ){
			Log.e( TAG, mCurrReleaseInfo.getString("url")+" format is not correct." );
			ret = FailedReason.FAILED_REASON_xmlformat_failed;
			FailedReason.setDiffFailedReason(ret, "parse patch details failed. url:" +
					info_url + " content:" + XPathUtils.convXmlToStringCut512Byte( doc ));
			return ret;
		}
		
		// Forces straight update on this path, whatever the index flags said.
		setStraightUpdate(true);
		
		Log.d( TAG, "checking download result and make patch map." );
		mPatchDetailsMap = checkAndMakePatchMap( curr_info_array );
		if ( mPatchDetailsMap == null ) {
			Log.e( TAG, "failed to make patch map.");
			ret = FailedReason.FAILED_REASON_xmlformat_failed;
			FailedReason.setDiffFailedReason(ret, "check patch details failed. url:" +
					info_url + " info:" + curr_info_array.toString() );
			return ret;
		}
		
		return 0;
	}
	
	/**
	 * Needs a non-null patch chain, so isLatestVersion must be false. With parse_patch_only true,
	 * each release keeps only libraries that carry a patchname and the straight flag stays as
	 * parseRelatedInfo set it; otherwise all libraries are kept and straight update is forced on.
	 */
	public int parsePatchDetailInfos( boolean parse_patch_only ) throws Exception{

		Log.d( TAG, "downloading all detail info xml files." );

		int ret = AutoUpdateBaseInfo.bulkDownloadSync(mPatchInfoList, mBaseUrl, mCacheDir, null );
		if ( ret != 0 ){
			Log.e( TAG, "failed to download detail info xml files.");
			ret = FailedReason.FAILED_REASON_net_issue;
			FailedReason.setDiffFailedReason(ret, "get patch app name failed. baseurl:" +
					mBaseUrl + " info:" + mPatchInfoList.toString() );
			return ret;
		}
		
		Log.d( TAG, "parse and convert patch details from detail info xml files." );

		// The first release that fails to parse or match aborts the call; earlier releases keep
		// the libraries array they were given, and mPatchDetailsMap is left unchanged.
		for ( int idx = 0; idx < mPatchInfoList.length(); idx++ ){
			JSONObject patch_info = mPatchInfoList.getJSONObject( idx );
			String info_url = "file://" + patch_info.getString("local_path");
			Document doc = XPathUtils.parseXml( info_url );
			if ( doc == null ){
				Log.e( TAG, "parse "+ patch_info.getString("url") +" failed." );
				ret = FailedReason.FAILED_REASON_parsexml_failed;
				FailedReason.setDiffFailedReason(ret, "parse patch info failed. url:" +
						info_url);
				return ret;
			}
			
			if ( appendPatchDetails( doc, patch_info, parse_patch_only) != 0 ){
				Log.e( TAG, patch_info.getString("url")+" format is not correct." );
				ret = FailedReason.FAILED_REASON_xmlformat_failed;
				FailedReason.setDiffFailedReason(ret, "append patch details failed. url:" +
						info_url + " content:" + XPathUtils.convXmlToStringCut512Byte( doc ));
				return ret;
			}
		}

		if ( !parse_patch_only ){
			setStraightUpdate(true);
		}
		
		Log.d( TAG, "checking download result and make patch map." );
		mPatchDetailsMap = checkAndMakePatchMap( mPatchInfoList );
		if ( mPatchDetailsMap == null ){
			Log.e( TAG, "failed to make patch map." );
			ret = FailedReason.FAILED_REASON_xmlformat_failed;
			FailedReason.setDiffFailedReason(ret, "check patch details failed. info:" +
					mPatchInfoList.toString() );
			return ret;
		}
		
		return 0;
	}
	
	public String getBaseUrl(){
		return mBaseUrl;
	}
	
    /**
     * Also true before parseRelatedInfo has run, since the list starts as null.
     */
    public boolean isLatestVersion(){
        return ( mPatchInfoList == null )?true:false;
    }
    
    public void setSilentUpdate( boolean silent ){
        mSilentUpdate = silent;
    }
    
    public void setStraightUpdate( boolean straight ){
        mStraightUpdate = straight; 
    }
    
    public boolean isSilentUpdate(){
        return mSilentUpdate;
    }
    
    public boolean isStraightUpdate(){
    	return mStraightUpdate;
    }
    
    public JSONArray getPatchInfoList (){
    	return mPatchInfoList;
    }
    
    public JSONArray getPatchDetailsMap(){
    	return mPatchDetailsMap;
    }
    
    /**
     * The last release of the chain, or the current release when nothing is newer; if no current
     * release was ever found, mCurrReleaseInfo is null and this throws NullPointerException.
     */
    public String getLatestVersion() throws JSONException{
    	String latest_ver;
    	if ( mPatchInfoList != null ){
    		latest_ver = mPatchInfoList.getJSONObject( mPatchInfoList.length() - 1 )
    				.getString( "version" );
    	}else{
    		latest_ver = mCurrReleaseInfo.getString( "version" );
    	}
    	return latest_ver;
    }
    
    public String getPatchAppName(){
    	return mPatchAppName;
    }
    
	/**
	 * Tries the full core branch name, then drops the last dash-separated part each time: a-b-c,
	 * then a-b, then a. Returns null when none of them appears in the index.
	 */
	private JSONArray getBranchHierarchy( Document relatedinfo_doc){
		String branch_name = AutoUpdateBaseInfo.getSeldaNixCoreBranchName();
		JSONArray branch_hierarchy = null;
		
		while ( branch_name != null ){
			branch_hierarchy = tryMatchBranchHierarchy( relatedinfo_doc, branch_name );
			if ( branch_hierarchy != null ) break;
			int dash_index = branch_name.lastIndexOf('-');
			// no shorter parent branch name left to try
			branch_name = ( dash_index < 0 ) ? null : branch_name.substring( 0, dash_index );
		}
		
		return branch_hierarchy;
	}
	
	/**
	 * Finds the branch element at any depth below branches and walks up through the enclosing
	 * branch elements, so index 0 is the matched branch and each later entry is its parent. Any
	 * failure, such as a branch without a name attribute, yields null, and the caller then tries a
	 * shorter name.
	 */
	private JSONArray tryMatchBranchHierarchy( Document relatedinfo_doc, String branch_name ){
		String expression = "/root/related/branches//branch[@name='"+ branch_name +"']";

		Node branch_node = XPathUtils.getNode( relatedinfo_doc, expression );
		if ( branch_node == null ){
			return null;
		}
		
		JSONArray branch_hierarchy = null;
		try{
			branch_hierarchy = new JSONArray();
			int idx = 0;
			// Stops at the first ancestor that is not a branch element, such as the branches
			// container.
			while ( branch_node != null && branch_node.getNodeName().equals("branch")){
				JSONObject branch_obj = new JSONObject();
				
				NamedNodeMap attribs = branch_node.getAttributes();
				String attrib_val = attribs.getNamedItem("name").getNodeValue();
				branch_obj.put("name", attrib_val);
				if ( attribs.getNamedItem("patchapp") != null ){
					attrib_val = attribs.getNamedItem("patchapp").getNodeValue();
					branch_obj.put("patchapp", attrib_val );
				}
				branch_hierarchy.put( idx, branch_obj );
				idx++;
				branch_node = branch_node.getParentNode();
			}
			
			Log.i( TAG, "branch hierarchy depth:"+ branch_hierarchy.length());
		}catch( Exception e ){
			Log.d( TAG, "Can't get branch <"+ branch_name +"> from related info file.");
			branch_hierarchy = null;
		}

		return branch_hierarchy;
	}
	
	/**
	 * Follows releases by id: starting from the current id, each step finds the release whose
	 * preid equals that id, then continues with that release's id. For current id 5 with releases
	 * 5, 6 and 7 chained this way, the list is [6, 7]. An empty chain becomes null, which
	 * isLatestVersion reads as up to date.
	 */
	private JSONArray getPatchInfoList( Document relatedinfo_doc, JSONArray branch_hierarchy ) throws JSONException{
		JSONArray patch_list = new JSONArray();
		
		String id = mCurrReleaseId;
		int idx = 0;
		while ( !id.isEmpty() ){
			JSONObject patch_obj = getUpdateReleaseInfo( relatedinfo_doc, branch_hierarchy, id );
			if ( patch_obj == null ) break;
			patch_list.put(idx, patch_obj );
			id = patch_obj.optString("id");
			idx++;
		}
		
		if ( patch_list.length() == 0 ){
			patch_list = null;
		}

		return patch_list;
	}
	
	/**
	 * Merges libraries by name across releases in list order. Later releases overwrite size,
	 * tarball url and latestmd5, while currmd5 keeps the first premd5 seen. For example, library x
	 * in r6 (premd5 A, sufmd5 B) and r7 (premd5 B, sufmd5 C) gives currmd5 A, latestmd5 C, and two
	 * patch entries in r6 then r7 order.
	 */
	private JSONArray checkAndMakePatchMap( JSONArray patchinfo_list ) throws JSONException{
		JSONArray patchdetails_map = new JSONArray();
		
		for ( int idx = 0; idx < patchinfo_list.length(); idx++ ){			
			JSONObject patch_info = patchinfo_list.getJSONObject(idx);
			String detail_url = patch_info.getString("url");
			// Tarball URLs are relative to the directory of the release's detail XML, e.g.
			// v6/info.xml gives v6/.
			String detail_baseurl = detail_url.substring(0, detail_url.lastIndexOf('/')) + "/"; 
			int libraries_length = patch_info.getJSONArray( "libraries" ).length();
			for ( int arrayidx = 0; arrayidx < libraries_length; arrayidx++ ){
				JSONObject library_info = patch_info.getJSONArray( "libraries" ).getJSONObject( arrayidx );
				String patch_name = library_info.getString( "name" );
				JSONObject patch_obj = null;
				int mapidx;
				for ( mapidx = 0; mapidx < patchdetails_map.length(); mapidx++ ){
					JSONObject obj = patchdetails_map.getJSONObject( mapidx );
					if ( obj.getString("name").equals(patch_name)){
						patch_obj = obj;
						break;
					}
				}
				
				// A library first seen in a later release gets a new map entry at the end.
				if ( patch_obj == null ){
					patch_obj = new JSONObject();
					patchdetails_map.put(patch_obj);
				}
				patch_obj.put( "name", patch_name);
				patch_obj.put( "size", library_info.getLong("size"));
				patch_obj.put( "url", detail_baseurl + library_info.getString("tarball"));
				if ( patch_obj.optString( "currmd5", "" ).isEmpty() ){
					patch_obj.put("currmd5", library_info.getString( "premd5"));
				}
				patch_obj.put( "latestmd5", library_info.getString( "sufmd5"));
				
				JSONArray patch_array = patch_obj.optJSONArray("libraries");
				if ( patch_array == null ){
					patch_array = new JSONArray();
					patch_obj.put("libraries", patch_array);
				}
				
				// Only libraries with a patch file add a patch entry; the others still update the
				// tarball and target md5.
				if ( library_info.has( "patchname" )){
					JSONObject patch = new JSONObject();
					patch.put( "patchmd5", library_info.getString( "patchmd5" ));
					patch.put( "patchsize", library_info.getString( "patchsize" ));
					patch.put( "url", library_info.getString( "url" ));
					patch_array.put( patch_array.length(), patch );
				}
			}
		}
		Log.d( TAG, "mPatchMap = " + patchdetails_map.toString() );
		
		return patchdetails_map;
	}
	
	/**
	 * Searches the hierarchy nearest branch first for a release whose preid is the given id; null
	 * when none exists or the lookup throws, which ends the chain.
	 */
	private JSONObject getUpdateReleaseInfo( Document relatedinfo_doc, JSONArray branch_hierarchy, String id )
			throws JSONException{
		JSONObject patch_obj = null;
		Node patch_node = null;

		try{
			for ( int idx = 0; idx < branch_hierarchy.length(); idx++ ){
				String branch = branch_hierarchy.getJSONObject( idx ).getString("name");
				String expression = "/root/related/releases/release[@branch='"+ branch +
						"' and @preid='"+ id +"']";
				patch_node = XPathUtils.getNode( relatedinfo_doc, expression );

				if ( patch_node != null ) break;
			}
			if ( patch_node == null ) return patch_obj;
		}catch( Exception e ){
			//the old version is alreay hightest version or this version is error. anyhow, not update any more.
			return patch_obj;
		}
		
		patch_obj = convertReleaseInfo( patch_node );
		
		return patch_obj;
	}
	
	/**
	 * The version, branch, id and preid attributes are required, and a missing one throws
	 * NullPointerException. The trimmed element text becomes the detail XML url. enforcement and
	 * straight are stored only when true, so readers use optBoolean with its false default.
	 */
	private JSONObject convertReleaseInfo( Node xmlnode ) throws JSONException{
		JSONObject jsonobj = new JSONObject();
		
		NamedNodeMap attribs = xmlnode.getAttributes();
		
		String attrib_val;
		attrib_val = attribs.getNamedItem( "version" ).getNodeValue();
		jsonobj.put("version", attrib_val);
		
		attrib_val = attribs.getNamedItem( "branch" ).getNodeValue();
		jsonobj.put("branch", attrib_val);
		
		attrib_val = attribs.getNamedItem( "id" ).getNodeValue();
		jsonobj.put("id", attrib_val);
		
		attrib_val = attribs.getNamedItem( "preid" ).getNodeValue();
		jsonobj.put("preid", attrib_val );
		
		attrib_val = xmlnode.getTextContent().trim();
		jsonobj.put("url", attrib_val);

		Node option_node = attribs.getNamedItem("enforcement");
		if ( option_node != null && Boolean.parseBoolean( option_node.getNodeValue())){
            jsonobj.put( "enforcement", true );
        }
		
		option_node = attribs.getNamedItem("straight");
		if ( option_node != null && Boolean.parseBoolean( option_node.getNodeValue())){
			jsonobj.put( "straight", true );
		}
		
		return jsonobj;
	}
	
	/**
	 * The detail document's root must be a release element with the same version and branch as
	 * patch_info, else -1. The version passes through Integer.parseInt, so 012 in the index is
	 * searched for as 12, and a non-numeric version throws NumberFormatException.
	 */
	private int appendPatchDetails( Document relatedinfo_doc, JSONObject patch_info, boolean add_patch_only )
			throws JSONException{
		int patch_ver = Integer.parseInt(patch_info.getString("version"));
		String expression = "/release[@version='"+ patch_ver + "' and @branch='" +
				patch_info.getString( "branch" ) + "']";
		Node release_node = XPathUtils.getNode( relatedinfo_doc, expression );
		if ( release_node == null ){
			return -1;
		}
		
		expression = "/release/libraries/library";
		NodeList library_list = XPathUtils.getNodeSet( relatedinfo_doc, expression );
		if ( library_list == null ){
			return -1;
		}
		
		JSONArray libraries_details = new JSONArray();
		
		String detail_url = patch_info.getString("url");
		String detail_baseurl = detail_url.substring(0, detail_url.lastIndexOf('/')) + "/"; 
		for ( int idx = 0; idx < library_list.getLength(); idx++ ){
			Node library_node = library_list.item( idx );
			JSONObject library_obj = new JSONObject();
			NodeList childlist = library_node.getChildNodes();
			for ( int cidx = 0; cidx < childlist.getLength(); cidx++ ){
				Node nodeinfo = childlist.item( cidx );
				// Skips whitespace text and comments between child elements.
				if ( nodeinfo.getNodeType() != Node.ELEMENT_NODE ) continue;
				String nodename = nodeinfo.getNodeName();
				String nodecontent = nodeinfo.getTextContent().trim();
				if ( nodename.equals( "name" )){
					library_obj.put("name", nodecontent);
				}else if ( nodename.equals( "size" )){
					library_obj.put("size", Long.parseLong( nodecontent ));
				}else if ( nodename.equals( "tarball" )){
					library_obj.put("tarball", nodecontent);
				}
				else if ( nodename.equals( "patchname" )){
					library_obj.put("patchname", nodecontent);
					library_obj.put("url", detail_baseurl + nodecontent);
				}else if ( nodename.equals( "patchsize" )){
					library_obj.put("patchsize", Long.parseLong( nodecontent ));
				}else if ( nodename.equals( "patchmd5" )){
					library_obj.put("patchmd5", nodecontent);
				}else if ( nodename.equals( "premd5" )){
					library_obj.put("premd5", nodecontent);
				}else if ( nodename.equals( "sufmd5" )){
					library_obj.put("sufmd5", nodecontent);
				}else{
					Log.e(TAG, "unknown details info node name:"+ nodename );
					return -1;
				}
			}

			// In patch-only mode, libraries without a patch file are left out of this release
			// entirely.
			if ( !add_patch_only ||
				  library_obj.has("patchname")){
				libraries_details.put( library_obj );
			}
		}
		
		// Replaces any libraries array left by an earlier call.
		patch_info.put( "libraries", libraries_details );
		
		return 0;
	}
	
}
