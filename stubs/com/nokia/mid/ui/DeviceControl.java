// Stand-in for the Nokia UI API device class that handsets provide and no package registry
// serves. Nothing can vibrate here: the last request is kept where a test can read it.
package com.nokia.mid.ui;

public class DeviceControl {

	public static int lastVibraFrequency;

	public static long lastVibraDuration;

	public static void startVibra(int freq, long duration) {
		lastVibraFrequency = freq;
		lastVibraDuration = duration;
	}
}
