/*
 * A WebView subclass whose four constructors each pass the incoming Context through
 * getFixedContext before handing it to the matching WebView super constructor. That helper returns
 * the context as given, so the view behaves like a plain WebView.
 */
package com.soldavan.player.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class LollipopFixedWebView extends WebView {

  public LollipopFixedWebView(Context context) {
    // getFixedContext has to be static because it runs inside the super() argument, before this
    // instance exists.
    super(getFixedContext(context));
  }

  public LollipopFixedWebView(Context context, AttributeSet attrs) {
    super(getFixedContext(context), attrs);
  }

  public LollipopFixedWebView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(getFixedContext(context), attrs, defStyleAttr);
  }

  public LollipopFixedWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(getFixedContext(context), attrs, defStyleAttr, defStyleRes);
  }

  // Passes the given context through unchanged.
  private static Context getFixedContext(Context context) {
    return context;
  }

}
