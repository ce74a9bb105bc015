/*
 * Stars two sections from the content screen, checks the saved favourites file, then restarts the
 * app and works the favourites view. The helper star drives the whole round trip for one section,
 * waiting for each view before the next tap, and returns the same App so calls can be chained.
 * After a second App starts, the test shares a favourite, opens one and unstars it.
 */
package app.audio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.DataInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.audio.PictureViewScreen.ViewState;

/** The content screen's star adds and removes favourites; the map footer lists them. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
	/** Frame 0's map, the section's content, the star, back twice to the overview. */
	static App star(App app, int section) {
		app.tap(10).waitFor(ViewState.MapState).tap(20 + section).waitFor(ViewState.ContentState).tap(3).tap(1).waitFor(ViewState.MapState).tap(1).waitFor(ViewState.MapState);
		return app;
	}

	@Test
	public void favourites() throws Exception {
		App app = new App().waitFor(ViewState.MapState);
		star(star(app, 0), 1);
		try (DataInputStream in = new DataInputStream(app.activity.openFileInput("Favs.dat"))) {
			// The count is stored little-endian, so the big-endian readInt is byte-reversed: two
			// starred sections read as 2.
			assertEquals(2, Integer.reverseBytes(in.readInt()));
		}
		// The first activity is torn down before a second App starts, so the list below is checked
		// after a full restart.
		app.controller.pause().stop().destroy();
		app = new App().waitFor(ViewState.MapState).tap(3).waitFor(ViewState.FavoritesState);
		assertTrue(app.has(10) && app.has(11) && !app.has(12));
		// The share must start a send intent, read back from the activity's recorded starts.
		app.tap(101).tap(30);
		Intent mail = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Casa del Fascio", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		app.tap(400).tap(10).waitFor(ViewState.ContentState);
		assertEquals(0, app.model.currentSection);
		// Starring again removes the favourite, so only one entry, 10, is left.
		app.tap(3).tap(1).waitFor(ViewState.FavoritesState);
		assertTrue(app.has(10) && !app.has(11));
	}
}
