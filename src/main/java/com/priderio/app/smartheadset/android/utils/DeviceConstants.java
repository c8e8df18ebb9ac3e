/*
 * Holds fixed Bluetooth UUIDs for a service, its characteristics and a descriptor, plus file
 * locations under a HeadsetData folder in external storage. Every value is built once when the
 * class loads; only sessionIndex can change afterwards.
 */
package com.priderio.app.smartheadset.android.utils;

import android.os.Environment;

import java.util.UUID;

public class DeviceConstants {
	public static final UUID primaryUuid = UUID.fromString("66666666-6666-6666-6666-666666666666");
	public static final UUID secondaryUuid = UUID.fromString("77777777-7777-7777-7777-777777777777");
	public static final UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/**
	 * Some directory strings end with a slash and some do not; firmwareDir does not, so
	 * firmwareFilePath adds its own separator.
	 */
	public static final String externalRootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/HeadsetData/";
	public static final String logDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/HeadsetData/log/";
	public static final String firmwareDir = DeviceConstants.externalRootDir+"fw";
	public static final String soundDir = DeviceConstants.externalRootDir + "Sound/";
	public static final String imageDir = DeviceConstants.externalRootDir + "image";
	public static final String musicDir = DeviceConstants.externalRootDir + "music";
	public static final UUID serviceUuid = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	public static final UUID writeCharUuid = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	public static final UUID readCharUuid = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	public static final UUID notifyCharUuid = UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb");
	public static final UUID descriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public static final String firmwareFilePath = DeviceConstants.firmwareDir+"/upgrade.bin" ;
	/**
	 * A shared mutable counter rather than a constant; all users read and write this one static
	 * field.
	 */
	public static int sessionIndex = 0;
}
