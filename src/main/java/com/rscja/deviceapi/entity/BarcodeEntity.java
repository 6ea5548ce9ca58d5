/*
 * Carries one decode result from a decoder to its caller: the data as text and as raw bytes, a
 * symbology number and name, the decode time and the result code.
 */
package com.rscja.deviceapi.entity;

/**
 * One decode result. Result codes: 1 success, 0 timeout, -1 cancelled, -2 failure (the Honeywell
 * decoder reports failure as -3).
 */
public class BarcodeEntity {
	/**
	 * Stored and returned as the same array reference, with no copy made.
	 */
	private byte[] barcodeBytesData;
	private String barcodeData;
	private int barcodeSymbology;
	private String barcodeName;
	private int decodeTime;
	private int resultCode;

	public BarcodeEntity() {
	}

	/**
	 * Sets only the outcome and the time; data, symbology and name stay null or zero.
	 */
	public BarcodeEntity(int resultCode, int decodeTime) {
		this.resultCode = resultCode;
		this.decodeTime = decodeTime;
	}

	public byte[] getBarcodeBytesData() {
		return barcodeBytesData;
	}

	public void setBarcodeBytesData(byte[] barcodeBytesData) {
		this.barcodeBytesData = barcodeBytesData;
	}

	public String getBarcodeData() {
		return barcodeData;
	}

	public void setBarcodeData(String barcodeData) {
		this.barcodeData = barcodeData;
	}

	public int getBarcodeSymbology() {
		return barcodeSymbology;
	}

	public void setBarcodeSymbology(int barcodeSymbology) {
		this.barcodeSymbology = barcodeSymbology;
	}

	public String getBarcodeName() {
		return barcodeName;
	}

	public void setBarcodeName(String barcodeName) {
		this.barcodeName = barcodeName;
	}

	public int getDecodeTime() {
		return decodeTime;
	}

	public void setDecodeTime(int decodeTime) {
		this.decodeTime = decodeTime;
	}

	public int getResultCode() {
		return resultCode;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}
}
