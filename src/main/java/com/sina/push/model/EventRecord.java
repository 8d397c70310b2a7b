/*
 * A plain record of a named event with its duration and up and down values, plus a toString for
 * logging.
 */
package com.sina.push.model;

public final class EventRecord {
	public long duration;
	public long up;
	public long down;
	public String name;

	@Override
	public String toString() {
		return "EventRecord:[name=" + name + ",duration=" + duration + ",up="
				+ up + ",down=" + down + "]";
	}
}
