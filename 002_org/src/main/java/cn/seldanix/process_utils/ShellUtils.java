package cn.seldanix.process_utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Shell commands and the device's adb daemon, which gives a silent install a shell route.
 */
public class ShellUtils {
	private static final String TAG = "ShellUtils";
	private static final int DEFAULT_ADB_TCP_PORT = 5555;

	/**
	 * Runs command through sh and returns its output, or null when it cannot be run or exits
	 * with a status other than 0.
	 */
	static String execCommand(String command) {
		Process process = null;
		try {
			process = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
			StringBuilder output = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				if (output.length() > 0)
					output.append('\n');
				output.append(line);
			}
			reader.close();
			int status = process.waitFor();
			Log.i(TAG, "execCommand(): [" + command + "] status=" + status + " output=" + output);
			return status == 0 ? output.toString() : null;
		} catch (IOException e) {
			Log.e(TAG, "execCommand(): cannot run [" + command + "]");
			return null;
		} catch (InterruptedException e) {
			Log.e(TAG, "execCommand(): interrupted [" + command + "]");
			return null;
		} finally {
			if (process != null)
				process.destroy();
		}
	}

	/**
	 * The adb daemon is running.
	 */
	public static boolean isAdbEnabled() {
		return "running".equals(execCommand("getprop init.svc.adbd"));
	}

	/**
	 * The adb daemon answers on its local TCP port.
	 */
	public static boolean isAdbOnline() {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress("127.0.0.1", getAdbTcpPort()), 1000);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				Log.e(TAG, "isAdbOnline(): close failed");
			}
		}
	}

	/**
	 * Starts the adb daemon on its local TCP port; true once it runs.
	 */
	public static boolean startAdbService() {
		if (execCommand("setprop service.adb.tcp.port " + getAdbTcpPort()) == null
				|| execCommand("setprop ctl.start adbd") == null)
			return false;
		for (int i = 0; i < 30; i++) {
			if (isAdbEnabled())
				return true;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		}
		return false;
	}

	/**
	 * Stops the adb daemon started for an install.
	 */
	public static void releaseAdb() {
		execCommand("setprop ctl.stop adbd");
	}

	private static int getAdbTcpPort() {
		String port = execCommand("getprop service.adb.tcp.port");
		try {
			if (port != null && Integer.parseInt(port.trim()) > 0)
				return Integer.parseInt(port.trim());
		} catch (NumberFormatException e) {
			Log.e(TAG, "getAdbTcpPort(): bad port " + port);
		}
		return DEFAULT_ADB_TCP_PORT;
	}
}
