/*
 * Checks the map screen through three independent tests, each starting a fresh App and waiting for
 * the map. The first selects a frame map and backs out, then pinches, drags and double-taps the
 * map and feeds a simulated location fix. The second toggles the map list and opens a track from
 * it at a page. The third taps share and inspects the chooser intent.
 */
package app.audio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.audio.PictureViewScreen.ViewState;

/** The map, the map list and sharing the app: run from the start on the map screen. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
	@Test
	public void frameMapsPanZoomAndPosition() {
		// Granted before the App starts; the GeoLocation switch is later expected to be on.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
		App app = new App().waitFor(ViewState.MapState);
		PictureViewScreen m = app.model;
		assertTrue(app.has(10) && app.has(11) && app.has(12));
		app.tap(11).waitFor(ViewState.MapState);
		assertEquals(2, m.selectedMapItem);
		// The selected frame map shows its own items, 25 and 29, and none of the overview's.
		assertTrue(app.has(25) && app.has(29) && !app.has(24) && !app.has(10));
		app.tap(1).waitFor(ViewState.MapState);
		assertEquals(0, m.selectedMapItem);
		assertTrue(app.has(10));
		int[] p = app.at(1501);
		float fit = m.zoomWidth;
		app.pinch(p[0], p[1]);
		assertTrue(m.zoomWidth > fit);
		// A drag up and left by 60 pixels on each axis must lower both of these scroll lengths.
		float x = m.scrolls[2].length, y = m.scrolls[3].length;
		app.drag(p[0], p[1], p[0] - 60, p[1] - 60);
		assertTrue(m.scrolls[2].length < x && m.scrolls[3].length < y);
		app.doubleTap(p[0], p[1]);
		// The double tap animates, so frames are drawn until the zoom settles at maxZoom.
		app.frames(40);
		assertEquals(m.maxZoom, m.zoomWidth, 0.01f);
		assertEquals(1, m.options.switchStates[PictureViewScreen.PrefSwitch.GeoLocation.ordinal()]);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(45.80);
		fix.setLongitude(9.15);
		shadowOf(app.activity.getSystemService(LocationManager.class)).simulateLocation(fix);
		// One frame lets the app take up the simulated fix; the floats are compared with a small
		// tolerance.
		app.frame();
		assertEquals(45.80f, m.geoLat, 1e-4f);
		assertEquals(9.15f, m.geoLon, 1e-4f);
	}

	@Test
	public void listOpensTrackAtPage() {
		App app = new App().waitFor(ViewState.MapState);
		PictureViewScreen m = app.model;
		app.tap(2);
		// Tap 2 toggles the list: expanded, the map's hit area 1501 is gone, and a second tap
		// brings it back.
		assertTrue(m.expanded && app.has(21) && !app.has(1501));
		app.tap(2);
		assertTrue(!m.expanded && app.has(1501));
		app.tap(2);
		app.tap(21);
		// (1 + 120) * 4 + 2 = 486, the id expected to open section 1 at page 2, with playback 30
		// seconds in.
		int track = (1 + 120) * 4 + 2;
		app.tap(track).waitFor(ViewState.ContentState);
		assertEquals(1, m.currentSection);
		assertEquals(2, m.currentIndex);
		assertTrue(app.renderer.soundManager.mediaPlayer.isPlaying());
		// The position is in milliseconds; integer division keeps whole seconds.
		assertEquals(30, app.renderer.soundManager.mediaPlayer.getCurrentPosition() / 1000);
	}

	@Test
	public void shareButtonStartsChooser() {
		App app = new App().waitFor(ViewState.MapState);
		app.tap(7);
		Intent chooser = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The chooser wraps a send intent whose text is the share text for the selected language.
		assertEquals(MapRenderer2.shareTexts[app.model.options.selected], send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
