package cn.seldanix.process_utils.wifi_hotpot;

/**
 * Status markers that SocketServer and SocketClient hand to their listeners on the same channel
 * as the peer's lines. Each holds a line break, which a line read from a peer never does, so no
 * peer message can equal one. They are compile-time constants, so a listener may compare them
 * with ==.
 */
public class Global {
	public static final String INT_SERVER_SUCCESS = "\nserver_start_success";
	public static final String INT_SERVER_FAIL = "\nserver_start_fail";
	public static final String INT_CLIENT_SUCCESS = "\nclient_connect_success";
	public static final String INT_CLIENT_FAIL = "\nclient_connect_fail";
	public static final String CLIENT_CONN_STOP = "\nclient_connection_stop";
}
