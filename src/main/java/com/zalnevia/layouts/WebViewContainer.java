package com.zalnevia.layouts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.zalnevia.base.WebViewJsInterface;

/**
 * Hosts a single MyWebView child. Settings, the JS interface and any pending content are applied
 * once, by _initWebView, as soon as both the web view and an interface are present.
 */
public class WebViewContainer extends FrameLayout {
    
    private static final String TAG = WebViewContainer.class.getName();

    protected MyWebView mWebView;
    protected String mWebContent;
    protected String mWebContentFile; // path to the html page of web content which should be loaded after webview initialization
    protected String mBaseUrl;
    protected boolean mIsInitialized;
    protected WebViewJsInterface mJsInterface;
    
    /**
     * Reloads the webView's webcontent
     */
    public void reload() {
        mWebView.reload();
    }
    
    public void setWebContentFile(String pathToloadWebContent) {
        if(mIsInitialized)
            mWebView.loadUrl("file://" + pathToloadWebContent);
        else mWebContentFile = pathToloadWebContent;
    }
    
    /**
     * Erases webView's content
     */
    public void clearView() {
        if(mWebView != null)
            mWebView.clearView();
    }
    
    /**
     * Initializes the webView with the given javascript interface, or keeps the interface
     * until the webView is inflated.
     */
    public void initWebView(WebViewJsInterface jsInterface, String baseUrl) {
        // If the web view is not inflated yet, the interface waits for onFinishInflate.
        mBaseUrl = baseUrl;  // must set baseUrl before web view is initialized
        if(mWebView == null)
            mJsInterface = jsInterface;
        else _initWebView(jsInterface);
    }

    /**
     * Gets web view relative vertical scroll offset in pixels
     */
    public int getWebScrollY() {
        return mWebView.getScrollY();
    }

    /**
     * Sets scroll position in webView
     * @param scrollY
     */
    public void setWebScrollY(final int scrollY) {
        // A content height of 0 means nothing is laid out yet. Scrolling then would be lost, so it
        // retries every 100 ms until content is present, while this container holds the web view.
        if(mWebView.getContentHeight() > 0) { // content is loaded
            mWebView.scrollTo(0, scrollY);
        }
        else { // retry later until content is loaded
            final MyWebView webView = mWebView;
            mWebView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if(mWebView == webView)
                        setWebScrollY(scrollY);
                }
            }, 100);
        }
    }
    
    public void hideWebView() {
        mWebView.setVisibility(View.INVISIBLE);
    }
 
    @SuppressLint("SetJavaScriptEnabled")
    protected void _initWebView(WebViewJsInterface jsInterface) {
        mWebView.getSettings().setLightTouchEnabled(false);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        // Together with overview mode and wide view port, this opens the page zoomed out to its
        // full width.
        mWebView.setInitialScale(1);
        
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // Returning true marks page console messages as handled, so they are not passed on
                // to the default logging.
                return true;
            }
        });
        
        // Page scripts reach the interface under the global name "Delo".
        mWebView.addJavascriptInterface(jsInterface, "Delo");
        
        // Set before loading so that later setWebContentFile calls load directly instead of
        // queuing.
        mIsInitialized = true;

        // Inline content takes precedence over the file, and only one of them loads. The pending
        // value is cleared so it loads once only.
        if (!TextUtils.isEmpty(mWebContent)) {
            mWebView.loadDataWithBaseURL(mBaseUrl, mWebContent, "text/html", "UTF-8", null);
            mWebContent = null;
        }
        else if(!TextUtils.isEmpty(mWebContentFile)) {
            mWebView.loadUrl("file://" + mWebContentFile);
            mWebContentFile = null;
        }
    }
    
    @Override
    protected void onFinishInflate() {
        // initialize the inflated webview if a javascript interface is already waiting
        mWebView = (MyWebView) getChildAt(0);
        if(mJsInterface != null) {
            _initWebView(mJsInterface);
            mJsInterface = null;
        }
    }
    
    /**
     * Adds web view reference into this containers view hierarchy
     * @param mWebView
     */
    public void setWebView(MyWebView mWebView) {
        this.mWebView = mWebView;
        this.addView(mWebView);
        // initialize the web view if a javascript interface is already waiting
        if(mJsInterface != null) {
            _initWebView(mJsInterface);
            mJsInterface = null;
        }
    }
    
    /**
     * Removes webView from this conatiners view hierarchy. From now on, reference to webView is held only by the caller 
     */
    public MyWebView removeWebView() {
        // After this, reload, scrolling and hideWebView need a new web view set first. clearView
        // alone tolerates the null.
        MyWebView resp = mWebView;
        mWebView = null;
        this.removeAllViews();
        return resp;
    }

    public MyWebView replaceWebView(MyWebView newWebView) {
        // The previous view, possibly null, is handed back to the caller.
        MyWebView resp = mWebView;
        this.removeAllViews();
        this.addView(newWebView);
        mWebView = newWebView;
        return resp;
    }
    
    protected void init() {
        mWebView = null;
        mWebContent = null;
        mBaseUrl = null;
        mIsInitialized = false;
        mJsInterface = null;
    }
    
    

    public WebViewContainer(Context context) {
        super(context);
        init();
    }

    public WebViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WebViewContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    
    /**
     * Gets webview child view
     */
    public WebView getWebView() {
        return mWebView;
    }
}
