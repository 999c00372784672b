package com.lanviza.p;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of the view-tree snapshot that t.a(View, Set) builds: the values it reads off a view,
 * and one node per child in child order.
 */
public class s {
	private String className = "";
	/** "*****" when masked; stays "" for a view that is no TextView */
	private String text = "";
	private String contentDescription = "";
	/** position on screen */
	private int x;
	private int y;
	private int width;
	private int height;
	private int visibility;
	private int id;
	private float alpha = 1;
	private boolean focusable;
	private boolean enabled;
	private List children = new ArrayList();

	public void a(String className) {
		this.className = className;
	}

	public void b(String text) {
		this.text = text;
	}

	public void c(String contentDescription) {
		this.contentDescription = contentDescription;
	}

	public void a(int x) {
		this.x = x;
	}

	public void b(int y) {
		this.y = y;
	}

	public void c(int width) {
		this.width = width;
	}

	public void d(int height) {
		this.height = height;
	}

	public void e(int visibility) {
		this.visibility = visibility;
	}

	public void f(int id) {
		this.id = id;
	}

	public void a(float alpha) {
		this.alpha = alpha;
	}

	public void a(boolean focusable) {
		this.focusable = focusable;
	}

	public void b(boolean enabled) {
		this.enabled = enabled;
	}

	/** Appends a child node. */
	public void a(s child) {
		children.add(child);
	}
}
