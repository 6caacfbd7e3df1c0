package com.mivorio.dev640835.app634405;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/** Tells whether the device has a network: any link that is up, or a wireless one. */
final class NetworkChecker {
	private NetworkChecker() { }

	static boolean isOnline() {
		return hasLink("");
	}

	static boolean isWifiAvailable() {
		return hasLink("wlan");
	}

	/** True when a link other than loopback whose name starts with prefix is up. */
	private static boolean hasLink(String prefix) {
		try {
			for (NetworkInterface link : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (link.isUp() && !link.isLoopback() && link.getName().startsWith(prefix))
					return true;
			}
		} catch (SocketException e) {
		}
		return false;
	}
}
