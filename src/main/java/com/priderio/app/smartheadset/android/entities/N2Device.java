/*
 * Holds the state of one N2 device: names, MAC, online and classic-link flags, battery and charge
 * values, BLE and classic BluetoothDevice handles, and identity and version strings. Every string
 * setter except setClassDeviceAddress passes its value through AppUtils.toUtf8 before storing it.
 * setSwVer also derives the numeric versionCode from a dotted version string. getName prefers
 * devName when it is non-empty, and getClassDeviceAddress prefers the classic device's own address
 * when one is set.
 */
package com.priderio.app.smartheadset.android.entities;

import android.bluetooth.BluetoothDevice;

import com.priderio.app.smartheadset.android.pwm.log.DebugLog;
import com.priderio.app.smartheadset.android.utils.AppUtils;

public class N2Device {
	
	/**
	 * N2设备基本信息
	 */
	private String name = "";
	private String mac = "";
	private boolean isOnLine = false;
	private boolean isClassDeviceConnected = false;
	private int chargeState;
	private int batPercentage;
	
	/**
	 * bluetooth device obj
	 */
	private BluetoothDevice bleDevice = null;
	private BluetoothDevice classDevice = null;
	
	/**
	 * 设备的详细信息
	 */
	private String classDeviceAddress ; // 经典连接蓝牙地址
	private String devName; // 底座名称
	private String swVer; // 软件版本    e.g  1.1.3
	private String hwVer; // 硬件版本   
	private String fwVer; // 蓝牙芯片固件版本  e.g  1.1.5
	private String serNum; // 序列号
	private String modelNum; // 型号
	private String manuallName; // 制造商
	private String buildTime; // 编译时间   e.g   2016-04-14 11:50:20
	private int batLevel;  // 总共多少格电  e.g 5
	private int versionCode;
	private int mode; // hearing protection: 0 not worn or unsupported, 1 on, 2 off
	
	public int getMode() {
		return mode;
	}
	public void setMode(int mode) {
		this.mode = mode;
	}
	public int getBatLevel() {
		return batLevel;
	}
	public int getBatPercentage() {
		return batPercentage;
	}
	public BluetoothDevice getBleDevice() {
		return bleDevice;
	}
	public String getBuildTime() {
		return buildTime;
	}
	public int getChargeState() {
		return chargeState;
	}
	public BluetoothDevice getClassDevice() {
		return classDevice;
	}
	public String getClassDeviceAddress() {
		// With a classic device set, its address replaces the stored field on each call, so a
		// value from setClassDeviceAddress is returned only while classDevice is null. Every call
		// also writes a debug log line.
		if(classDevice != null){
			classDeviceAddress = classDevice.getAddress();
		}
		DebugLog.debug("classDeviceAddress = " + classDeviceAddress);
		return classDeviceAddress;
	}
	public String getDevName() {
		return devName;
	}
	public String getFwVer() {
		return fwVer;
	}
	public String getHwVer() {
		return hwVer;
	}
	public String getMac() {
		return mac;
	}
	public String getManuallName() {
		return manuallName;
	}
	public String getModelNum() {
		return modelNum;
	}
	public String getName() {
		// A null or empty devName falls back to name, which starts as an empty string.
		if(devName == null || devName.isEmpty()){
			return name;
		} else 
		return devName;
	}
	
	public String getSerNum() {
		return serNum;
	}
	public String getSwVer() {
		return swVer;
	}
	
	public int getVersionCode() {
		return versionCode;
	}
	
	public boolean isClassDeviceConnected() {
		return isClassDeviceConnected;
	}
	public boolean isOnLine() {
		return isOnLine;
	}
	public void setBatLevel(int batLevel) {
		this.batLevel = batLevel;
	}
	public void setBatPercentage(int batPercentage) {
		this.batPercentage = batPercentage;
	}
	public void setBleDevice(BluetoothDevice bleDevice) {
		this.bleDevice = bleDevice;
	}
	public void setBuildTime(String buildTime) {
		this.buildTime = AppUtils.toUtf8(buildTime);
	}
	public void setChargeState(int chargeState) {
		this.chargeState = chargeState;
	}
	public void setClassDevice(BluetoothDevice classDevice) {
		this.classDevice = classDevice;
	}
	public void setClassDeviceAddress(String classDeviceAddress) {
		this.classDeviceAddress = classDeviceAddress;
	}
	public void setClassDeviceConnected(boolean isClassDeviceConnected) {
		this.isClassDeviceConnected = isClassDeviceConnected;
	}
	public void setDevName(String devName) {
		this.devName = AppUtils.toUtf8(devName);
	}
	public void setFwVer(String fwVer) {
		this.fwVer = AppUtils.toUtf8(fwVer);
	}
	public void setHwVer(String hwVer) {
		this.hwVer = AppUtils.toUtf8(hwVer);
	}
	public void setMac(String mac) {
		this.mac = AppUtils.toUtf8(mac);
	}
	public void setManuallName(String manuallName) {
		this.manuallName = AppUtils.toUtf8(manuallName);
	}
	public void setModelNum(String modelNum) {
		this.modelNum = AppUtils.toUtf8(modelNum);
	}
	public void setName(String name) {
		this.name = AppUtils.toUtf8(name);
	}
	
	public void setOnLine(boolean isOnLine) {
		this.isOnLine = isOnLine;
	}
	
	public void setSerNum(String serNum) {
		this.serNum = AppUtils.toUtf8(serNum);
	}
	public void setSwVer(String swVer) {
		this.swVer = AppUtils.toUtf8(swVer);
		// Parses "major.minor.rev" into versionCode; a string with fewer than three dot-separated
		// parts leaves versionCode unchanged.
		if(this.swVer != null && !this.swVer.isEmpty()){
			// The dot is escaped because split takes a regular expression.
			String [] result = this.swVer.split("\\.");
			if(result != null && result.length >= 3){
				int major = Integer.parseInt(result[0]);
				int minor = Integer.parseInt(result[1]);
				int rev = 0;
				try{
					rev = Integer.parseInt(result[2]);
				}catch (Exception e) {
					int len = 0;
					while(len < 2 && len < result[2].length() && Character.isDigit(result[2].charAt(len))){
						len++;
					}
					rev = len > 0 ? Integer.parseInt(result[2].substring(0, len)) : 0;
					e.printStackTrace();
				}
				// Each part gets two decimal places, e.g. "1.1.3" gives 10000 + 100 + 3 = 10103; a
				// revision of 100 or more spills into the minor digits, e.g. "1.1.123" gives
				// 10223.
				versionCode = major * 10000 + minor * 100 + rev;
			}
		}
	}
	/**
	 * A value set here is replaced the next time setSwVer parses a three-part version.
	 */
	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}
}
