package com.fw.gps.model;

/**
 * One GetJiankang reading: systolic (gaoya), diastolic (diya) and pulse (maibo).
 */
public class BloodPressureRecord {
	private String time;
	private int gaoya;
	private int diya;
	/**
	 * An unset reading stays 0, the Java default for int fields.
	 */
	private int maibo;

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public int getGaoya() {
		return gaoya;
	}

	public void setGaoya(int gaoya) {
		this.gaoya = gaoya;
	}

	public int getDiya() {
		return diya;
	}

	public void setDiya(int diya) {
		this.diya = diya;
	}

	public int getMaibo() {
		return maibo;
	}

	public void setMaibo(int maibo) {
		this.maibo = maibo;
	}
}
