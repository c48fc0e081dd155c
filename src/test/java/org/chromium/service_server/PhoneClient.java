package org.chromium.service_server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A phone on the loopback network, for the start command (not a test): it finds the TV by its
 * multicast beacon, connects with the name given as its argument, acknowledges the TV's pins,
 * prints what the TV sends, and sends each line of standard input: "PPPP body" to pin PPPP,
 * anything else as an internal command. A second argument names the TV's port instead of its beacon.
 */
public class PhoneClient {
	public static void main(String[] args) throws Exception {
		final TestPhone phone = new TestPhone(null);
		if (args.length > 1) {
			phone.connect(Integer.parseInt(args[1]));
		} else {
			phone.connect(findTvPort(phone));
		}
		phone.send("sender_devname" + (args.length > 0 ? args[0] : "phone"));
		Thread printer = new Thread(() -> {
			try {
				while (true) {
					String payload = phone.await("", 100);
					if (payload != null) {
						System.out.println("TV: " + payload);
					}
				}
			} catch (Exception e) {
				System.out.println("PhoneClient: " + e);
			}
		});
		printer.setDaemon(true);
		printer.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			if (line.matches("\\S{4} .*")) {
				phone.sendToPin(line.substring(0, 4), line.substring(5));
			} else if (!line.isEmpty()) {
				phone.send(line);
			}
		}
		phone.close();
	}

	private static int findTvPort(TestPhone phone) throws Exception {
		Matcher port = Pattern.compile("\"port\":(\\d+)")
				.matcher(phone.awaitMulticast("SeldaNix:ReceiverSite{", Long.MAX_VALUE));
		port.find();
		return Integer.parseInt(port.group(1));
	}
}
