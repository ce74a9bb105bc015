package app.audio;

import static org.junit.Assert.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import app.audio.PictureViewScreen.ViewState;

/** The rules the jobs rest on: view stack and back, hit tests, scroll bounds, touch queue, files, data, text codes. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	@Test
	public void viewStackAndBackKey() {
		App app = new App().waitFor(ViewState.MapState);
		PictureViewScreen m = app.model;
		app.tap(10).waitFor(ViewState.MapState); // frame map pushed over the overview
		assertEquals(1, m.selectedMapItem);
		app.tap(3).waitFor(ViewState.FavoritesState);
		back(app, ViewState.MapState);
		assertEquals(1, m.selectedMapItem); // favourites pop to the frame map
		back(app, ViewState.MapState);
		assertEquals(0, m.selectedMapItem); // frame map pops to the overview
		assertEquals(ViewState.CoverState, m.previousView());
		m.openContent(0, 1, true);
		app.waitFor(ViewState.ContentState).tap(4).waitFor(ViewState.OptionsState);
		back(app, ViewState.ContentState); // options pop to content, not the map
		assertEquals(1, m.currentIndex);
		back(app, ViewState.MapState);
		assertFalse(app.renderer.soundManager.playing);
		assertEquals(ViewState.CoverState, m.previousView());
		app.activity.onBackPressed(); // overview: the activity handles it
		assertTrue(app.activity.isFinishing());
	}

	static void back(App app, ViewState to) {
		app.activity.onBackPressed();
		app.waitFor(to);
	}

	@Test
	public void hitTestScrollBoundsAndTouchQueue() {
		App app = new App().waitFor(ViewState.MapState);
		PictureViewScreen m = app.model;
		m.clearTouches();
		m.addTouch(5, 10, 10, 20, 20);
		m.addTouchRect(7, new Rect2(20, 20, 40, 40));
		assertEquals(7, m.hitTest(25, 25)); // newest rect wins where both lie
		assertEquals(5, m.hitTest(12, 12));
		assertEquals(0, m.hitTest(200, 200));
		assertEquals(7, m.hitTest(62, 50)); // the touch is a square of side touchSize (4)
		assertEquals(0, m.hitTest(63, 50));

		ScrollState s = m.scrolls[6];
		m.centerScroll(6, 100, 400, true); // short content: centred, no range
		assertEquals(150f, s.startX, 0);
		assertEquals(150f, s.length, 0);
		m.centerScroll(6, 1000, 400, true);
		assertEquals(-600f, s.startX, 0);
		assertEquals(0f, s.length, 0);
		m.beginDrag(6, 100);
		m.dragScroll(6, 100);
		m.dragScroll(6, 190); // 90 past the upper bound: a third shows
		assertEquals(30f, s.length, 0.01);
		springBack(m, s, 0f);
		m.dragScroll(6, 100);
		m.dragScroll(6, -800); // 900 down: 300 past the lower bound -> 100
		assertEquals(-700f, s.length, 0.01);
		springBack(m, s, -600f);

		MapRenderer2 r = app.renderer;
		app.frames(2);
		r.enqueueTouch(0, 7, 7, 0, 1);
		r.enqueueTouch(1, 8, 8, 10, 1);
		app.frame(); // one event a frame: the press only
		assertTrue(r.touchState.pressed);
		assertFalse(r.touchState.released);
		app.frame();
		assertTrue(r.touchState.released);
		for (int x = 1; x <= 21; x++) // 21 moves into a ring of 20
			r.enqueueTouch(2, x, 300, 20 + x, 1);
		app.frames(18);
		assertEquals(18, r.touchState.position.posX); // the oldest are kept in order...
		app.frame();
		assertEquals(21, r.touchState.position.posX); // ...and the newest overwrote 19 and 20
		app.frame();
		assertEquals(21, r.touchState.position.posX);
	}

	/** Released slowly, the scroll eases back onto the bound and stops there. */
	static void springBack(PictureViewScreen m, ScrollState s, float bound) {
		TouchEvent slow = new TouchEvent();
		slow.secondsSinceMove = 1;
		m.releaseDrag(6, slow);
		for (int i = 0; i < 200; i++)
			m.updateScroll(6);
		assertEquals(bound, s.length, 0);
		assertEquals(0f, s.height, 0);
	}

	@Test
	public void prefsFavouritesAndData() throws Exception {
		App app = new App().waitFor(ViewState.MapState);
		PictureViewScreen m = app.model;
		File prefs = app.activity.getFileStreamPath("Prefs.dat");
		Locale device = Locale.getDefault();
		try {
			Locale.setDefault(Locale.GERMANY);
			assertTrue(prefs.delete());
			m.loadPrefs(); // no file: defaults, from the device language
		} finally {
			Locale.setDefault(device);
		}
		assertEquals(2, m.options.selected);
		assertEquals(2, m.options.language);
		assertEquals(2, m.options.volumeLevel);
		assertEquals(36, prefs.length());
		m.options.selected = 0;
		m.options.volumeLevel = 5;
		m.saveSettings();
		m.options.selected = m.options.language = m.options.volumeLevel = 1;
		m.loadPrefs();
		assertEquals(0, m.options.selected);
		assertEquals(2, m.options.language);
		assertEquals(5, m.options.volumeLevel);

		m.addFavorite(1, 5, 1500f);
		m.addFavorite(1, 0, 0f);
		m.addFavorite(1, 9, 7500f);
		m.removeFavorite(1, 0);
		m.saveFavorites();
		m.favoriteList.count = 0;
		m.favorites = null;
		m.loadFavorites();
		assertEquals(2, m.favoriteList.count);
		assertTrue(m.isFavorite(1, 5) && m.isFavorite(1, 9) && !m.isFavorite(1, 0));
		assertEquals(7500f, m.favorites[1].position, 0);
		assertTrue(app.activity.getFileStreamPath("Favs.dat").delete());
		m.loadFavorites(); // no file: the list stays
		assertEquals(2, m.favoriteList.count);

		File dir = app.activity.getExternalFilesDir(null);
		try (RandomAccessFile eng = new RandomAccessFile(new File(dir, "audioeng"), "rw");
				RandomAccessFile ger = new RandomAccessFile(new File(dir, "audioger"), "rw")) {
			eng.setLength(24173565);
			ger.setLength(26272967 - 1);
		}
		app.tap(4).waitFor(ViewState.OptionsState); // options check the language files
		Book book = ReflectionHelpers.getField(m, "book");
		assertTrue(book.languages[0].available);
		assertTrue(book.languages[1].available); // Italian is bundled
		assertFalse(book.languages[2].available); // one byte short

		TextRenderer text = ReflectionHelpers.getField(m, "text");
		book.loadContours(1, 1, 0); // section 1, Italian audio, English subtitles
		assertEquals(6, book.contours.length);
		assertEquals(15f, book.contours[2].minValue, 0);
		assertEquals(22.5f, book.contours[2].maxValue, 0);
		assertTrue(decode(text, book.contours[2].samples).endsWith("\nSubtitle 3"));
		book.loadContours(1, 1, 2);
		assertTrue(decode(text, book.contours[5].samples).endsWith("\nUntertitel 6"));
	}

	@Test
	public void textCodes() {
		TextRenderer t = new TextRenderer(null, null);
		short[] time = new short[6];
		t.encodeTime(125.7f, time); // 2:05
		assertArrayEquals(new short[] {18, 26, 16, 21, -1}, Arrays.copyOf(time, 5));
		t.encodeTime(605f, time); // 10:05
		assertArrayEquals(new short[] {17, 16, 26, 16, 21, -1}, time);
		short[] glyphs = {15, 17, 'H' - 32, 95, -22, 105, 'i' - 32, -1}, shown = new short[8];
		assertEquals(5, t.toDisplayCodes(glyphs, shown)); // the colour marker is dropped
		assertEquals("H\u2018\n\u2022i", new String(toChars(shown)).substring(0, 5));
		for (int i = 0; i < 5; i++) // toGlyphIndex maps them back
			assertEquals(glyphs[i + 2], t.toGlyphIndex(shown[i]));
		assertEquals('\u00fc' - 53, t.toGlyphIndex((short) '\u00fc'));
		String accented = "\u00a1Einf\u00fchrung, \u00e9\u00df\u00ff"; // Latin-1 round trip, both ends of the range
		short[] encoded = new short[accented.length() + 1];
		t.encodeString(accented, encoded);
		assertEquals(accented, decode(t, encoded));
	}

	static String decode(TextRenderer text, short[] glyphs) {
		short[] shown = new short[glyphs.length + 1];
		int length = text.toDisplayCodes(glyphs, shown);
		return new String(toChars(shown), 0, length);
	}

	static char[] toChars(short[] codes) {
		char[] c = new char[codes.length];
		for (int i = 0; i < c.length; i++)
			c[i] = (char) codes[i];
		return c;
	}
}
