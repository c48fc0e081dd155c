/*
 * Command ids for messages this process sends to the receiver dispatcher's server side.
 */
package org.chromium.content.browser.service_public;

public class ReceiverDispatcherCommon {
	public static final int CMD_ID_SendMsg = 30;
	public static final int CMD_ID_ClearPairList = 31;
	public static final int CMD_ID_RegisterPairId = 32;
}
