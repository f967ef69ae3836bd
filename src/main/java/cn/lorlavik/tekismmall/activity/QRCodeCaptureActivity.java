/*
 * Opens the back camera while the activity is resumed and decodes QR codes from its preview
 * frames. Preview starts only once the camera is open and the preview surface exists. Because
 * either of these can happen first, onResume and surfaceCreated both call startPreview, and
 * hasSurface records which state has been reached. The first frame that decodes stops further
 * callbacks, hands the text to processResult and closes the activity. onPause releases the camera
 * so that other apps can use it.
 */
package cn.lorlavik.tekismmall.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.instruction.ClientInstruction;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * 扫一扫: decodes a QR code from the camera preview frames and acts on its text like a home
 * screen link.
 */
public class QRCodeCaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private Camera camera;
	private SurfaceHolder holder;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed, so onResume knows whether it can
	 * start the preview at once or must wait for the surface.
	 */
	private boolean hasSurface = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qrcode_capture);

		holder = ((SurfaceView) findViewById(R.id.sv_preview)).getHolder();
		holder.addCallback(this);

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Camera.open throws a RuntimeException when the camera is in use or cannot be
			// reached, and that case is handled the same way as having no camera.
			camera = Camera.open();
		} catch (RuntimeException e) {
			camera = null;
		}
		// Camera.open returns null when there is no back camera.
		if (camera == null) {
			Toast.makeText(this, R.string.user_no_camera, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// Rotates the preview by 90 degrees for a portrait screen. This turns only the displayed
		// image, not the frame data that is decoded.
		camera.setDisplayOrientation(90);
		camera.setPreviewCallback(this);
		// If the surface does not exist yet, surfaceCreated will start the preview when it
		// arrives.
		if (hasSurface) {
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			// Callbacks are removed before the camera is released so that no frame is delivered
			// for a camera that is no longer open.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	private void startPreview() {
		// surfaceCreated can run while no camera is open, for example after onResume failed and
		// finished the activity.
		if (camera == null) {
			return;
		}
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
		camera.startPreview();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	/**
	 * Preview frames are NV21; their first width*height bytes are the luminance plane. A frame
	 * without a readable QR code is skipped and scanning goes on.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The frame's width and height come from the current preview size, which is the size the
		// byte array was captured at.
		Camera.Size size = camera.getParameters().getPreviewSize();
		String text;
		try {
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
					0, 0, size.width, size.height, false);
			text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (ReaderException e) {
			return;
		}
		// Removing the callback first stops later frames from being decoded and the result from
		// being acted on twice before finish takes effect.
		camera.setPreviewCallback(null);
		processResult(text);
		finish();
	}

	/**
	 * Same rules as a home screen link: http(s) opens WebShowActivity, a lorlavik:// instruction
	 * is run, and any other text (or an invalid instruction) is shown.
	 */
	private void processResult(String text) {
		// The prefix match is case-sensitive, so "HTTP:" falls through to the instruction path.
		if (text.startsWith("http:") || text.startsWith("https:")) {
			Intent intent = new Intent(this, WebShowActivity.class);
			intent.putExtra("url", text);
			startActivity(intent);
			return;
		}
		try {
			// parse returns null for text that is no instruction, so execute throws then too.
			ClientInstruction.parse(text).execute(this);
		} catch (Exception e) {
			// A long toast is used because the message is the raw decoded text, which may be
			// lengthy.
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}
}
