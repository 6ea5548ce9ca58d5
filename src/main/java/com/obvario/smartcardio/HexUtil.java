/*
 * Formats bytes as uppercase hex pairs separated by single spaces, so {0x0A, 0xFF} gives "0A FF"
 * and an empty array gives "".
 */
package com.obvario.smartcardio;

class HexUtil
{
	private static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

	static String toHex(byte[] data)
	{
		StringBuilder sb = new StringBuilder(data.length * 3);
		for (int i = 0; i < data.length; i++) {
			// Masking turns a negative byte such as -1 into 255 before the nibbles are split.
			int v = data[i] & 0xff;
			if (i != 0) {
				sb.append(" ");
			}
			sb.append(hexDigits[v >>> 4]);
			sb.append(hexDigits[v & 0xf]);
		}
		return sb.toString();
	}
}
