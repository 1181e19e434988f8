/*
 * Derives a machine ID by writing each interface's hardware address in hex, sorting them, joining
 * them with commas and hashing the result with SHA-256 into a hex string. initalize must run
 * first; getHWIDString returns null until then.
 */
package com.ti.et.phoenix.license.config.hw;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;

/**
 * Identifies this machine by its network hardware addresses
 */
public class HardwareID {

	private String hwidString;

	/**
	 * Computes the ID: the SHA-256 of the sorted hardware addresses
	 */
	public void initalize() {
		try {
			List<String> addresses = new ArrayList<>();
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] address = networkInterface.getHardwareAddress();
				// Interfaces without a hardware address give null and are skipped.
				if (address != null) {
					addresses.add(HexFormat.of().formatHex(address));
				}
			}
			// Sorting makes the ID independent of interface order: "aabbccddeeff" and
			// "001122334455" always hash as "001122334455,aabbccddeeff".
			Collections.sort(addresses);
			byte[] hash = MessageDigest.getInstance("SHA-256")
					.digest(String.join(",", addresses).getBytes(StandardCharsets.UTF_8));
			hwidString = HexFormat.of().formatHex(hash);
		} catch (SocketException | NoSuchAlgorithmException e) {
			throw new IllegalStateException("Unable to compute the hardware ID", e);
		}
	}

	public String getHWIDString() {
		return hwidString;
	}
}
