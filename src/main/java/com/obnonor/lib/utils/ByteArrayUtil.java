package com.obnonor.lib.utils;

public class ByteArrayUtil {

	/**
	 * Index of the first complete match of pattern in data, or -1.
	 */
	public static int search(byte[] data, byte[] pattern) {
		// data must not be null.
		return search(data, pattern, 0, data.length);
	}

	/**
	 * Index of the first complete match of pattern in data[startIndex, endIndex), or -1.
	 */
	public static int search(byte[] target, byte[] seq, int startIndex, int endIndex) {
		// Stops early enough that the last comparison stays inside the range, so a partial start
		// code at the end is not matched.
		endIndex -= (seq.length - 1);
		// With an empty pattern, startIndex is returned whenever startIndex <= endIndex.
		for (int i = startIndex; i < endIndex; ++i) {
			int match = i;
			for (int j = 0; j < seq.length; ++j) {
				if (target[i + j] != seq[j]) {
					match = -1;
					break;
				}
			}
			if (match >= 0) {
				return match;
			}
		}
		return -1;
	}
}
