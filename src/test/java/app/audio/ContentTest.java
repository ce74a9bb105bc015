package app.audio;

import static org.junit.Assert.*;

import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import app.audio.GlSpriteRenderer.Font;
import app.audio.PictureViewScreen.ViewState;

/** A section's content plays, and its controls, pictures and subtitles work as a user uses them. */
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
		// the knob's lower right, as drawn at its origin, is inside its hit square
		GlSpriteRenderer gfx = ReflectionHelpers.getField(app.renderer, "renderer");
		GlSpriteRenderer.SpriteInfo[] sprites = ReflectionHelpers.getField(gfx, "sprites");
		float[] quad = sprites[GfxId.contAudioKnob.ordinal()].uv; // x, y at 0 and 1 (bottom left), 12 and 13 (top right)
		PlaybackOverlay overlay = ReflectionHelpers.getField(app.renderer, "contentScreen");
		int knobX = (int) (m.listY + m.audioOffset + m.scale);
		assertEquals(100, m.hitTest(knobX + (int) (quad[0] + 3 * quad[12]) / 4, overlay.knobY + (int) (quad[13] + 3 * quad[1]) / 4));
		// the button bar is centred: as much room left of back (1) as right of options (4)
		int barY = app.at(1)[1], left = 0, right = m.screenWidth - 1;
		while (m.hitTest(left, barY) != 1)
			left++;
		while (m.hitTest(right, barY) != 4)
			right--;
		assertEquals(left, m.screenWidth - 1 - right, 1);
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

		// centred text that wraps at a space is centred on the line's glyphs, in each font
		TextRenderer text = ReflectionHelpers.getField(app.renderer, "textRenderer");
		byte[] widths = gfx.metrics.glyphWidths;
		short[] codes = new short[10];
		text.encodeString("abcd mmmm", codes);
		int buffer = TextRenderer.TextBufferIndex.SubtitleText.ordinal();
		for (Font font : new Font[] {Font.Segoe, Font.SegoeSmall}) {
			int offset = font.ordinal() * 210, line = 0;
			for (int i = 0; i < 4; i++)
				line += widths[codes[i] + offset];
			int width = line + widths[offset] + widths[codes[5] + offset] + 1; // "abcd m" fits, the next m not
			text.layoutText(codes, 0, 0, width, font, 0, TextRenderer.Alignment.Center, buffer);
			assertEquals((width - line) / 2, text.textBuffers[buffer].glyphs[0].x);
			assertEquals(codes[5] + offset, text.textBuffers[buffer].glyphs[5].index); // the second line
		}
		// scrolled wholly above the top, it draws nothing
		text.drawGlyphs(-10000, 0, new Rect2(0, 0, m.screenWidth, m.screenHeight), buffer);
	}
}
