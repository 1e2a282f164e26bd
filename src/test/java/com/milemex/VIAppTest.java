/*
 * Robolectric tests, with native graphics, of the camera screen VIApp and its engine. Synthetic
 * NV21 frames go either straight into EngineAddImage or through the shadow camera's preview
 * callback. Results are read back as rows from EngineGetVIData, as pixels and status text of the
 * VIDrawView overlay, and as saved JPEG files. Each test starts from a newly set-up activity whose
 * engine is reset, so no frames carry over. Touch, the focus and camera keys, menu items and pause
 * are driven the way the system delivers them.
 */
package com.milemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

// Native graphics decode and encode pictures for real.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VIAppTest {
    /**
     * GREY has 0x64, that is 100, in each colour channel, the same level as the frames' background
     * luminance.
     */
    static final int W = 640, H = 480, GREY = 0xFF646464;
    ActivityController<VIApp> controller;
    VIApp app;
    VIDrawView draw;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(VIApp.class).setup();
        app = controller.get();
        // The overlay is the child at index 1 of the content frame.
        draw = (VIDrawView) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(1);
        // Clears anything the setup may already have fed to the engine.
        app.EngineReset();
    }

    // An NV21 frame of grey 100 whose square (100..199, 100..199) has the luminance given.
    static byte[] frame(int w, int h, int square) {
        // NV21 holds w × h luminance bytes and then w × h / 2 chroma bytes, so 640 × 480 gives
        // 307,200 + 153,600 = 460,800 bytes.
        byte[] data = new byte[w * h * 3 / 2];
        Arrays.fill(data, (byte) 100);
        for (int y = 100; y < 200; y++)
            Arrays.fill(data, y * w + 100, y * w + 200, (byte) square);
        return data;
    }

    ShadowCamera camera() {
        return shadowOf(app.mCamera);
    }

    @Test
    public void engineColoursWhatMoved() {
        app.EngineSetMode(0);
        // With no frame added there is nothing to return yet.
        assertNull(app.EngineGetVIData(W, H, 150));
        assertEquals(1, app.EngineAddImage(frame(W, H, 100), W * H * 3 / 2, W, H));
        assertEquals(1, app.EngineAddImage(frame(W, H, 200), W * H * 3 / 2, W, H));

        // Row 150 crosses the square, so index 150 is a pixel that went from 100 to 200, while
        // index 50 stayed at 100.
        int moved = app.EngineGetVIData(W, H, 150)[150];
        assertEquals(0xFF, moved >>> 24);
        assertNotEquals(GREY, moved);
        assertEquals(0, app.EngineGetVIData(W, H, 150)[50]);
        // Mode 2 keeps the colour of moved pixels but paints still ones GREY instead of leaving
        // them 0.
        app.EngineSetMode(2);
        assertEquals(moved, app.EngineGetVIData(W, H, 150)[150]);
        assertEquals(GREY, app.EngineGetVIData(W, H, 150)[50]);
        assertEquals(2, app.EngineGetMode());

        // Row H is one past the last row, and 320 × 240 differs from the stored 640 × 480, so both
        // give null.
        assertNull(app.EngineGetVIData(W, H, H));
        assertNull(app.EngineGetVIData(320, 240, 0));
        app.EngineReset();
        assertNull(app.EngineGetVIData(W, H, 0));
    }

    @Test
    public void engineRefusesAShortFrameAndStartsAfreshOnAnotherSize() {
        // A 10-byte buffer is far short of 460,800, so it is refused with 0 and leaves no data.
        assertEquals(0, app.EngineAddImage(new byte[10], 10, W, H));
        assertNull(app.EngineGetVIData(W, H, 0));
        app.EngineAddImage(frame(W, H, 100), W * H * 3 / 2, W, H);
        // A frame of another size replaces the 640 × 480 state, so only 320-wide rows come back
        // afterwards.
        app.EngineAddImage(frame(320, 240, 100), 320 * 240 * 3 / 2, 320, 240);
        assertNull(app.EngineGetVIData(W, H, 0));
        assertEquals(320, app.EngineGetVIData(320, 240, 0).length);
    }

    @Test
    public void previewFramesDrawTheOverlayAndStatus() {
        camera().invokePreviewCallback(frame(W, H, 100));
        camera().invokePreviewCallback(frame(W, H, 200));

        assertEquals(W, draw.mBitmap.getWidth());
        assertEquals(H, draw.mBitmap.getHeight());
        assertEquals(app.EngineGetVIData(W, H, 150)[150], draw.mBitmap.getPixel(150, 150));
        assertEquals(GREY, draw.mBitmap.getPixel(50, 150));
        // Expected status is a 1, the frame size and a number.
        assertTrue(draw.mText, draw.mText.matches("1 640x480 [0-9.]+"));
        assertFalse(draw.rView.isEmpty());

        // The view is portrait here; the overlay is centred on it.
        Rect[] to = new Rect[1];
        // The canvas records the destination rectangle instead of drawing, so its centre can be
        // compared with the view's.
        draw.onDraw(new Canvas(Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                to[0] = dst;
            }
        });
        assertEquals(draw.rView.centerX(), to[0].centerX());
        assertEquals(draw.rView.centerY(), to[0].centerY());
    }

    @Test
    public void touchFocusKeyMenuAndPause() {
        camera().invokePreviewCallback(frame(W, H, 100));
        // A touch is expected to discard the engine data gathered so far.
        app.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertNull(app.EngineGetVIData(W, H, 0));

        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FOCUS));
        assertTrue(camera().hasRequestedAutoFocus());
        camera().invokePreviewCallback(frame(W, H, 100));
        // While autofocus is pending, each frame's status ends with FOCUS; the success callback
        // clears it.
        assertTrue(draw.mText, draw.mText.endsWith(" FOCUS"));
        camera().invokeAutoFocusCallback(true, app.mCamera);
        camera().invokePreviewCallback(frame(W, H, 100));
        assertFalse(draw.mText, draw.mText.endsWith(" FOCUS"));

        shadowOf(app).clickMenuItem(VIApp.ID_MENU_BACK);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(app).getResultCode());
        assertTrue(app.isFinishing());
        shadowOf(app).clickMenuItem(VIApp.ID_MENU_FINISH);
        assertEquals(1, shadowOf(app).getResultCode());

        // Taken before pausing so the release check reads the camera that was in use.
        ShadowCamera released = camera();
        controller.pause();
        assertTrue(released.isReleased());
    }

    File[] focusThenCameraKey() {
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FOCUS));
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        File[] saved = new File(Environment.getExternalStorageDirectory(), "image/aura").listFiles();
        // listFiles gives null when the directory is absent, which counts here as no saved files.
        return saved == null ? new File[0] : saved;
    }

    @Test
    public void focusThenCameraKeySavesTheOverlayOnce() throws IOException {
        camera().invokePreviewCallback(frame(W, H, 100));
        File[] saved = focusThenCameraKey();
        // A second camera key with no new focus must not add a file.
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));

        assertEquals(1, saved.length);
        assertEquals(1, new File(Environment.getExternalStorageDirectory(), "image/aura").list().length);
        assertTrue(saved[0].getName(), saved[0].getName().matches("VI_[0-9]+\\.jpg"));
        byte[] jpeg = Files.readAllBytes(saved[0].toPath());
        assertEquals(W, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
    }

    @Test
    public void undecodablePhotoShowsCaptureError() {
        app.EngineSetMode(0);
        camera().invokePreviewCallback(frame(W, H, 100));
        // In mode 0 no file is written and an alert with the capture error is expected instead.
        assertEquals(0, focusThenCameraKey().length);
        assertEquals("Capture error!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void measurementAfterItsPeriodBlocksCaptureUntilTouch() {
        // Identical frames keep the measurement at -1 until the 40th frame sets it to 0.
        for (int i = 0; i < 40; i++) {
            assertEquals(-1, draw.mMeasurement, 0);
            camera().invokePreviewCallback(frame(W, H, 100));
        }
        assertEquals(0, draw.mMeasurement, 0);

        app.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int i = 0; i < 40; i++)
            camera().invokePreviewCallback(frame(W, H, i % 2 == 0 ? 100 : 200));
        // After a touch, alternating 100 and 200 frames give a value in (0, 100], and capture is
        // then refused.
        assertTrue(draw.mMeasurement > 0 && draw.mMeasurement <= 100);
        assertEquals(0, focusThenCameraKey().length);

        app.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        camera().invokePreviewCallback(frame(W, H, 100));
        // One more touch followed by a frame puts the measurement back to -1.
        assertEquals(-1, draw.mMeasurement, 0);
    }
}
