package net.renmenex.OneSpeak.Tool;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Persisted form of one scheduled alarm, written by AlarmCache so the alarm can be set again later
 * with the same extras and trigger time.
 */
public final class OneSpeakAlarmInfo implements Serializable {
	private static final long serialVersionUID = -6124320920281083528L;

	public HashMap<String, Serializable> extras = new HashMap<String, Serializable>();
	/**
	 * Value on the SystemClock.elapsedRealtime() clock, not wall-clock time.
	 */
	public long triggerAtMillis;
	/** When the alarm was set, on the same clock; later than now only before a reboot. */
	public long setAtMillis;
}
