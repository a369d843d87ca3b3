package com.obnomex.util;

/**
 * Renders text into an image with a given layout; built as withLayout(..).create().
 */
public class TextImageRenderer {

	private final int mLayoutRes;

	private TextImageRenderer(int a_LayoutRes) {
		mLayoutRes = a_LayoutRes;
	}

	public static TextImageRenderer withLayout(int a_LayoutRes) {
		return new TextImageRenderer(a_LayoutRes);
	}

	public TextImageRenderer create() {
		return this;
	}
}
