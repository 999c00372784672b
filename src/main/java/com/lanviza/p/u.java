/*
 * Reads the root views of every attached window from the platform window manager through
 * reflection. A static initializer picks the class and the singleton field name for the running
 * API level. a() reads that singleton's mViews field and returns its views as an array, or returns
 * null on any failure.
 */
package com.lanviza.p;

import android.os.Build;
import android.view.View;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 *  Allows to retrieve the root views of all windows
 *  through the window manager via reflection.
 */
public class u {
	private static Class windowManagerClass;
	private static String instanceFieldName;

	static {
		try {
			// From API 17 the views live in WindowManagerGlobal; on earlier levels they live in
			// WindowManagerImpl.
			windowManagerClass = Class.forName(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
					? "android.view.WindowManagerGlobal"
					: "android.view.WindowManagerImpl");



			// The singleton field's name differs across three API ranges: 17 and up, 13 to 16, and
			// older.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				instanceFieldName = "sDefaultWindowManager";
			} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				instanceFieldName = "sWindowManager";
			} else {
				instanceFieldName = "mWindowManager";
			}
		} catch (ClassNotFoundException e) {

			// A missing class makes class initialization fail, so any later use of u throws
			// instead of returning null.
			throw new RuntimeException(e);

		} catch (SecurityException e) {
			// Here windowManagerClass stays null, and a() then returns null.
			ThrowableExtension.printStackTrace(e);
		}
	}


	public static View[] a() {
		try {
			Field viewsField = windowManagerClass.getDeclaredField("mViews");
			Field instanceField = windowManagerClass.getDeclaredField(instanceFieldName);
			viewsField.setAccessible(true);
			instanceField.setAccessible(true);

			// The field is static, so get takes null as its receiver.
			Object instance = instanceField.get(null);
			Object viewsObject = viewsField.get(instance);

			// The field holds an ArrayList on some API levels and an array on others, so both
			// shapes are handled.
			if (viewsObject instanceof ArrayList) {
				ArrayList < View > views = (ArrayList < View > ) viewsObject;
				View[] viewsArray = new View[views.size()];
				for (int i = 0; i < viewsArray.length; i++){
					viewsArray[i] = views.get(i);
				}
				return viewsArray;
			}
			return (android.view.View[]) viewsField.get(instance);
		} catch (Throwable t) {
			// Any reflection failure ends here, including a null class.
			return null;
		}
	}
}
