/*
 * Builds a MapSurfaceView in onCreate, makes it the whole content view, and forwards pause, resume
 * and stop, the Back key, the volume keys and permission results to it.
 */
package app.audio;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;

import java.util.Arrays;

/**
 * The launcher activity: shows the GL view and hands it what only an activity receives.
 */
public class MainActivity extends Activity {
	MapSurfaceView glView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		glView = new MapSurfaceView(this, getWindowManager());
		setContentView(glView);
	}

	@Override
	protected void onPause() {
		super.onPause();
		glView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		glView.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		glView.onStop();
	}

	@Override
	public void onBackPressed() {
		// The view gets Back first, and the activity's default handling runs only when handleBack
		// returns false.
		if (!glView.handleBack())
			super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			// Volume up becomes +1 and down becomes -1; returning true consumes the key, so the
			// default handling does not also run.
			glView.adjustVolume(keyCode == KeyEvent.KEYCODE_VOLUME_UP ? 1 : -1);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * If every result is denied, or the array is empty, GPS updates are not started.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Fine or coarse: startGpsUpdates takes either.
		if (Arrays.stream(grantResults).anyMatch(result -> result == PackageManager.PERMISSION_GRANTED))
			glView.startGpsUpdates();
	}
}
