package app.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.annotation.Config;

import app.audio.PictureViewScreen.ViewState;
import app.stubs.LanguageServer;

/** On an Italian device, English downloads from the guide's site (the stand-in), from Options and from the language screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "it")
public class DownloadTest {
	LanguageServer site;

	@Before
	public void serve() throws Exception {
		site = new LanguageServer();
		site.serve("audioeng", Files.readAllBytes(Paths.get("src/main/res/raw/audio_ita.bin")), 24173565);
		MapRenderer2.ratioBaseUrl = site.baseUrl();
	}

	@After
	public void stop() {
		site.stop();
	}

	@Test
	public void optionsDownloadsEnglishAndCancelStopsIt() {
		App app = new App().waitFor(ViewState.MapState).tap(4).waitFor(ViewState.OptionsState);
		Book book = ReflectionHelpers.getField(app.renderer, "resourceLoader");
		app.tap(20);
		app.tap(100);
		app.runBackground();
		app.frames(3);
		assertFalse(app.has(100) || book.languages[0].available);
		app.tap(20);
		assertTrue(app.has(100));
		app.runBackground();
		app.frames(3);
		assertEquals("Downloading... 23,1Mb / 23,1Mb", app.model.popupText); // the last progress, Italian number format
		assertTrue(book.languages[0].available);
		assertEnglish(app);
	}

	@Test
	public void languageScreenDownloadsAndOpensTheMap() {
		App app = new App();
		// the splash step runs here, not on its timer, so that it sees the change below
		ReflectionHelpers.<Timer>getField(app.renderer, "splashTimer").cancel();
		// as if the bundled Italian audio were missing: no language is available
		ReflectionHelpers.<Book>getField(app.renderer, "resourceLoader").languages[1].available = false;
		app.renderer.new SplashTask().run();
		app.waitFor(ViewState.LangChoiceState).tap(20);
		assertTrue(app.has(100));
		app.runBackground();
		app.waitFor(ViewState.MapState);
		assertEnglish(app);
	}

	/** App and audio language English, and the loaded texts English: CancelStr is "Cancel". */
	void assertEnglish(App app) {
		assertEquals(0, app.model.options.selected);
		TextRenderer text = ReflectionHelpers.getField(app.renderer, "textRenderer");
		short[] cancel = new short[7], loaded = ReflectionHelpers.getField(text, "textData");
		text.encodeString("Cancel", cancel);
		int at = ReflectionHelpers.<int[]>getField(text, "stringOffsets")[StringId.CancelStr.ordinal()];
		assertArrayEquals(cancel, Arrays.copyOfRange(loaded, at, at + 7));
	}
}
