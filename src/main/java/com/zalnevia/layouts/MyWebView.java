/*
 * A WebView subclass with only the (Context, AttributeSet) constructor, so it can be declared in
 * layout XML.
 */
package com.zalnevia.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView that WebViewContainer hosts and HtmlViewerActivity moves between containers.
 */
public class MyWebView extends WebView {

	public MyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
