/*
 * Shows the camera preview on a surface; the preview starts only once both the camera from
 * setCamera and the surface exist, so whichever comes last starts it, and it stops when the
 * surface is destroyed. rView follows the view's size through onSizeChanged.
 */
package com.milemex;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

class VICameraView extends SurfaceView implements SurfaceHolder.Callback {
	// The part of the view where the preview shows; VIApp copies it to the overlay on every frame.
	public Rect   rView = new Rect();
	private Camera mCamera = null;
	private boolean bHasSurface = false;

	public VICameraView (Context context) {
		super(context);
		getHolder().addCallback(this);
		// The camera fills the surface itself on older devices.
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	// A null camera (VIApp's onPause) only drops it; the caller releases it.
	public void setCamera(Camera camera)
	{
		mCamera = camera;
		startPreview();
	}

	// The preview starts once both a surface and a camera are there.
	private void startPreview()
	{
		if(mCamera == null || !bHasSurface)
			return;
		try
		{
			mCamera.setPreviewDisplay(getHolder());
		}
		catch(IOException e)
		{
			// Without a display the preview stays unstarted; a later setCamera or surfaceCreated
			// tries again.
			return;
		}
		mCamera.startPreview();
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		rView.set(0, 0, w, h);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		bHasSurface = true;
		startPreview();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared before stopping so a later setCamera won't attach the surface that is going
		// away.
		bHasSurface = false;
		if(mCamera != null)
			mCamera.stopPreview();
	}
}
