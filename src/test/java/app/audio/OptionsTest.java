/*
 * Works the options screen from the map and checks that its choices act at once and are restored
 * at the next start. Before the App starts, a fake English audio file is written: a real resource
 * header padded to the expected length. The test then switches languages, cancels a queued
 * download, toggles subtitles, walks the location permission answers, and sets volume by button
 * and key. A second App then reads the saved options back. The helper text decodes a UI string
 * from the loaded glyph codes.
 */
package app.audio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.view.KeyEvent;

import java.io.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.audio.PictureViewScreen.ViewState;

/** The options screen from the map footer; its choices act and are in Prefs.dat at the next start. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
	@Test
	public void optionsActAndPersist() throws IOException {
		Application ctx = RuntimeEnvironment.getApplication();
		try (InputStream head = ctx.getResources().openRawResource(GlSpriteRenderer.SPRITE_RESOURCE_IDS[1]);
				RandomAccessFile eng = new RandomAccessFile(new File(ctx.getExternalFilesDir(null), "audioeng"), "rw")) {
			eng.write(head.readAllBytes());
			// setLength pads the file with zeros to 24,173,565 bytes; only the copied header holds
			// real data.
			eng.setLength(24_173_565);
		}
		App app = new App();
		app.waitFor(ViewState.MapState).tap(4).waitFor(ViewState.OptionsState);
		OptionsState o = app.model.options;
		assertEquals("Options", text(app, StringId.OptionsStr)); // the device's locale, English
		app.tap(21); // Italian: text, audio and subtitles at once
		assertEquals(1, o.selected);
		assertEquals(1, o.language);
		assertEquals("Opzioni", text(app, StringId.OptionsStr));
		app.tap(22); // German is missing: a download is queued
		// German has no file, so choosing it records the choice, sets downloading and queues one
		// background job.
		assertEquals(2, app.model.chosenLanguage);
		assertTrue(app.model.downloading);
		assertEquals(1, app.background.size());
		app.tap(100); // Cancel in the popup
		assertFalse(app.model.downloading);
		// The queued job is dropped so it never runs after the cancel.
		app.background.clear();
		app.tap(10).tap(30).tap(10); // subtitles on, in English, then off: no language to pick
		assertFalse(app.has(32));
		assertEquals(0, o.switchStates[0]);
		// Tapping 10 again turns subtitles back on, keeping English, language 0, picked earlier
		// with 30.
		app.tap(10);
		assertEquals(1, o.switchStates[0]);
		assertEquals(0, o.language);
		LocationManager lm = ctx.getSystemService(LocationManager.class);
		app.tap(11); // geolocation without permission: asks
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
				shadowOf(app.activity).getLastRequestedPermission().requestedPermissions[0]);
		assertEquals(0, o.switchStates[1]);
		shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// The permission result is fed by hand with request code 99 after granting, so the switch
		// turns on and one location listener is registered.
		app.activity.onRequestPermissionsResult(99, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
				new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals(1, o.switchStates[1]);
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
		app.tap(11); // off
		assertEquals(0, o.switchStates[1]);
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		shadowOf(ctx).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		app.tap(11); // asks again: the user denies both, then allows only approximate location
		String[] both = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
		// With both permissions denied the switch stays off.
		app.activity.onRequestPermissionsResult(99, both, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		assertEquals(0, o.switchStates[1]);
		shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		// Approximate location alone is enough: the switch turns on with a network-provider
		// listener.
		app.activity.onRequestPermissionsResult(99, both, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
		assertEquals(1, o.switchStates[1]);
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
		AudioManager am = ctx.getSystemService(AudioManager.class);
		int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Volume buttons set the stream in sixths of its maximum: with a maximum of 15, button 54
		// gives 4 * 15 / 6 = 10, and the volume-up key to level 5 gives 5 * 15 / 6 = 12, by
		// integer division.
		app.tap(50);
		assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		app.tap(54);
		assertEquals(4 * max / 6, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(5, o.volumeLevel);
		assertEquals(5 * max / 6, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		app.tap(1).waitFor(ViewState.MapState);
		// The activity is torn down so the next App reads its options from the saved prefs:
		// Italian text, English subtitles on, location on, volume 5.
		app.controller.pause().stop().destroy();
		OptionsState next = new App().model.options;
		assertArrayEquals(new int[] {1, 0, 1, 1, 5}, new int[] {next.selected, next.language,
				next.switchStates[0], next.switchStates[1], next.volumeLevel});
	}

	/** A UI string of the loaded text language, decoded from its glyph codes (ASCII only). */
	static String text(App app, StringId id) {
		Object texts = ReflectionHelpers.getField(app.renderer, "textRenderer");
		short[] data = ReflectionHelpers.getField(texts, "textData");
		int[] offsets = ReflectionHelpers.getField(texts, "stringOffsets");
		StringBuilder s = new StringBuilder();
		// Reads from the string's offset until the -1 end mark; each code plus 32 is its
		// character, so 47 gives 'O'.
		for (int i = offsets[id.ordinal()]; data[i] != -1; i++)
			s.append((char) (data[i] + 32));
		return s.toString();
	}
}
