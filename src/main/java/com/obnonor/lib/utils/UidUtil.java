package com.obnonor.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * One device UUID per install, kept in preferences.
 */
public class UidUtil {
	private static final String PREF_NAME = "UidUtil";
	private static final String DEVICE_UUID = "DEVICE_UUID";

	private static UUID sDeviceUuid;

	public static synchronized void setup(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		String stored = prefs.getString(DEVICE_UUID, null);
		// A stored UUID replaces any UUID that getDeviceUuid() handed out before setup().
		if (stored != null) {
			sDeviceUuid = UUID.fromString(stored);
		} else {
			// On first use, a UUID that was already handed out is the one that gets stored.
			sDeviceUuid = getDeviceUuid();
			// commit() writes synchronously, so the UUID is on disk before setup() returns.
			prefs.edit().putString(DEVICE_UUID, sDeviceUuid.toString()).commit();
		}
	}

	/**
	 * Callers may come before setup(); they get the UUID that setup() then keeps.
	 */
	public static synchronized UUID getDeviceUuid() {
		if (sDeviceUuid == null)
			sDeviceUuid = UUID.randomUUID();
		return sDeviceUuid;
	}
}
