/*
 * Entry screen that shows a localized HTML page in a WebView and offers menu items to enter the
 * camera activity or open help. isExpired runs first and decides both which page is loaded (the
 * normal one or its "_e" variant) and whether the Enter item exists. The menu opens as soon as the
 * window attaches, and again whenever VIApp returns anything other than result 1; result 1 closes
 * this screen too.
 */
package com.milemex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import java.io.File;
import java.util.Date;

public class VIAppMain extends Activity {
    public static final int ID_MENU_ENTER = 2;
    public static final int ID_MENU_HELP = 3;
    protected WebView mView;
    /** Called when the activity is first created. */
    protected void onCreate(Bundle icicle) {
        // Set before super.onCreate, so the page choice and the menu both see the final value.
        bEpired = isExpired();
    	super.onCreate(icicle);
    	// The locale string starts with the language code, so "ko_KR" picks the Korean page, and
    	// any language other than Russian or Korean gets English.
    	String  lang = getResources().getConfiguration().locale.toString();

        mView = new WebView(this);
        if(!bEpired)
        {
        	if(lang.startsWith("ru"))
        		mView.loadUrl("file:///android_asset/main_text_ru.html");
	        else if(lang.startsWith("ko"))
	        	mView.loadUrl("file:///android_asset/main_text_ko.html");
	        else
        		mView.loadUrl("file:///android_asset/main_text_en.html");
        }
        else
        {
        	if(lang.startsWith("ru"))
	        	mView.loadUrl("file:///android_asset/main_text_ru_e.html");
	        else if(lang.startsWith("ko"))
	        	mView.loadUrl("file:///android_asset/main_text_ko_e.html");
	        else
	        	mView.loadUrl("file:///android_asset/main_text_en_e.html");
        }
	    setContentView(mView);
    }
    
    public void onAttachedToWindow()   {
        super.onAttachedToWindow();
        // The screen starts with its choices shown.
        openOptionsMenu();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        if(!bEpired)
        	menu.add(0, ID_MENU_ENTER, 0, getString(R.string.menu_enter));
        menu.add(0, ID_MENU_HELP, 0, getString(R.string.menu_help));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (onCommand(item.getItemId())) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected boolean onCommand(int id) {
        boolean done = true;

        switch (id) 
        {
	        case ID_MENU_ENTER:
	        	// Checked again here even though the item is only added when not expired.
	        	if(!bEpired)
	        		onEnter();
	            break;
	            
	        case ID_MENU_HELP:
	            onHelp();
	            break;
	
	        default:
	            done = false;
	            break;
        }
        return done;
    }

    protected void onEnter() 
    {
        Intent intent = new Intent(this, VIApp.class);
        startActivityForResult(intent, 1); 
    }    

    protected void onHelp() 
    {
        Intent intent = new Intent(this, VIHelp.class);
        startActivity(intent); 
    }    

    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        // Only result 1 for request 1, sent by VIApp's finish item, closes this screen; any other
        // return reopens the menu.
        if(requestCode != 1 || resultCode != 1)
        	openOptionsMenu();
        else
        	finish();
    }
    
    public void Alert(CharSequence str)
    {    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);

    	builder.setMessage(str)
    		   .setNeutralButton("OK", null);
    	AlertDialog alert = builder.create();
    	alert.show();    	
    }

    /**
     * Starts true but is overwritten at the top of onCreate.
     */
    private boolean bEpired = true;

    // Expired when the app's private directory is older than 31 days
    private boolean isExpired()
    {
    	File file = getDir("Milemex_ACMV", Context.MODE_PRIVATE);
    	Date date_time = new Date();
    	long mms = date_time.getTime();
    	// Age in seconds since the directory was last modified.
    	long  dt = (mms - file.lastModified())/1000;
    	
    	try
    	{
	    	if(!file.isDirectory())
	    		return  false;

    		// 31 days is 2,678,400 seconds; a non-directory or a SecurityException counts as not
    		// expired.
    		return dt > 31*24*60*60 ? true : false;
    	}
    	catch(SecurityException e)
    	{

    	}    		
    	
    	return  false;
    }
}
