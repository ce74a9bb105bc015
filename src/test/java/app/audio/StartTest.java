/*
 * Robolectric tests of MainActivity through the App helper: what a normal start loads, a start on
 * a GL context whose extension string is empty, and how the activity handles a permission result,
 * lifecycle calls and keys. Each test builds an App and advances it with frame, frames or waitFor
 * until a ViewState is reached. It then checks the model directly and private renderer fields
 * through ReflectionHelpers; the expected counts and sizes are those of the resources GenResources
 * writes.
 */
package app.audio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.KeyEvent;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import javax.microedition.khronos.opengles.GL10;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import app.audio.GlSpriteRenderer.Font;
import app.audio.PictureViewScreen.ViewState;
import app.stubs.GlStub;

/** The start and the activity: MainActivity as Android starts it and hands it its events. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startLoadsAndShowsCoverThenMap() {
		App app = new App();
		app.frame();
		assertEquals(ViewState.CoverState, app.model.currentView());
		Book book = ReflectionHelpers.getField(app.renderer, "resourceLoader");
		// GenResources writes FRAMES = 3 and SECTIONS = 14 into the data file's table.
		assertEquals(3, book.table.frameCount);
		assertEquals(14, book.table.segmentCount);
		assertTrue(book.languages[1].available);
		TextRenderer text = ReflectionHelpers.getField(app.renderer, "textRenderer");
		short[] title = new short[20], play = new short[5];
		text.encodeString("Razionalismo a Como", title);
		// "Razionalismo a Como" has 19 characters, so 20 shorts cover them and one slot after them
		// in the header's title row for language 1.
		assertArrayEquals(title, Arrays.copyOf(book.header.primaryTable[1], 20));
		text.encodeString("Play", play);
		// Both are widths in the Segoe font: one of a freshly encoded "Play", one of the PlayStr
		// entry read from texts.bin, which reads "Play" in the first two language columns.
		assertEquals(text.measureLine(play, Font.Segoe), text.measureBuffer(StringId.PlayStr.ordinal(), Font.Segoe));
		GlSpriteRenderer gfx = ReflectionHelpers.getField(app.renderer, "renderer");
		// GenResources stores the scale-1 size times the UI scale, so 24 by 96 are the values of
		// the scale-1 atlas.
		assertEquals(24, gfx.spriteWidth(GfxId.infoCoverBar.ordinal()));
		assertEquals(96, gfx.spriteHeight(GfxId.infoCoverBar.ordinal()));
		int[] sounds = ReflectionHelpers.getField(app.renderer.soundManager, "soundIds");
		// GenResources writes seven sound effects, as drawableIds 14 to 20; a loaded one has an id
		// above zero.
		assertEquals(7, Arrays.stream(sounds).filter(id -> id > 0).count());
		app.waitFor(ViewState.MapState);
		assertEquals(1, app.model.options.selected);
		assertTrue(app.has(10) && app.has(12));
	}

	@Test
	public void startsOnGlWithoutFramebufferObjects() {
		GL10 stub = GlStub.create();
		// Every GL call goes to the stub except glGetString, which answers an empty string, so the
		// extension list no longer names framebuffer objects.
		GL10 gl = (GL10) Proxy.newProxyInstance(GlStub.class.getClassLoader(), stub.getClass().getInterfaces(),
				(proxy, method, args) -> method.getName().equals("glGetString") ? "" : method.invoke(stub, args));
		App app = new App(gl).waitFor(ViewState.MapState); // drawn and faded without them
		assertEquals(1, app.tap(10).waitFor(ViewState.MapState).model.selectedMapItem);
	}

	@Test
	public void activityHandsOnBackPauseVolumeStopAndPermission() throws Exception {
		// A separate activity is set up, paused and stopped at once; the test only needs this to
		// return without an exception.
		Robolectric.buildActivity(MainActivity.class).setup().pause().stop(); // left before its GL surface exists
		App app = new App().waitFor(ViewState.MapState);
		LocationManager location = (LocationManager) app.activity.getSystemService(Context.LOCATION_SERVICE);
		assertTrue(shadowOf(location).getLocationUpdateListeners().isEmpty());
		shadowOf(app.activity.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
		app.activity.onRequestPermissionsResult(99, new String[] {"android.permission.ACCESS_FINE_LOCATION"},
				new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals(1, shadowOf(location).getLocationUpdateListeners().size());
		key(app, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(3, app.model.options.volumeLevel);

		app.tap(10).waitFor(ViewState.MapState).tap(20).waitFor(ViewState.ContentState);
		assertTrue(app.renderer.soundManager.mediaPlayer.isPlaying());
		File prefs = new File(app.activity.getFilesDir(), "Prefs.dat");
		prefs.delete();
		app.controller.pause();
		// Read in native byte order; offset 20 holds 3, the same value as the volume level set by
		// the key above.
		ByteBuffer saved = ByteBuffer.wrap(Files.readAllBytes(prefs.toPath())).order(ByteOrder.nativeOrder());
		assertEquals(36, saved.capacity());
		assertEquals(1, saved.getInt(0));
		assertEquals(3, saved.getInt(20));
		assertTrue(shadowOf(location).getLocationUpdateListeners().isEmpty());
		app.controller.stop();
		assertFalse(app.renderer.soundManager.mediaPlayer.isPlaying());
		app.controller.restart().start().resume();
		assertEquals(1, shadowOf(location).getLocationUpdateListeners().size());

		// The first back press leaves the content for the map with item 1 still selected, the
		// second clears the selection, the third finishes the activity.
		key(app, KeyEvent.KEYCODE_BACK);
		app.waitFor(ViewState.MapState);
		assertEquals(1, app.model.selectedMapItem);
		assertFalse(app.activity.isFinishing());
		key(app, KeyEvent.KEYCODE_BACK);
		app.waitFor(ViewState.MapState);
		assertEquals(0, app.model.selectedMapItem);
		key(app, KeyEvent.KEYCODE_BACK);
		assertTrue(app.activity.isFinishing());
	}

	/**
	 * A full press, down then up, followed by three frames so the model acts on it before the
	 * caller asserts.
	 */
	static void key(App app, int code) {
		app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		app.frames(3);
	}
}
