package app.audio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.audio.PictureViewScreen.ViewState;

/**
 * The start (README): runs the app under Robolectric and prints each view it shows, the cover and
 * then the map after the splash. Not part of the test run (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() {
		App app = new App();
		app.print = true;
		app.frame();
		app.waitFor(ViewState.MapState);
	}
}
