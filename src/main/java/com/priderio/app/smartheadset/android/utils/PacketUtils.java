package com.priderio.app.smartheadset.android.utils;

/**
 * Sizes of the firmware packets BtUpgradeActivity sends: data packets (a 0x85 byte and its data),
 * one CRC per group of about one percent of the image.
 */
public class PacketUtils {

	/**
	 * The most data a legacy device takes in one packet.
	 */
	private static final int LEGACY_PAYLOAD = 256;

	/**
	 * Data bytes per packet: a write of payload bytes less the 3-byte ATT header and the 0x85
	 * byte; legacy devices, and a payload too small to carry data, take the legacy size.
	 */
	public static int getPacketSize(int imgSize, int payload, boolean legacy) {
		if (legacy || payload <= 4) {
			return getLegacyPacketSize(imgSize);
		}
		return Math.max(1, Math.min(payload - 4, imgSize));
	}

	/**
	 * One percent of the image, rounded up, so the image has at most 100 CRC groups.
	 */
	public static int getOnePercentBytes(int imgSize) {
		return Math.max(1, (imgSize + 99) / 100);
	}

	public static int getLegacyPacketSize(int imgSize) {
		return Math.max(1, Math.min(LEGACY_PAYLOAD, imgSize));
	}

	public static int getLegacyPacketCount(int imgSize) {
		int size = getLegacyPacketSize(imgSize);
		return (imgSize + size - 1) / size;
	}

	/**
	 * One CRC group per packet, at most 100 groups.
	 */
	public static int getLegacyCrcCount(int imgSize) {
		return Math.min(getLegacyPacketCount(imgSize), 100);
	}
}
