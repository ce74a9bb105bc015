package app.audio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.audio.PictureViewScreen.ViewState;

/** The info button (6) slides the POI panel in on the overview and on a section; its buttons start intents. */
@RunWith(RobolectricTestRunner.class)
public class InfoPanelTest {
	App app;

	@Test
	public void infoPanelButtonsStartThePoiIntents() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		app = new App();
		app.frame();
		app.waitFor(ViewState.MapState);
		open();
		assertNull(press(600, DialogInterface.BUTTON_NEGATIVE));
		assertEquals("http://maps.google.com/maps?q=45.8,9.15", press(600, DialogInterface.BUTTON_POSITIVE).getDataString());
		Intent call = press(601, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:00390315550000", call.getDataString());
		assertEquals("http://www.example.org", press(602, DialogInterface.BUTTON_POSITIVE).getDataString());
		assertArrayEquals(new String[] {"info@example.org"}, press(603, 0).getStringArrayExtra(Intent.EXTRA_EMAIL));

		app.tap(6).frames(40);
		assertFalse(app.model.animReverse || app.has(600));
		app.tap(10).waitFor(ViewState.MapState).tap(20).waitFor(ViewState.ContentState);
		open();
		assertEquals("http://maps.google.com/maps?q=45.82,9.085", press(600, DialogInterface.BUTTON_POSITIVE).getDataString());
		assertEquals("tel:00390315550200", press(601, DialogInterface.BUTTON_POSITIVE).getDataString());
		app.tap(600);
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed(); // left with the back key: the next OK is the website's
		assertEquals("http://www.example.org/section0", press(602, DialogInterface.BUTTON_POSITIVE).getDataString());
		assertArrayEquals(new String[] {"section0@example.org"}, press(603, 0).getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	/** Taps the info button and draws frames until the panel has slid in with its buttons. */
	void open() {
		SystemClock.sleep(500); // a user's pause: two taps within 300 ms would be a double tap
		app.tap(6);
		for (int i = 0; i < 200 && (app.model.animState != 0 || !app.has(600)); i++)
			app.frame();
		assertTrue(app.model.animReverse);
		assertEquals(0f, app.model.coverX, 0f);
		assertTrue(app.has(600));
	}

	/** Taps a POI button, presses the dialog's button (0: no dialog) and returns the started intent. */
	Intent press(int id, int button) {
		app.tap(id);
		if (button != 0) {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			dialog.getButton(button).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		return shadowOf(app.activity).getNextStartedActivity();
	}
}
