package app.audio;

import static org.junit.Assert.*;

import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import app.audio.PictureViewScreen.ViewState;

/** J6: a section's content plays, and its controls, pictures and subtitles work as a user uses them. */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {
	App app;

	/** Glyph codes (until -1) as text: code + 32, a line break being -22. */
	static String text(short[] codes) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; codes[i] != -1; i++)
			s.append((char) (codes[i] + 32));
		return s.toString();
	}

	void play(int ms) {
		for (int t = 0; t < ms; t += 500) {
			SystemClock.sleep(500);
			app.frame();
		}
	}

	@Test
	public void sectionPlaysAndIsControlled() {
		app = new App();
		app.waitFor(ViewState.MapState);
		app.tap(10).waitFor(ViewState.MapState);
		app.tap(20).waitFor(ViewState.ContentState);
		PictureViewScreen m = app.model;
		SoundPlayer sound = app.renderer.soundManager;
		MediaPlayer player = sound.mediaPlayer;
		play(10000);
		assertEquals("0:10", text(m.shortBuffer));
		assertEquals(m.rowHeight * 10 / 15f, m.audioOffset, 1);

		app.tap(12);
		assertEquals(2, m.currentIndex);
		assertEquals(30100, player.getCurrentPosition());
		app.tap(2);
		play(2000);
		assertEquals(30100, player.getCurrentPosition());
		app.tap(2);
		assertTrue(sound.playing);

		// the knob held over tab 13 pauses; the release seeks to the middle of page 3
		int[] knob = app.at(100), tab = app.at(13);
		app.touch(MotionEvent.ACTION_DOWN, knob[0], knob[1]);
		SystemClock.sleep(20);
		app.touch(MotionEvent.ACTION_MOVE, tab[0], knob[1]);
		assertEquals(30100, player.getCurrentPosition());
		app.touch(MotionEvent.ACTION_UP, tab[0], knob[1]);
		app.frames(3);
		assertEquals(52.5, player.getCurrentPosition() / 1000.0, 0.5);
		assertEquals(3, m.currentIndex);
		assertTrue(sound.playing);

		int[] c = app.at(1501);
		app.drag(c[0] + 100, c[1], c[0] - 100, c[1]);
		app.frames(40);
		assertEquals(7, m.slots[1].frameIndex);
		app.drag(c[0] - 100, c[1], c[0] + 100, c[1]);
		app.frames(40);
		assertEquals(6, m.slots[1].frameIndex);
		app.pinch(c[0], c[1]);
		assertTrue(m.zoomWidth > m.screenWidth);
		app.doubleTap(c[0], c[1]);
		app.frames(60);
		assertEquals(m.maxZoom, m.zoomWidth, 1);

		// subtitles on, in German, over the Italian audio
		app.tap(4).waitFor(ViewState.OptionsState);
		app.tap(10).tap(32).tap(1).waitFor(ViewState.ContentState);
		Book book = ReflectionHelpers.getField(m, "book");
		assertEquals("Untertitel 8", text(book.contours[m.activeSegment].samples).split("\n")[1]);
		int[] bar = app.at(101);
		app.drag(bar[0], bar[1], bar[0], bar[1] - 60);
		assertEquals(0.92f - 60f / m.maxDisplayWidth, m.options.fadeLevels[0], 0.01);
		app.tap(20);
		bar = app.at(102);
		app.drag(bar[0], bar[1], bar[0], bar[1] + 60);
		assertEquals(0.1f + 60f / m.maxDisplayWidth, m.options.fadeLevels[1], 0.01);
		app.tap(20);
		assertFalse(app.has(102));

		app.tap(1).waitFor(ViewState.MapState);
		app.tap(23).waitFor(ViewState.ContentState);
		assertEquals(3, m.currentSection);
		assertEquals(15000, sound.mediaPlayer.getDuration()); // one page
		play(15500); // the player's own completion goes back to the map
		app.waitFor(ViewState.MapState);
	}
}
