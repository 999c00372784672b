/*
 * Walks Android view hierarchies depth-first, visiting ViewGroup children in child index order.
 * One walker builds an indented text dump. Others collect views by class, by class-name prefix or
 * by id into a shared result list, or test whether one view contains another. The last builds a
 * tree of s objects from geometry, flags and text, masking sensitive text. Small helpers find a
 * view's index in its parent and climb to the outermost root view.
 */
package com.lanviza.p;

import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class t {

	/**
	 * Each nesting level adds four spaces of indent, so a grandchild's line starts with 8 spaces.
	 * A line shows class, id, screen position, measured size and flags, and the children's lines
	 * follow it.
	 */
	private static String dump(View view, int level) {
		StringBuilder sb = new StringBuilder(32);

		for (int i = 0; i < level; i++){
			sb.append(' ');
		}

		sb.append(view.getClass().toString());
		sb.append(" #");
		sb.append(view.getId());
		sb.append(' ');

		// getLocationOnScreen fills x at index 0 and y at index 1.
		int locationOnScreen[] = new int[2];
		view.getLocationOnScreen(locationOnScreen);

		// Flags gather here and are appended after the geometry, while the surface-type markers
		// below go straight into sb ahead of it.
		String text = "";

		if (view instanceof TextView) {
			text +=" TextView.text='" + ((TextView)view).getText() + "'";
		}

		if (view.willNotCacheDrawing()){
			text +=" willNotCacheDrawing";
		}

		if (view.willNotDraw()) {
			text +=" willNotDraw";
		}

		if (view.getVisibility() != View.VISIBLE){
			text += " visibility=" + view.getVisibility();
		}

		if(!view.isShown()){
			text += " !isShown";
		}


		if (view instanceof GLSurfaceView) {
			sb.append(" GLSurfaceView");
		}

		if (view instanceof SurfaceView) {
			sb.append(" SurfaceView");

			String className = view.getClass().getName();
			// Surface classes whose full name starts with "maps." get an extra map tag.
			if (className.startsWith("maps.")) {
				sb.append(" GoogleMaps");
			}
		}

		// TextureView only exists from API 14 on, so the instanceof check is guarded by the SDK
		// version.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			if (view instanceof TextureView) {
				sb.append(" TextureView");
			}
		}

		sb.append(" ("+ locationOnScreen[0] +","+ locationOnScreen[1] +" "
				+ view.getMeasuredWidth() +"x"+ view.getMeasuredHeight() +")" + text);

		if (view instanceof WebView) {
			WebView wv = (WebView) view;
			sb.append(" url: ");
			sb.append(wv.getUrl());
		}

		sb.append('\n');

		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			for (int i = 0; i < vg.getChildCount(); i++){
				sb.append(dump(vg.getChildAt(i), level + 4));
			}
		}

		return sb.toString();
	}

	public static String a(View view) {
		return dump(view, 0);
	}





	/**
	 * Returns the top view's class name followed by one nested list of its shown children. Child
	 * ViewGroups appear as their full text dump from a(View), not as nested lists. A top view that
	 * is not shown yields an empty list.
	 */
	public static List b(View topView) {
		List visibleChildren = new ArrayList();

		if (topView.isShown()) {

			visibleChildren.add(topView.getClass().getName());

			if (topView instanceof ViewGroup) {

				ViewGroup vg = (ViewGroup) topView;
				List visibleSubChildren = new ArrayList();

				for (int i = 0; i < vg.getChildCount(); i++) {
					View child = vg.getChildAt(i);
					if (child.isShown()) {
						if (child instanceof ViewGroup) {
							visibleSubChildren.add(a(child));
						} else {
							visibleSubChildren.add(child.getClass().getName());
						}
					}
				}

				visibleChildren.add(visibleSubChildren);

			}
		}

		return visibleChildren;
	}

	/**
	 * Adds the view itself before its descendants, so results come in pre-order; isInstance also
	 * matches subclasses.
	 */
	private static List collectByClass(View topView, Class aClass, List result) {

		if (aClass.isInstance(topView)){
			result.add(topView);
		}

		if (topView instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) topView;
			int nchilds = vg.getChildCount();
			for(int i=0; i< nchilds; i++) {
				View child = vg.getChildAt(i);
				collectByClass(child, aClass, result);
			}
		}

		return result;
	}

	public static List a(View v, Class vclass) {
		List result = new ArrayList();
		collectByClass(v, vclass, result);
		return result;
	}





	private static List collectByClassName(View topView, String className, List result) {
		String topViewClassName = topView.getClass().getName();

		// Matching is by prefix of the fully qualified name, so "android.widget" matches every
		// class in that package.
		if (topViewClassName.startsWith(className)){
			result.add(topView);
		}

		if (topView instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) topView;
			int nchilds = vg.getChildCount();
			for(int i=0; i< nchilds; i++) {
				View child = vg.getChildAt(i);
				collectByClassName(child, className, result);
			}
		}

		return result;
	}

	public static List a(View v, String className) {
		List result = new ArrayList();
		collectByClassName(v, className, result);
		return result;
	}


	/**
	 * The parent must be a non-null ViewGroup because getParent is cast to one; the child is found
	 * by reference comparison.
	 */
	public static int c(View child) {
		ViewGroup childParent = (ViewGroup) child.getParent();
		int childIndex = 0;

		int nchilds = childParent.getChildCount();
		for(int i=0; i< nchilds; i++) {
			if (childParent.getChildAt(i) == child) {
				childIndex = i;
				break;
			}
		}

		return childIndex;
	}


	/**
	 * Identity search over topView and all its descendants; it returns as soon as the first match
	 * is found.
	 */
	public static boolean a(View topView, View v) {
		if (topView == v){
			return true;
		}

		if (topView instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) topView;
			int nchilds = vg.getChildCount();

			for(int i=0; i< nchilds; i++) {
				View child = vg.getChildAt(i);
				if (a(child, v)) {
					return true;
				}
			}
		}

		return false;
	}

	public static View d(View view) {

		// take oldest enclosing view
		View rootView = view;
		// Calls getRootView repeatedly until it returns the same view, so the loop ends at a view
		// whose root is itself.
		while (rootView.getRootView() != null && rootView != rootView.getRootView()) {
			rootView = rootView.getRootView();
		}

		return rootView;
	}


	/** returns all views matching id */
	public static List a(View topView, int id){
		// Results come in pre-order; passing View.NO_ID collects every view that has no id.
		List result = new ArrayList();
		collectById(topView, id, result);

		return result;
	}

	private static List collectById(View topView, int id, List result) {

		if ( topView.getId() == id){
			result.add(topView);
		}

		if (topView instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) topView;
			int nchilds = vg.getChildCount();
			for(int i=0; i< nchilds; i++) {
				View child = vg.getChildAt(i);
				collectById(child, id, result);
			}
		}

		return result;
	}
	
	/**
	 * Builds one s node per view and recurses into the children in index order, passing each
	 * child's node to the parent node through element.a.
	 */
	public static s a(View view, Set obfuscateIds){
		s element = new s();
		
		element.a(view.getClass().toString());
		element.e(view.getVisibility());
		
		// position on screen in absolute values
		int locationOnScreen[] = new int[2];
		view.getLocationOnScreen(locationOnScreen);
		element.a(locationOnScreen[0]);
		element.b(locationOnScreen[1]);
		
		// rect
		element.d(view.getMeasuredHeight());
		element.c(view.getMeasuredWidth());

		// content description
		element.c( view.getContentDescription() == null ? "" : view.getContentDescription().toString());

		// view id
		element.f(view.getId());
		
		// ui options
		float alpha = 1;
		// Below the checked version, alpha stays 1, meaning fully opaque.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			alpha = view.getAlpha();
		}
		element.a(alpha);
		element.a(view.isFocusable());
		element.b(view.isEnabled());


		if (view instanceof TextView) {
			TextView tv = (TextView)view;
			
			// anonymize (remove text) when the input type is a text password (0x81)
			// or the view id is in obfuscateIds
			boolean obfuscate = obfuscateIds.contains(view.getId());
			// 0x81 is the text class bit 0x1 plus the password variation bit 0x80. The test holds
			// whenever both bits are set, e.g. 0xE1 & 0x81 == 0x81, which also masks. The id
			// lookup relies on autoboxing getId() to Integer.
			if(!obfuscate && (tv.getInputType() & 0x81) != 0x81 ) {
				element.b(tv.getText() == null ? "" : tv.getText().toString());
			}else{
				element.b("*****");
			}
		}


		// parse leaf view hierarchy
		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			for (int i = 0; i < vg.getChildCount(); i++){
				s leaf = a(vg.getChildAt(i), obfuscateIds);
				element.a(leaf);
			}
		}
		
		return element;
	}
}
