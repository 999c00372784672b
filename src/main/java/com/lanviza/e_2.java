package com.lanviza;

public class e_2 {
	/** Log tag of the com.lanviza classes. */
	public static final String a = "lanviza";
}
