/*
 * Turns throwables and stack frames into plain strings: a full printed stack trace, the first line
 * of a multi-line text, or one line per frame. Each result is built through a PrintWriter writing
 * into a StringWriter.
 */
package com.lanviza.p;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.PrintWriter;
import java.io.StringWriter;

public class n {

	public static String a(Throwable throwable) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		ThrowableExtension.printStackTrace(throwable, pw);
		return sw.toString();
	}
	
	public static String a(String lines){
		// Returns the text before the first newline, e.g. "Error\n at x" gives "Error"; text with
		// no newline comes back unchanged.
		int firstEOL = lines.indexOf('\n');
		if(firstEOL >= 0) return lines.substring(0, firstEOL);
		else return lines;
	}

	public static String a(StackTraceElement[] stackTraceElements) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		printEach(stackTraceElements, pw);
		return sw.toString();
	}

	private static void printEach(StackTraceElement[] stackTraceElements, PrintWriter pw) {
		for (StackTraceElement ste : stackTraceElements) {
			// Each element is written in its toString form, one per line.
			pw.println(ste);
		}
	}
}
