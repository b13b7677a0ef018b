package com.fw.gps.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in the "config" shared preferences. Each getInstance call wraps the
 * same preferences file, so a value written through one instance reads back through any other.
 */
public class AppConfig {
	/**
	 * Sent as LoginAPP with every Login3.
	 */
	public static final String loginAppName = "abl";
	/**
	 * The last GetDevicesHistory reply, handed from DeviceHistory to DeviceHistoryView in memory.
	 */
	public static String lastValue;

	private SharedPreferences preferences;

	private AppConfig(Context context) {
		preferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	public static AppConfig getInstance(Context context) {
		return new AppConfig(context);
	}

	public boolean isAlarmAlert() {
		return preferences.getBoolean("AlarmAlert", false);
	}

	public void setAlarmAlert(boolean alarmAlert) {
		preferences.edit().putBoolean("AlarmAlert", alarmAlert).commit();
	}

	public String getAlarmSet() {
		return preferences.getString("AlarmSet", "0000");
	}

	public void setAlarmSet(String alarmSet) {
		preferences.edit().putString("AlarmSet", alarmSet).commit();
	}

	public boolean isAlertSound() {
		return preferences.getBoolean("AlertSound", false);
	}

	public void setAlertSound(boolean alertSound) {
		preferences.edit().putBoolean("AlertSound", alertSound).commit();
	}

	public boolean isAlertVibration() {
		return preferences.getBoolean("AlertVibration", false);
	}

	public void setAlertVibration(boolean alertVibration) {
		preferences.edit().putBoolean("AlertVibration", alertVibration).commit();
	}

	public void setCommand(String command) {
		preferences.edit().putString("Command", command).commit();
	}

	public String getDeviceListArray() {
		return preferences.getString("DeviceListArray", "");
	}

	public void setDeviceListArray(String deviceListArray) {
		preferences.edit().putString("DeviceListArray", deviceListArray).commit();
	}

	public int getExpireState() {
		return preferences.getInt("ExpireState", 0);
	}

	public void setExpireState(int expireState) {
		preferences.edit().putInt("ExpireState", expireState).commit();
	}

	public String getInstructionsUrl() {
		return preferences.getString("InstructionsUrl", "");
	}

	public void setInstructionsUrl(String instructionsUrl) {
		preferences.edit().putString("InstructionsUrl", instructionsUrl).commit();
	}

	public String getKey2018() {
		return preferences.getString("Key2018", "");
	}

	public void setKey2018(String key2018) {
		preferences.edit().putString("Key2018", key2018).commit();
	}

	public boolean isLoginRemember() {
		return preferences.getBoolean("LoginRemember", false);
	}

	public void setLoginRemember(boolean loginRemember) {
		preferences.edit().putBoolean("LoginRemember", loginRemember).commit();
	}

	public int getLoginType() {
		return preferences.getInt("LoginType", 1);
	}

	public void setLoginType(int loginType) {
		preferences.edit().putInt("LoginType", loginType).commit();
	}

	public int getMapType() {
		return preferences.getInt("MapType", 0);
	}

	public void setMapType(int mapType) {
		preferences.edit().putInt("MapType", mapType).commit();
	}

	public String getMonitorPhone() {
		return preferences.getString("MonitorPhone", "");
	}

	public void setMonitorPhone(String monitorPhone) {
		preferences.edit().putString("MonitorPhone", monitorPhone).commit();
	}

	public String getPhoneNumber() {
		return preferences.getString("PhoneNumber", "");
	}

	public void setPhoneNumber(String phoneNumber) {
		preferences.edit().putString("PhoneNumber", phoneNumber).commit();
	}

	public boolean isPrivacy() {
		return preferences.getBoolean("Privacy", false);
	}

	public void setPrivacy(boolean privacy) {
		preferences.edit().putBoolean("Privacy", privacy).commit();
	}

	public boolean isRememberDrawLine() {
		return preferences.getBoolean("RememberDrawLine", true);
	}

	public boolean isRememberLBS() {
		return preferences.getBoolean("RememberLBS", false);
	}

	public int getSelectedDevice() {
		return preferences.getInt("SelectedDevice", 0);
	}

	public void setSelectedDevice(int selectedDevice) {
		preferences.edit().putInt("SelectedDevice", selectedDevice).commit();
	}

	public int getSelectedDeviceModel() {
		return preferences.getInt("SelectedDeviceModel", 0);
	}

	public void setSelectedDeviceModel(int selectedDeviceModel) {
		preferences.edit().putInt("SelectedDeviceModel", selectedDeviceModel).commit();
	}

	public String getSelectedDeviceModelName() {
		return preferences.getString("SelectedDeviceModelName", "");
	}

	public void setSelectedDeviceModelName(String selectedDeviceModelName) {
		preferences.edit().putString("SelectedDeviceModelName", selectedDeviceModelName).commit();
	}

	public String getSelectedDeviceName() {
		return preferences.getString("SelectedDeviceName", "");
	}

	public void setSelectedDeviceName(String selectedDeviceName) {
		preferences.edit().putString("SelectedDeviceName", selectedDeviceName).commit();
	}

	public String getSelectedDeviceSN() {
		return preferences.getString("SelectedDeviceSN", "");
	}

	public void setSelectedDeviceSN(String selectedDeviceSN) {
		preferences.edit().putString("SelectedDeviceSN", selectedDeviceSN).commit();
	}

	public String getShowDw() {
		return preferences.getString("ShowDw", "");
	}

	public void setShowDw(String showDw) {
		preferences.edit().putString("ShowDw", showDw).commit();
	}

	public boolean isTapeScreen() {
		return preferences.getBoolean("TapeScreen", false);
	}

	public void setTapeScreen(boolean tapeScreen) {
		preferences.edit().putBoolean("TapeScreen", tapeScreen).commit();
	}

	public String getTimeZone() {
		return preferences.getString("TimeZone", "");
	}

	public void setTimeZone(String timeZone) {
		preferences.edit().putString("TimeZone", timeZone).commit();
	}

	public int getUserId() {
		return preferences.getInt("UserId", 0);
	}

	public void setUserId(int userId) {
		preferences.edit().putInt("UserId", userId).commit();
	}

	public String getUserName() {
		return preferences.getString("UserName", "");
	}

	public void setUserName(String userName) {
		preferences.edit().putString("UserName", userName).commit();
	}

	public String getUserPass() {
		return preferences.getString("UserPass", "");
	}

	public void setUserPass(String userPass) {
		preferences.edit().putString("UserPass", userPass).commit();
	}

	public boolean isVoiceMonitor() {
		return preferences.getBoolean("VoiceMonitor", false);
	}

	public void setVoiceMonitor(boolean voiceMonitor) {
		preferences.edit().putBoolean("VoiceMonitor", voiceMonitor).commit();
	}

	public boolean isVoiceScreen() {
		return preferences.getBoolean("VoiceScreen", false);
	}

	public void setVoiceScreen(boolean voiceScreen) {
		preferences.edit().putBoolean("VoiceScreen", voiceScreen).commit();
	}

	public int getVoiceShowDevice() {
		return preferences.getInt("VoiceShowDevice", 0);
	}

	public void setVoiceShowDevice(int voiceShowDevice) {
		preferences.edit().putInt("VoiceShowDevice", voiceShowDevice).commit();
	}
}
