package com.lanviza;

public class LanvizaLog {
	/** Log tag of the com.lanviza classes. */
	public static final String TAG = "lanviza";
}
