/*
 * Transparent overlay drawn above the camera preview; VIApp writes rView, mBitmap, mText and
 * mMeasurement directly and then invalidates. onDraw stretches the bitmap into rView and prints
 * the status text near its corner. When the measurement is positive, it places the rounded number
 * and one of five captions using a rect scaled to the value.
 */
package com.milemex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

class VIDrawView extends View {
	public Rect   rView = null;
	public Bitmap mBitmap = null;
	public String mText;
	/**
	 * Negative means no measurement; VIApp's camera key captures only while it is below zero.
	 */
	public float  mMeasurement = -1;

	public VIDrawView (Context context) {
		super(context);
		setKeepScreenOn(true);
	}
	
	public void setBitmap(int w, int h)
	{
		// Reallocates only when the size changes, so frames of equal size reuse one bitmap.
		if(mBitmap == null || w != mBitmap.getWidth() || h != mBitmap.getHeight())
			mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	}
	
	protected void onDraw(Canvas c) {		
 		Rect  r = rView;

		if(mBitmap != null)
		{
			Matrix mMatrix = null;
			Matrix mtx = c.getMatrix();
			
			// For a taller-than-wide view such as 480x800 at the origin, r becomes (-160, -80,
			// 640, 880): width of the view's height, twice its width tall.
			if(mtx != null && r.width() < r.height())
			{
				mMatrix = new Matrix(mtx);				
				int cX = rView.centerX();
				int cY = rView.centerY();
		        
		        int nWidth = rView.width();
				int nHeight = rView.height();
				
				r = new Rect(cX - nHeight / 2, cY - nWidth, cX + nHeight / 2, cY + nWidth);
				
				// Both calls leave an identity matrix; the saved copy is restored after the bitmap
				// is drawn.
				mtx.setTranslate(0,0);
				mtx.setRotate(0, cX, cY);
				c.setMatrix(mtx);
			}
			
			c.drawBitmap(mBitmap, null, r, null);

			if(mMatrix != null)
				c.setMatrix(mMatrix);
		}
		
		if(rView != null)
		{
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.RED);
			c.drawText(mText, rView.left+10, rView.top+10, paint);

			if(mMeasurement > 0)
			{
				Rect mr = rView;
				mr.right = mr.left + r.width()/10;
				// Height 480 and measurement 50 put the top (480 - 30) * 50 / 100 = 225 px above
				// the bottom.
				mr.top = mr.bottom - (int)((r.height() - 30)*mMeasurement/100);

				paint.setColor(Color.WHITE);
				paint.setTextSize(paint.getTextSize()*2);
				c.drawText(""+(int)(mMeasurement + 0.5f), mr.left, mr.centerY(), paint);

				paint.setColor(Color.RED);
				// The caption is picked by thresholds 80, 70, 60 and 50, with the last one
				// covering 50 and below.
				if(mMeasurement > 80)
					c.drawText("모든 걸 주고픈 사이 !", mr.right + 5, mr.bottom -20, paint);
				else if(mMeasurement > 70)
					c.drawText("두근두근 설레는 사이 !", mr.right + 5, mr.bottom -20, paint);
				else if(mMeasurement > 60)
					c.drawText("자꾸만 눈길이 가는 사이!", mr.right + 5, mr.bottom -20, paint);
				else if(mMeasurement > 50)
					c.drawText("바라만 보는 사이 !", mr.right + 5, mr.bottom -20, paint);
				else
					c.drawText("방심하는 사이 ~", mr.right + 5, mr.bottom -20, paint);
			
			}
		}
		
		
		super.onDraw(c);	
	}
}
