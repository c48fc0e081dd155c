package org.chromium.service_server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.seldanix.service_server_core.CastLinkerSocketReceiver;

import org.json.JSONObject;

/**
 * The phone's side of the remote-control protocol, for tests: multicast discovery on
 * 233.0.0.135:6312 and the framed line protocol on 127.0.0.1 (LLLL length and III index in hex,
 * then the payload). It acknowledges every pin that announces itself, as the phone app does.
 * The waits run the TV's main looper through the host meanwhile.
 */
public class TestPhone {
	public static final String GROUP = "233.0.0.135";
	public static final int GROUP_PORT = 6312;
	// the TV's fixed port list
	private static final int[] INFO_PORTS = {10820, 10903, 10920, 10712, 10411, 10218, 11012, 10504};

	private final ServiceHost mHost;
	private Socket mSocket;
	private PrintWriter mOut;
	private int mIndex = 0;
	private final List<String> mReceived = new ArrayList<String>();
	private volatile boolean mClosed = false;

	public TestPhone(ServiceHost host) {
		mHost = host;
	}

	/** Waits until the booted TV has made its beacon text, "ReceiverSite{...}", and returns it. */
	public static String awaitTvBeacon(ServiceHost host) throws Exception {
		host.runUntil(10000, () -> CastLinkerSocketReceiver.getInstance() != null
				&& CastLinkerSocketReceiver.getInstance().getCastingMessage() != null);
		return CastLinkerSocketReceiver.getInstance().getCastingMessage();
	}

	/**
	 * Connects to the TV's main port, as found in its beacon, gives the name unless null, and returns
	 * the TV's answer, connect_accepted or connect_rejected.
	 */
	public String connectToTv(String name) throws Exception {
		String beacon = awaitTvBeacon(mHost);
		connect(new JSONObject(beacon.substring(beacon.indexOf('{'))).getInt("port"));
		if (name != null) {
			send("sender_devname" + name);
		}
		return await("connect_", 5000);
	}

	/** Waits for a datagram of the group whose text starts with the prefix. */
	public String awaitMulticast(String prefix, long max_millis) throws Exception {
		MulticastSocket socket = new MulticastSocket(GROUP_PORT);
		try {
			socket.joinGroup(InetAddress.getByName(GROUP));
			socket.setSoTimeout(20);
			byte[] buffer = new byte[4096];
			for (long waited = 0; waited < max_millis; waited += 30) {
				try {
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					socket.receive(packet);
					String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
					if (text.startsWith(prefix)) {
						return text;
					}
				} catch (SocketTimeoutException e) {
					// nothing this time
				}
				idle(10);
			}
			return null;
		} finally {
			socket.close();
		}
	}

	/**
	 * Announces the phone and returns the line the TV on tv_port sends to the announced port (other
	 * TVs in the namespace may answer too).
	 */
	public String announce(int tv_port, long max_millis) throws Exception {
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		try {
			server.setSoTimeout(20);
			byte[] message = ("SeldaNix:SenderSite" + server.getLocalPort()).getBytes(StandardCharsets.UTF_8);
			MulticastSocket sender = new MulticastSocket();
			try {
				sender.send(new DatagramPacket(message, message.length, InetAddress.getByName(GROUP), GROUP_PORT));
			} finally {
				sender.close();
			}
			for (long waited = 0; waited < max_millis; waited += 30) {
				try (Socket tv = server.accept()) {
					tv.setSoTimeout((int) max_millis);
					String line = new BufferedReader(new InputStreamReader(tv.getInputStream(), StandardCharsets.UTF_8)).readLine();
					if (line != null && line.contains("\"port\":" + tv_port)) {
						return line;
					}
				} catch (SocketTimeoutException e) {
					mHost.run(10);
				}
			}
			return null;
		} finally {
			server.close();
		}
	}

	/** The info reporter of the TV on tv_port: the line it sends on connect, or null. */
	public static String findInfoReport(int tv_port) throws Exception {
		for (int port : INFO_PORTS) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				socket.setSoTimeout(2000);
				String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
				if (line != null && line.contains("\"port\":" + tv_port)) {
					return line;
				}
			} catch (java.io.IOException e) {
				// no reporter on this port
			}
		}
		return null;
	}

	public void connect(int port) throws Exception {
		mSocket = new Socket("127.0.0.1", port);
		mOut = new PrintWriter(mSocket.getOutputStream(), true);
		final BufferedReader in = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), StandardCharsets.UTF_8));
		Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String line;
					while ((line = in.readLine()) != null) {
						onLine(line);
					}
				} catch (Exception e) {
					// the connection ended
				}
				mClosed = true;
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	private void onLine(String line) {
		// LLLL is the length of the rest, III the TV's message index
		if (line.length() < 7 || Integer.parseInt(line.substring(0, 4), 16) != line.length() - 4) {
			throw new IllegalStateException("bad frame: " + line);
		}
		String payload = line.substring(7);
		int online = payload.indexOf(":ReceiverPinIsOnline:");
		if (online == 4) {
			sendToPin(payload.substring(0, 4), "ReceiverPinIsOnlineAck");
		}
		synchronized (mReceived) {
			mReceived.add(payload);
		}
	}

	/** Sends one framed payload: an internal command or "PPPP-body". */
	public void send(String payload) {
		mIndex = (mIndex + 1) % 0x1000;
		String rest = String.format("%03X", mIndex) + payload;
		mOut.println(String.format("%04X", rest.length()) + rest);
	}

	public void sendToPin(String pair_id, String body) {
		send(pair_id + "-" + body);
	}

	/**
	 * Waits for a payload from the TV that starts with the prefix and takes it; pin messages read
	 * "PPPP:body". Returns null when none comes in time.
	 */
	public String await(String prefix, long max_millis) throws Exception {
		for (long waited = 0; ; waited += 10) {
			synchronized (mReceived) {
				for (int i = 0; i < mReceived.size(); i++) {
					if (mReceived.get(i).startsWith(prefix)) {
						return mReceived.remove(i);
					}
				}
			}
			if (waited >= max_millis) {
				return null;
			}
			idle(10);
		}
	}

	/** Runs the TV's main looper meanwhile, or only waits for a phone without a host. */
	private void idle(long millis) throws Exception {
		if (mHost != null) {
			mHost.run(millis);
		} else {
			Thread.sleep(millis);
		}
	}

	public boolean awaitClosed(long max_millis) throws Exception {
		return mHost.runUntil(max_millis, () -> mClosed);
	}

	public void close() throws Exception {
		mSocket.close();
	}
}
