/*
 * Parses a record entry from a string table into start and stop times and a hard disk count. A
 * missing key leaves its field at 0. A value that is not an integer makes Integer.parseInt throw
 * NumberFormatException.
 */
package com.bridanix.Bridanix_Camera_Viewer.LogBrowser;

import java.util.Hashtable;

public class DvrRecordTime {
	private static final String RECORD_HARD_DISK = "record_hdd";

	private static final String RECORD_START_TIME = "record_start";

	private static final String RECORD_STOP_TIME = "record_end";
	
	public DvrRecordTime(Hashtable<String, String> data) {
		if (data.get(RECORD_START_TIME) != null) {
			startTime = Integer.parseInt(data.get(RECORD_START_TIME));
		}
		
		if (data.get(RECORD_STOP_TIME) != null) {
			stopTime = Integer.parseInt(data.get(RECORD_STOP_TIME));
		}
		
		if (data.get(RECORD_HARD_DISK) != null) {
			int aCode = Integer.parseInt(data.get(RECORD_HARD_DISK));

			// Count the set bits of the hard disk mask
			numberOfHardDisk = 0;
			// Each set bit counts as one disk: a mask of 5 (binary 101) gives 2.
			while (aCode != 0) {
				if ((aCode & 1) != 0) {
					numberOfHardDisk++;
				}

				aCode >>= 1;
			}
		}
	}

	public Integer getHardDiskCount() {
		return numberOfHardDisk;
	}
	
	long startTime;
	
	long stopTime;
	
	int numberOfHardDisk;
}
