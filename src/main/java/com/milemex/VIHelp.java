/*
 * Shows a help page in a WebView, picking the Russian, Korean or English asset from the start of
 * the locale string, with English as the fallback for every other language.
 */
package com.milemex;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class VIHelp extends Activity {
    protected WebView mView;
    /** Called when the activity is first created. */
    protected void onCreate(Bundle icicle) {
    	super.onCreate(icicle);

    	String  lang = getResources().getConfiguration().locale.toString();
    	
    	mView = new WebView(this);

    	if(lang.startsWith("ru"))
        	mView.loadUrl("file:///android_asset/help_text_ru.html");
        else if(lang.startsWith("ko"))
        	mView.loadUrl("file:///android_asset/help_text_ko.html");
        else
        	mView.loadUrl("file:///android_asset/help_text_en.html");
        	
	    setContentView(mView);
	}
}
