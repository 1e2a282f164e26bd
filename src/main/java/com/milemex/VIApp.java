/*
 * Runs a full-screen landscape camera screen that passes each preview frame to the native VIEngine
 * library and paints the engine's result over the live image. onResume opens the camera and
 * installs a preview callback that feeds each frame to the engine, copies the engine's per-row
 * pixel data into VIDrawView's bitmap, and sets the overlay's status text and measurement; onPause
 * detaches and releases the camera. The focus and camera keys step a small state in nKeyFocus, so
 * a capture fires at most once per camera-key press after a focus press. onCapture either reuses
 * the overlay bitmap or takes a JPEG, and onCaptureProcess lays the overlay over that source and
 * saves the result to external storage.
 */
package com.milemex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class VIApp extends Activity {
	/**
	 * Loads the native VIEngine library when the class initializes, before any native method below
	 * can be called.
	 */
	static
	{
        System.loadLibrary("VIEngine");
	}
	public native int EngineTest();
	public native int EngineAddImage(byte[] data, int size, int nWidth, int nHeight);
	public native int[] EngineGetVIData(int nWidth, int nHeight, int y);
	public native byte EngineGetVI(int x, int y);
	public native float EngineMeasurement();
	public native void  EngineMeasurementRestsart();
	public native float EngineGetFPS();
	public native void  EngineReset();
	public native void  EngineSetMode(int mode);
	public native int   EngineGetMode();
	public native void  EngineSetModeAF(int mode);
	public native int   EngineGetModeAF();

    /**
     * Menu item ids handled by onCommand; FINISH returns result code 1 to the calling activity.
     */
    public static final int ID_MENU_BACK = 2;
    public static final int ID_MENU_FINISH = 3;
    private VIDrawView  mDraw;
    private VICameraView mPreview;
    int numberOfCameras;
    int cameraCurrentlyLocked;
    int defaultCameraId;
    boolean bIsAutoFocusStarted = false;
    boolean bIsAutoFocused = false;    
    /**
     * Key state: 0 idle, 1 after the focus key, 2 once the camera key has captured; releasing
     * either key sets it back to 0.
     */
    int nKeyFocus = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The no-title request comes before setContentView, since Android needs window features
        // set before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        
        mPreview = new VICameraView(this);
        mDraw = new VIDrawView(this);
        
        // The preview is the base content and the draw view is added after it, so the overlay is
        // painted on top of the camera image.
        setContentView(mPreview);
        addContentView(mDraw, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    	
        numberOfCameras = 1;
    	// The mode is read back through EngineGetMode in onCapture, where a positive value skips
    	// taking a picture.
    	EngineSetMode(2); 
    	defaultCameraId = 0; 
    }

    // Copies the engine's current result rows into the overlay bitmap
    protected void onPeekResult(int w, int h)
    {
		mDraw.rView = new Rect(mPreview.rView);
		mDraw.setBitmap(w, h);

		for(int y = 0; y < h; y++)
		{
			// A null row is skipped, leaving that row's pixels as they were in the reused bitmap.
			mImg = EngineGetVIData(w, h, y);
			
			if (mImg != null)
				mDraw.mBitmap.setPixels(mImg, 0, w, 0, y, w, 1);
		}
    }

    int nFrame = 0;
    int[] mImg = null;
    Camera mCamera;
    @Override
    protected void onResume() {
        super.onResume();

        // Open the default i.e. the first rear facing camera.
    	mCamera =  Camera.open();
    	cameraCurrentlyLocked = defaultCameraId;
        mPreview.setCamera(mCamera);
        mCamera.setPreviewCallback(new Camera.PreviewCallback() {
            // Called for each frame previewed
            public void onPreviewFrame(byte[] data, Camera cam) {
            	
            	// The preview size is read on every frame, so w and h match the buffer just
            	// delivered.
            	Camera.Parameters param = cam.getParameters();
            	Camera.Size  size = param.getPreviewSize();
            	int   w = size.width;
            	int   h = size.height;
            		 
            	EngineAddImage(data, data.length, w, h);
            	// Read right after the frame is fed; VIDrawView shows the value only when it is
            	// positive.
            	mDraw.mMeasurement = EngineMeasurement();
 
        		mDraw.rView = new Rect(mPreview.rView);
        		// setBitmap reallocates only on a size change, so the rows below are written into
        		// the same bitmap each frame.
        		mDraw.setBitmap(w, h);
 
        		for(int y = 0; y < h; y++)
        		{
        			mImg = EngineGetVIData(w, h, y);
        			
        			if (mImg != null)
        				mDraw.mBitmap.setPixels(mImg, 0, w, 0, y, w, 1);
        		}
        		
    			// FPS is rounded to one decimal: 14.96 becomes 149.6 + 0.5 = 150.1, truncated to
    			// 150, then divided to 15.0.
    			mDraw.mText = nFrame + " " + w + "x" + h + " " + (int)(EngineGetFPS()*10.0f + 0.5f)/10.0f;
    			mDraw.mText += bIsAutoFocusStarted?" FOCUS":"";

				mDraw.invalidate();
 
            	nFrame++;
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Because the Camera object is a shared resource, it's very
        // important to release it when the activity is paused.
        if (mCamera != null) {
        	// The callback is detached first, so no frame reaches the engine or the overlay after
        	// the camera is released.
        	mCamera.setPreviewCallback(null);
        	mPreview.setCamera(null);
            mCamera.release();
            mCamera = null;
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
 
        menu.add(0, ID_MENU_BACK, 0, getString(R.string.menu_back));
        menu.add(0, ID_MENU_FINISH, 0, getString(R.string.menu_finish));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (onCommand(item.getItemId())) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }    

    public boolean onTouchEvent(MotionEvent event) {
    	// A touch resets the engine only while the camera is open, and every touch is consumed.
    	if( mCamera != null)
    		EngineReset();
	    return true;
    }  

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean done = true;
        
        switch (keyCode) {
        // The camera key takes one picture as it moves nKeyFocus from 1 to 2, after the focus key
        // and while no measurement is shown. The key is consumed either way.
        case KeyEvent.KEYCODE_CAMERA:
        	if(mDraw.mMeasurement < 0)
        	{
	        	if(nKeyFocus <  2)
	        	{
	        		if(nKeyFocus == 1)
	        		{
	        			nKeyFocus = 2;
	        			onCapture();
	        		}
	        	}
        	}
        	
        	break;

        case KeyEvent.KEYCODE_FOCUS:
            // Only the idle state moves to 1, so after a capture the camera key stays disarmed
            // until a key is released.
            if(nKeyFocus == 0)
            	nKeyFocus = 1;
            onAutoFocus();
            break;
            
        default:
        	done = super.onKeyDown(keyCode, event);
        }
        return done;
    }     
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_CAMERA:
        	// Releasing either key returns to idle, so the next capture needs a new focus press.
        	nKeyFocus = 0;
            break;
        case KeyEvent.KEYCODE_FOCUS:
        	nKeyFocus = 0;
        	break;
        }
        return super.onKeyUp(keyCode, event);
    }       

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return super.onKeyLongPress(keyCode, event);
    }    
    
    private class AutoFocusCallBackImpl implements Camera.AutoFocusCallback {
    	
		/**
		 * Runs when autofocus ends and clears the started flag, so the next focus press can start
		 * another cycle.
		 */
		public void onAutoFocus(boolean success, Camera camera) {			
			bIsAutoFocused = success;
			bIsAutoFocusStarted = false;
		}
	}
    
    protected void onAutoFocus() {
    	// The flag blocks a second autoFocus call while one is running; only the callback clears
    	// it.
    	if (!bIsAutoFocusStarted) {
    		mCamera.autoFocus(new AutoFocusCallBackImpl());
    		bIsAutoFocusStarted = true;
    	}
    }

    protected void Alert(CharSequence str)
    {    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);

    	builder.setMessage(str)
    		   .setNeutralButton("OK", null);
    	AlertDialog alert = builder.create();
    	alert.show();    	
    }
    
    protected boolean onCommand(int id) {
        boolean done = true;

        switch (id) {
        case ID_MENU_BACK:
            setResult(Activity.RESULT_CANCELED);
            finish();
            break;
            
        case ID_MENU_FINISH:
            // Result code 1 makes VIAppMain finish as well.
            setResult(1);
            finish();
            break;

        default:
            done = false;
            break;
        }
        return done;
    }

    protected void onCapture() 
    {
    	int nMode = EngineGetMode();
    	    	    	    	    	
    	int w = mDraw.mBitmap.getWidth();
    	int h = mDraw.mBitmap.getHeight();

    	// Refreshes the overlay from the engine first; mBitmap must already exist, which holds
    	// once a preview frame has been processed.
    	onPeekResult(w, h);
    	
    	// A positive mode composites the overlay with itself; otherwise a full picture is taken
    	// and handled in jpegCallback.
    	if(nMode > 0)
    	{
    		onCaptureProcess(mDraw.mBitmap);
    	}
    	else
    	{
    		mCamera.takePicture(null, null, jpegCallback);
    	}
 
    }

    Camera.PictureCallback jpegCallback = new Camera.PictureCallback() 
    {
        public void onPictureTaken(byte[] data, Camera camera) 
        {
        	// decodeByteArray returns null when the data can't be decoded, and that case is
        	// reported in a dialog.
        	Bitmap imgSrc = BitmapFactory.decodeByteArray(data,0, data.length);
    	
        	if(imgSrc != null)
        		onCaptureProcess(imgSrc);
        	else
        		Alert("Capture error!");
 
        	// Preview stops after takePicture, so it is restarted here for frames to keep reaching
        	// the engine.
        	mCamera.startPreview();
        }  
    };
    
    
    /**
     * Packs the channels with red in the lowest byte: pack8888(1, 2, 3, 4) is 0x04030201.
     */
    private static int pack8888(int r, int g, int b, int a)
	{
		return (r << 0) | (g << 8) | (b << 16) | (a << 24);
	}
 
	protected void onCaptureProcess(Bitmap imgSrc)
	{   		
		// The output goes to image/aura/VI_<millis>.jpg under external storage.
		File  f_path= new File(Environment.getExternalStorageDirectory(),  "image");
  		File  f_path2 = new File(f_path,  "aura");
  		File  f = new File(f_path2,  "VI_"+ System.currentTimeMillis() +".jpg");
  		
		int aw = mDraw.mBitmap.getWidth();
		int ah = mDraw.mBitmap.getHeight();
    	int w = imgSrc.getWidth();
    	int h = imgSrc.getHeight();
    	
    	// The output takes the overlay's size whatever the source size.
    	Bitmap img = Bitmap.createBitmap(aw, ah, Bitmap.Config.ARGB_8888);
    	
		for(int y = 0; y < ah; y++)
		{
			// Nearest-neighbour scaling: with a 320x240 overlay and a 2048x1536 picture, y 60 maps
			// to 60*1536/240 = 384 and x 100 maps to 100*2048/320 = 640.
			int ny = y*h/ah;
			
			for(int x = 0; x < aw; x++)
			{
				int nx = x*w/aw;
				int v = mDraw.mBitmap.getPixel(x, y);
				
				// Any nonzero overlay pixel wins; zero, which is fully transparent black, shows
				// the source pixel instead.
				if(v != 0)
					img.setPixel(x, y, v);
				else
					img.setPixel(x, y, imgSrc.getPixel(nx, ny));
			}
		}
    	
		try
		{
			// mkdirs on the inner folder also creates the outer one; if it fails, opening the
			// stream throws and the IOException is shown.
			f_path2.mkdirs();
			f_path.mkdirs();
			
			try (OutputStream fos = new FileOutputStream(f))
			{    				
				// JPEG at quality 75; try-with-resources closes the stream.
				img.compress(Bitmap.CompressFormat.JPEG, 75, fos);
				fos.flush();
			} 
			catch(IOException e) 
			{
				Alert(e.toString());
			}    			
		}
		catch(SecurityException e)
		{
			Alert(e.toString());
		}    		
	}

}
