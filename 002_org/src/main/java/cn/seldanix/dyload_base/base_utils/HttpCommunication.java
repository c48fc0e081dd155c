package cn.seldanix.dyload_base.base_utils;

/**
 * The process_utils HttpCommunication under the dyload_base name; its callers use only
 * getFileStringFromServer.
 */
public class HttpCommunication extends cn.seldanix.process_utils.HttpCommunication {
}
