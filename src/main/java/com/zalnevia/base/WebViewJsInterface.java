/*
 * Declares one method page JavaScript can call with a JSON string.
 */
package com.zalnevia.base;

import android.webkit.JavascriptInterface;

public interface WebViewJsInterface {
    @JavascriptInterface
    void handleClick(String json);
}
