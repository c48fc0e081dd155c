/*
 * Downloads and parses an XML version descriptor, works out the base URL for package files, and
 * picks the package entry whose market code and type match this install. parseVersionInfo fills
 * the instance fields, and the getters only read them, so it must run and return 0 before their
 * results mean anything. Each failure records a code and message through FailedReason and returns
 * that code: -6 when the XML cannot be parsed, -7 when the content is malformed.
 */
package cn.seldanix.dyload_base.AutoUpdateProcessor;

import android.content.Context;
import android.util.Log;

import cn.seldanix.dyload_base.base_utils.XPathUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AUVersionInfoParser {
    /**
     * Used only to look up the market code and package type that select the package entry.
     */
    private Context mContext = null;

    private String mBaseUrl = null;
    private String mPackageDir = null;
    private String mPackageName = null;
    private String mPackageMD5 = null;
    private String mPackageDesc = null;
    private String mPackageVerName = null;
    private String mPackageVerCode = null;

    private final String TAG = "AutoUpdaterProcessor";

    public AUVersionInfoParser(Context context) {
        mContext = context;
    }

    /**
     * Returns 0 on success, and also when no package matches, in which case only the version code
     * is set.
     */
    public int parseVersionInfo(String info_url) throws Exception {
        Log.d(TAG, "get and parse " + info_url);

        Document verinfo_doc = XPathUtils.parseXml(info_url);
        if(verinfo_doc == null){
            Log.e(TAG, "parse " + info_url + " failed.");
            FailedReason.setApkFailedReason(-6, "parse xml failed. url:" + info_url);
            return -6;
        }

        String expression = "/root/basepath";
        String basepath = XPathUtils.getNodeTextContent(verinfo_doc, expression);
        if(basepath == null){
            FailedReason.setApkFailedReason(-7, "get xml basepath failed. url:" + info_url +
                    " content:" + XPathUtils.convXmlToStringCut512Byte(verinfo_doc));
            return -7;
        }
        // An absolute basepath is used as is, and the host of the info URL is ignored.
        if(basepath.startsWith("http://") || basepath.startsWith("https://")){
            mBaseUrl = basepath;
        }else{
            // relative basepath: prepend scheme and host of the info url
            int slash_idx = info_url.indexOf("/", info_url.indexOf("://") + 3);
            if(slash_idx < 0){
                FailedReason.setApkFailedReason(-7,
                        "basepath format failed. url:" + info_url + " basepath:" + basepath);
                return -7;
            }
            mBaseUrl = info_url.substring(0, slash_idx) + basepath;
        }

        int marketcode = AutoUpdateBaseInfo.getMarketCode(mContext);
        String pkgtype = AutoUpdateBaseInfo.getPackageType(mContext);

        // With market code 3 and type "full", this becomes package[@marketcode='3' and
        // @type='full'].
        expression = "/root/packages/package[@marketcode='" + marketcode + "' and @type='" + pkgtype + "']";
        Node pkg_node = XPathUtils.getNode(verinfo_doc, expression);
        // No package for this market and type is not an error: the version code becomes "0" and
        // the URL fields are left untouched.
        if (pkg_node == null) {
            mPackageVerCode = "0";
            return 0;
        }
        NodeList childlist = pkg_node.getChildNodes();
        // Text and whitespace children are skipped. Any element outside the six known names aborts
        // with -7, and a repeated name keeps its last value.
        for(int idx = 0; idx < childlist.getLength(); idx ++){
            Node nodeinfo = childlist.item(idx);
            if (nodeinfo.getNodeType() != Node.ELEMENT_NODE) continue;

            String nodename = nodeinfo.getNodeName();
            String nodecontent = nodeinfo.getTextContent().trim();
            if (nodename.equals("dir") == true) {
                mPackageDir = nodecontent;
            } else if (nodename.equals("name") == true) {
                mPackageName = nodecontent;
            } else if (nodename.equals("md5") == true) {
                mPackageMD5 = nodecontent;
            } else if (nodename.equals("desc") == true) {
                mPackageDesc = nodecontent;
            }else if (nodename.equals("vername") == true) {
                mPackageVerName = nodecontent;
            } else if (nodename.equals("vercode") == true) {
                mPackageVerCode = nodecontent;
            } else {
                Log.e(TAG, "unknown details info node name:" + nodename);
                FailedReason.setApkFailedReason(-7,
                        "get version info failed. url:" + info_url + " unknown:" + nodename);
                return -7;
            }
        }
        // All six fields are required. They are never reset, so a second call on the same instance
        // can pass this check using values from an earlier parse.
        if(mPackageDir == null || mPackageName == null || mPackageMD5 == null ||
                mPackageDesc == null || mPackageVerName == null || mPackageVerCode == null){
            FailedReason.setApkFailedReason(-7,
                    "get version info failed. url:" + info_url + " expression:" + expression);
            return -7;
        }

        return 0;
    }

    public String getPackageUrl() {
        return mBaseUrl + "/" + mPackageDir + "/" + mPackageName;
    }

    public String getPackageVerCode() {
        return mPackageVerCode;
    }

    public String getPackageMD5() {
        return mPackageMD5;
    }

    /**
     * Built like the package URL, but with the desc entry as the file name.
     */
    public String getPackageDescUrl() {
        return mBaseUrl + "/" + mPackageDir + "/" + mPackageDesc;
    }
}
