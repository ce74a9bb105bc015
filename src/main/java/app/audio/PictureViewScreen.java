/*
 * Drives a touch-based picture and audio viewer drawn with OpenGL ES 1.x. It keeps a small stack
 * of views and draws title bars, button rows, a sliding info cover and popups through
 * GlSpriteRenderer and TextRenderer. Taps are matched against hit rectangles that drawing code
 * registers each frame. Dragging and zooming move ScrollState entries whose offsets, bounds and
 * velocities updateScroll eases every frame, and horizontal swipes rotate three PageSlot buffers
 * so the next picture is loaded one step ahead. SoundPlayer playback picks the current row and
 * subtitle from Book timing tables, and favorites and settings are stored as fixed-layout
 * native-order binary files; initGl must run before bind.
 */
package app.audio;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;

public class PictureViewScreen {

	private GL10 gl;
	private Context context;
	private GlSpriteRenderer gfx;
	private TextRenderer text;
	private Book book;
	private SoundPlayer sound; 
	
	/**
	 * animState is 0 when the info cover is idle, 1 while startSnap opens it and 2 while it
	 * closes; drawCover sets it back to 0 when the slide reaches its bound. selectedMapItem 0 is
	 * the map overview, and pendingSelection, -1 when nothing waits, is applied by showMap.
	 */
	int selectedMapItem, pendingSelection, 
		orientation, slideIndex, slideStart,
		slideDelta, animState, tier, scale;
	
	/**
	 * Side, in pixels, of the square that hitsRect centers on each touch point; bind sets it to 4
	 * * scale.
	 */
	int touchSize;
	
	String popupText, titleText, logKey;
	
	/**
	 * pendingB is a jump request that endAnimation promotes to pendingA; contentPending becomes
	 * contentReady when the entering transition ends.
	 */
	boolean pendingA, pendingB,
			contentReady, contentPending, audioChanged,
			resumeAudio, animReverse, mapReady,
			fadeStarted, dirtyLayout, atStart, 
			atEnd, needsRedraw, snapping;
	
	/**
	 * bounceOffset shifts the horizontal pan while snapping so updateScroll carries the picture a
	 * whole page; fadeLevel is both backdrop alpha and the 0..1 auto-zoom progress.
	 */
	float bounceOffset , contentAlpha,
		  overlayAlpha, fadeLevel, uiScale;
	
	/**
	 * zoomWidth and zoomHeight are the displayed picture size; applyZoom keeps zoomWidth within
	 * minZoom..maxZoom and derives zoomHeight from imageRatio.
	 */
	float zoomWidth, zoomHeight, maxZoom, minZoom;
	
	/**
	 * imageRatio is height over width of the shown picture; coverX is the info cover's left edge,
	 * screenWidth when hidden and 0 when fully open.
	 */
	float imageRatio, coverX, coverY, coverWidth;

	/**
	 * Top of the picture area, subtracted in applyZoom so a vertical focal point is measured from
	 * the picture rather than the screen.
	 */
	float contentTop;
	
	Transition transition;
	
	ViewState prevView;
	
	/**
	 * Index 0 drives the cover slide, 2 and 3 the map pan and 5 the info text. In this code length
	 * is the offset, startX and startY the lower and upper bounds, height the per-frame velocity
	 * and width the scroll bar fade.
	 */
	ScrollState scrolls[] = new ScrollState[8];
	
	/**
	 * Picture buffers for the previous, current and next picture, indexed by slotLeft, slotCenter
	 * and slotRight; shiftSlot rotates their contents.
	 */
	PageSlot slots[] = new PageSlot[3];

	Book.CurveTable poiInfo;

	/**
	 * currentIndex is the row (subsegment) that playback is in; rowHeight is one row's height from
	 * computeListLayout.
	 */
	int currentSection, currentIndex, rowHeight;
	
	int usedHeight, playPos, infoX, listY;
	
	/**
	 * audioOffset is playback's pixel position in the list: rowHeight per finished row plus the
	 * played fraction of the current row.
	 */
	float audioOffset, bounceMargin;

	/**
	 * bottomPad is space kept clear for the navigation bar, derived in setViewport.
	 */
	int screenWidth, screenHeight, bottomPad;

	int navBarHeight, infoHeight;

	/**
	 * Used as the vertical space for the picture: fitZoom, drawSlot and applyZoom compare picture
	 * heights against it.
	 */
	float maxDisplayWidth;

	/**
	 * Set when content returns to the map, so showMap restores the zoom and pan kept by
	 * saveScrollState.
	 */
	boolean restoreScroll;

	int areaHeight;

	float savedZoomWidth, savedImageRatio;

	float savedScrollX, savedScrollY;

	/**
	 * Index of the subtitle contour playing now, or -1 for none; updateSegment lays out text only
	 * when this changes.
	 */
	int activeSegment;

	private int pendingX, pendingY, pendingSlot;

	boolean animStopped;

	int chosenLanguage, contentIndex, scrollY, scrollPosition, scrollLimit, unitIndex;

	float geoLat, geoLon;

	boolean downloading, expanded, needsPin, forceAppScreen;
	
	/**
	 * Preallocates every ScrollState, PageSlot and TouchSample so later code reuses them in place.
	 * touchBuffer is already non-null here although declared further down, because field
	 * initializers run before the constructor body.
	 */
	public PictureViewScreen(GL10 gl, Context context) {
		this.gl = gl;
		this.context = context;
		for (int index = 0; index < 8; ++index)
			scrolls[index] = new ScrollState();
		for (int index = 0; index < 3; ++index)
			slots[index] = new PageSlot();
		for (int index = 0; index < 512; ++index)
			touchBuffer.samples[index] = new TouchSample();
	}

	/**
	 * Connects the collaborators, fills the name tables by enum ordinal, loads stored settings and
	 * favorites, then derives touch and scroll tuning from scale. scale and the screen size come
	 * from initGl and setViewport, so those must run first or the pixel values come out as zero.
	 * sound is assigned before loadPrefs because loadPrefs sets its volume. Example: scale 2 gives
	 * touchSize 8, friction 0.75, maxScrollDistance 40 and bounceMargin 16.
	 */
	void bind(GlSpriteRenderer gfx, TextRenderer text, Book book, SoundPlayer sound) {
		this.gfx = gfx;
		this.text = text;
		this.book = book;
		this.sound = sound;
		viewNames[ViewState.CoverState.ordinal()] = "Apertura Cover";
		viewNames[ViewState.MapState.ordinal()] = "Apertura Schermata Mappa";
		viewNames[ViewState.ContentState.ordinal()] = "Apertura Schermata Contenuto";
		viewNames[ViewState.FavoritesState.ordinal()] = "Apertura Schermata Preferiti";
		viewNames[ViewState.OptionsState.ordinal()] = "Apertura Schermata Opzioni";
		logNames[LogEvent.doubleTapZoom.ordinal()] = "Zoom con doppio tocco";
		logNames[LogEvent.pinchZoom.ordinal()] = "Zoom con gesture";
		logNames[LogEvent.languageChanged.ordinal()] = "Lingua modificata";
		logNames[LogEvent.openedContentDetail.ordinal()] = "Aperto contenuto";
		logNames[LogEvent.addedContent2Favs.ordinal()] = "Aggiunto contenuto ai preferiti";
		logNames[LogEvent.calledPOI.ordinal()] = "Chiamata a punto di interesse";
		logNames[LogEvent.openedPOIWebsite.ordinal()] = "Aperto sito del punto di interesse";
		logNames[LogEvent.openedInfoTab.ordinal()] = "Aperta scheda informativa";
		logNames[LogEvent.mailSent.ordinal()] = "Email inviata";
		contentTitles[0] = "Introduzione";
		contentTitles[1] = "Casa del Fascio";
		contentTitles[2] = "ULI";
		contentTitles[3] = "Monumento ai Caduti";
		contentTitles[4] = "Novocomum";
		contentTitles[5] = "Casa del Balilla";
		contentTitles[6] = "Canottieri Lario";
		contentTitles[7] = "Casa Giuliani Frigerio";
		contentTitles[8] = "Asilo Sant'Elia";
		contentTitles[9] = "Casa Cattaneo";
		contentTitles[10] = "Case per Artisti";
		contentTitles[11] = "Villa Leoni";
		contentTitles[12] = "Villa Silvestri";
		contentTitles[13] = "Villa Amila";
		dirtyLayout = true;
		loadPrefs();
		loadFavorites();
		touchSize = 4 * scale;
		friction = 0.375f * scale;
		damping = 0.8f;
		overshoot = 0.125f;
		dragThreshold = 4 * scale;
		// Integer maths: (v*v/2) squared. Example: scale 2 gives dragThreshold 8, then 64/2 = 32,
		// then 32*32 = 1024.
		maxSpeedSquared = dragThreshold * dragThreshold / 2 * (dragThreshold * dragThreshold / 2);
		maxScrollDistance = 20 * scale;
		bounceMargin = 8 * scale;
		// coverWidth feeds drawCover's layout of the cover bar and the area beside it.
		coverWidth = this.gfx.spriteWidth(GfxId.infoCoverBar.ordinal());
		layoutCover();
	}

	/**
	 * Handles a back press for the current view and returns true when it consumed it, false for
	 * unhandled views or on the map overview. A press while the cover animates is swallowed with
	 * only a redraw.
	 */
	public boolean goBack() {
		switch (currentView()) {
		case MapState:
			if (animState != 0) break;
			// coverX 0 means the info cover is fully open, so the press goes to stopAnim instead
			// of leaving the view.
			if (coverX == 0.0f) {
				stopAnim();
				fadeStarted = true;
				sound.playSoundEffect(SoundPlayer.SoundEffect.FadeMenuSfx);
			} else {
				// On a map item other than the overview, back pops the view with pendingSelection
				// 0, which showMap applies next.
				if (selectedMapItem != 0) {
					pendingSelection = 0;
					popTo(Transition.Fade);
					fadeStarted = true;
					sound.playSoundEffect(SoundPlayer.SoundEffect.FadeMenuSfx);
				} else {
					return false;
				}
			}
			break;
		case ContentState:
			if (animState != 0) break;
			if (coverX == 0.0f) {
				stopAnim();
				fadeStarted = true;
				sound.playSoundEffect(SoundPlayer.SoundEffect.FadeMenuSfx);
			} else {
				// Returning to the map makes showMap restore the zoom and pan saved by
				// openContent.
				if (previousView() == ViewState.MapState) restoreScroll = true;
				popTo(Transition.Fade);
				fadeStarted = true;
				sound.pause();
				sound.playSoundEffect(SoundPlayer.SoundEffect.FadeMenuSfx);
			}
			break;
		case FavoritesState:
			popTo(Transition.Fade);
			fadeStarted = true;
			sound.playSoundEffect(SoundPlayer.SoundEffect.FadeMenuSfx);
			break;
		case OptionsState:
			saveSettings();
			popTo(Transition.Fade);
			fadeStarted = true;
			sound.playSoundEffect(SoundPlayer.SoundEffect.FadeMenuSfx);
			// After popTo, currentView is the view returned to. Content with no player reloads its
			// section from the start; content without an active subtitle, or the map while a
			// player exists, reloads contours for a possibly new language and refreshes the
			// subtitle at playPos.
			if (currentView() == ViewState.ContentState && sound.mediaPlayer == null) {
				loadSection(currentSection, -1, true);
			} else if (((currentView() == ViewState.ContentState) && 
					(activeSegment == -1)) || 
					((currentView() == ViewState.MapState) && 
					(sound.mediaPlayer != null))) {
				book.loadContours(currentSection, options.selected, options.language);
				updateSegment(playPos);
			}
			break;
		default:
			return false;
		}
		needsRedraw = true;
		return true;
	}

	/**
	 * Discards all hit rectangles; drawPopup and drawCover call it before registering the controls
	 * of the new frame.
	 */
	void clearTouches() { touchBuffer.count = 0; }

	/**
	 * One saved entry: section, page and a float position, stored as 12 bytes in Favs.dat.
	 */
	public class Favorite {
		int sectionId, pageId;
		float position;

		public void copyFrom(Favorite other) {
			sectionId = other.sectionId;
			pageId = other.pageId;
			position = other.position;
		}
	}

	/**
	 * A hit rectangle and the id hitTest returns for it.
	 */
	public class TouchSample {
		int id;
		Rect2 rect = new Rect2(0, 0, 0, 0);
	}

	/**
	 * Fixed pool of 512 reusable samples; count is how many are live, and highlight is the id that
	 * draw code compares to pick highlighted sprites.
	 */
	public class TouchBuffer {
		int count, highlight;
		TouchSample[] samples = new TouchSample[512];
	}

	/**
	 * Ordinals index logNames, and the last constant only sizes that array, so new events belong
	 * before it.
	 */
	enum LogEvent {
		noLog,
		stateChange,
		doubleTapZoom,
		pinchZoom,
		languageChanged,
		languageDownloaded,
		openedContentDetail,
		addedContent2Favs,
		calledPOI,
		openedPOIWebsite,
		openedInfoTab,
		mailSent,
		kNumFlurryEvents
	}

	/**
	 * Actions a tap can request; pendingAction holds the waiting one, noAction when none.
	 */
	enum ClickAction {
		noAction,
		mailShare,
		facebookShare,
		twitterShare,
		reviewShare,
		facebookPage,
		blogPage,
		provinciaPage,
		contactEmail,
		onlineMapPOI,
		callPOI,
		webSafariPOI,
		mail2POI,
		shareContentMail,
		shareContentFacebook,
		shareContentTwitter,
		shareApp,
		geoLocationStop,
		geoLocationStart,
		geoFencingStop,
		geoFencingStart,
		downloadStart,
		downloadStop
	}

	/**
	 * How enterView starts a view: Fade, AutoZoom from startAutoZoom, or SlideIn and SlideOut with
	 * a horizontal offset stepped each frame.
	 */
	enum Transition {
		None,
		Fade,
		AutoZoom,
		SlideIn,
		SlideOut
	}

	/**
	 * One picture buffer: spriteId is scalablePicture0 plus 1 to 3, scale is height over width,
	 * width is the fitted display width from drawSlot.
	 */
	public class PageSlot {
		int spriteId, textIndex, frameIndex, line;
		float width, scale;

		/**
		 * Copies values rather than references, so shiftSlot can rotate three slots through a
		 * temporary without two slots sharing state.
		 */
		public void copyFrom(PageSlot other) {
			spriteId = other.spriteId;
			width = other.width;
			scale = other.scale;
			textIndex = other.textIndex;
			frameIndex = other.frameIndex;
			line = other.line;
		}
	}

	/**
	 * Holds the favorites count apart from the array, which is null when count reaches 0 through
	 * removeFavorite.
	 */
	public class FavoriteList {
		int count;
	}

	/**
	 * The count constant sets how many switch bytes loadPrefs and saveSettings handle; the 36-byte
	 * layout assumes 3.
	 */
	enum PrefSwitch {
		Subtiles,
		GeoLocation,
		GeoFencing,
		kNumSwitches
	}

	private TouchBuffer touchBuffer = new TouchBuffer();
	/**
	 * Eight-deep view history with the current view at index 0.
	 */
	private ViewState viewStack[] = new ViewState[8];
	private float friction, damping, overshoot;

	/**
	 * Receives the encoded playback time from text.encodeTime.
	 */
	short shortBuffer[] = new short[6];
	Favorite favorites[];

	FavoriteList favoriteList = new FavoriteList();
	OptionsState options = new OptionsState();
	ClickAction pendingAction = ClickAction.noAction;
	LogEvent pendingLog = LogEvent.noLog;

	/**
	 * Index 0 holds pan and zoom before an auto zoom and index 1 the target, blended by
	 * interpolateScroll.
	 */
	float prevScrollX[] = new float[2];
	float prevScrollY[] = new float[2];
	float prevZoom[] = new float[2];
	
	/**
	 * Sized by the count constants of their enums and filled in bind; contentTitles is indexed by
	 * section number in openContent.
	 */
	String viewNames[] = new String[ViewState.kNumAppStates.ordinal()];
	String logNames[] = new String[LogEvent.kNumFlurryEvents.ordinal()];
	String contentTitles[] = new String[14];

	/**
	 * Linear search over the first favoriteList.count entries; true only when both section and
	 * page match.
	 */
	boolean isFavorite(int section, int page) {
		int index = 0;
		while (index < favoriteList.count) {
			Favorite favorite = favorites[index];
			if (favorite.sectionId == section) {
				if (favorite.pageId == page) return true;
			}
			++index;
		}
		return false;
	}

	/**
	 * Treats the touch as a touchSize square centered on the point and tests each axis with |a -
	 * L| + |a + t - R| <= (R - L) + t, which holds exactly when spans [a, a+t] and [L, R] overlap,
	 * edges included. Example: touchSize 8 and x 100 give span 96..104; a rect from 104 to 124
	 * gives 8 + 20 = 28 <= 28, a hit.
	 */
	boolean hitsRect(int x, int y, Rect2 rect) {
		int right = (int)(rect.left + rect.width);
		int bottom = (int)(rect.top + rect.height);
		int touchHalf = touchSize;
		x -= (int)(touchHalf / 2);
		y -= (int)(touchHalf / 2);
		return (Math.abs(x - (int)(rect.left)) + Math.abs(x + touchHalf - right)) <= (
				right - (int)(rect.left) + touchHalf) &&
			(Math.abs(y - (int)(rect.top)) + Math.abs(y + touchHalf - bottom)) <= (
				bottom - (int)(rect.top) + touchHalf);
	}

	/**
	 * Reads Favs.dat as a 4-byte count then 12 bytes per entry (section int, page int, position
	 * float) in native byte order, the layout saveFavorites writes. Any exception, such as no file
	 * yet, is ignored and leaves the list as it was.
	 */
	void loadFavorites() {
		try {
			FileInputStream inputStream = context.openFileInput("Favs.dat");
			byte[] buffer = new byte[4];
			inputStream.read(buffer);
			ByteBuffer mapped = ByteBuffer.wrap(buffer);
			mapped.order(ByteOrder.nativeOrder());
			favoriteList.count = mapped.getInt();
			// The second read is sized from the stored count, so a count of 0 yields an empty
			// array.
			buffer = new byte[favoriteList.count * 12];
			inputStream.read(buffer);
			mapped = ByteBuffer.wrap(buffer);
			mapped.order(ByteOrder.nativeOrder());
			inputStream.close();
			favorites = new Favorite[favoriteList.count];
			int index = 0;
			while (index < favoriteList.count) {
				favorites[index] = new Favorite();
				Favorite favorite = favorites[index];
				favorite.sectionId = mapped.getInt();
				favorite.pageId = mapped.getInt();
				favorite.position = mapped.getFloat();
				++index;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Prefs.dat is 36 bytes in native byte order: selected (4), three switch bytes, flags (1), two
	 * fade floats (8), language, volume, pendingValue (12), two shorts (4), extraValue (4). The
	 * field order must stay identical to saveSettings.
	 */
	void loadPrefs() {
		try {
			FileInputStream inputStream = context.openFileInput("Prefs.dat");
			byte[] buffer = new byte[36];
			inputStream.read(buffer);
			inputStream.close();
			ByteBuffer mapped = ByteBuffer.wrap(buffer);
			mapped.order(ByteOrder.nativeOrder());
			options.selected = mapped.getInt();
			for (int index = 0; index < PrefSwitch.kNumSwitches.ordinal(); ++index) 
				options.switchStates[index] = mapped.get();
			options.flags = mapped.get();
			options.fadeLevels[0] = mapped.getFloat();
			options.fadeLevels[1] = mapped.getFloat();
			options.language = mapped.getInt();
			options.volumeLevel = mapped.getInt();
			options.pendingValue = mapped.getInt();
			options.shortValueA = mapped.getShort();
			options.shortValueB = mapped.getShort();
			options.extraValue = mapped.getInt();
			sound.setVolume(options.volumeLevel);
		} catch(Exception ex) {
			// Fallback when Prefs.dat cannot be read: Italian for an Italian locale, German for
			// German and English otherwise, volume 2, geolocation on and geofencing off;
			// saveSettings then writes these so the next start reads the file.
			options.selected = options.language = GlSpriteRenderer.LanguageType.Italian.ordinal();
			options.volumeLevel = 2;
			sound.setVolume(2);
			options.fadeLevels[0] = 0.92f;
			options.fadeLevels[1] = 0.1f;
			options.switchStates[PrefSwitch.GeoLocation.ordinal()] = 1;
			options.switchStates[PrefSwitch.GeoFencing.ordinal()] = 0;
			String language = Locale.getDefault().getLanguage();
			if (language.equals("de")) {
				options.selected = options.language = 
					GlSpriteRenderer.LanguageType.German.ordinal();
			} else {
				if (!language.equals("it")) {
				options.selected = options.language = 
					GlSpriteRenderer.LanguageType.English.ordinal();
				}
			}
			options.shortValueA = 1;
			options.extraValue = 3;
			saveSettings();
		}
	}

	/**
	 * Passes frame and line to the texture loader, records both, reads the sprite's
	 * height-to-width ratio after the load, and lets drawSlot fit the picture and lay out its
	 * caption. In every call shown, line equals the slot's sprite offset from scalablePicture0.
	 */
	void loadSlot(int frame, int line, int slot) {
		gfx.loadBitmapTexture(frame, line);
		PageSlot currentSlot = slots[slot];
		currentSlot.frameIndex = frame;
		currentSlot.line = line;
		currentSlot.scale = (float)(gfx.spriteHeight(currentSlot.spriteId)) / 
				gfx.spriteWidth(currentSlot.spriteId);
		drawSlot(slot);
	}

	/**
	 * showBar saves the map's zoom and pan for goBack, the section's audio is positioned at page,
	 * and the content view is pushed with a fade; titleText and logKey feed flushLog.
	 */
	void openContent(int subsection, int page, boolean showBar) {
		if (showBar) saveScrollState();
		animReverse = false;
		sound.playSoundEffect(SoundPlayer.SoundEffect.FadeMenuSfx);
		loadSection(subsection, page, true);
		navigate(ViewState.ContentState, Transition.Fade);
		fadeStarted = true;
		titleText = contentTitles[subsection];
		logKey = "Contenuto";
		pendingLog = LogEvent.openedContentDetail;
	}

	/**
	 * Kept apart because showMap's fitZoom overwrites the live values before they are restored.
	 */
	void saveScrollState() {
		savedZoomWidth = zoomWidth;
		savedImageRatio = imageRatio;
		savedScrollX = scrolls[mapScrollX].length;
		savedScrollY = scrolls[mapScrollY].length;
	}

	/**
	 * Writes the count plus 12 bytes per entry in native order; with count 0 the file is only the
	 * 4-byte count. Errors are printed and not passed on.
	 */
	void saveFavorites() {
		byte[] buffer = new byte[favoriteList.count * 12 + 4];
		ByteBuffer mapped = ByteBuffer.wrap(buffer);
		mapped.order(ByteOrder.nativeOrder());
		mapped.putInt(favoriteList.count);
		int index = 0;
		while (index < favoriteList.count) {
			Favorite favorite = favorites[index];
			mapped.putInt(favorite.sectionId);
			mapped.putInt(favorite.pageId);
			mapped.putFloat(favorite.position);
			++index;
		}
		try {
			FileOutputStream outputStream = context.openFileOutput("Favs.dat", Context.MODE_PRIVATE);
			outputStream.write(buffer);
			outputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes options in the order loadPrefs reads: 4 + 3 + 1 + 8 + 12 + 4 + 4 = 36 bytes, matching
	 * the buffer. A new field needs both buffers and both methods changed together.
	 */
	void saveSettings() {
		byte[] buffer = new byte[36];
		ByteBuffer mapped = ByteBuffer.wrap(buffer);
		mapped.order(ByteOrder.nativeOrder());
		mapped.putInt(options.selected);
		for (int index = 0; index < PrefSwitch.kNumSwitches.ordinal(); ++index)
			mapped.put(options.switchStates[index]);
		mapped.put(options.flags);
		mapped.putFloat(options.fadeLevels[0]);
		mapped.putFloat(options.fadeLevels[1]);
		mapped.putInt(options.language);
		mapped.putInt(options.volumeLevel);
		mapped.putInt(options.pendingValue);
		mapped.putShort(options.shortValueA);
		mapped.putShort(options.shortValueB);
		mapped.putInt(options.extraValue);
		try {
			FileOutputStream outputStream = context.openFileOutput("Prefs.dat", Context.MODE_PRIVATE);
			outputStream.write(buffer);
			outputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shifts every entry one deeper and puts view on top; the entry at index 7 drops off when all
	 * eight are used.
	 */
	void pushView(ViewState view) {
		for (int index = 7; index > 0; --index)
			viewStack[index] = viewStack[index - 1];
		viewStack[0] = view;
	}
	
	/**
	 * Shifts entries up and returns the new top; the last slot keeps its old value, so it is
	 * duplicated rather than cleared.
	 */
	ViewState popView() {
		for (int index = 0; index < 7; ++index)
			viewStack[index] = viewStack[index + 1];
		return viewStack[0];
	}

	ViewState currentView() {
		return viewStack[0];
	}

	ViewState previousView() {
		return viewStack[1];
	}

	/**
	 * Pops at least once and keeps popping until the top equals the view that was second before
	 * the call. Example: stack Options, Content, Map pops once and enters Content; prevView
	 * records the view being left.
	 */
	void popTo(Transition transition) {
		prevView = currentView();
		ViewState popView = previousView();
		while (popView() != popView);
		enterView(popView, transition);
	}

	int getHighlight() {
		return touchBuffer.highlight;
	}

	/**
	 * Takes the zoom range from the center slot: its fitted width is the minimum, the maximum 720
	 * * scale for pictures taller than wide and 1024 * scale otherwise. Example: scale 2 and ratio
	 * 1.5 give maxZoom 1440; applyZoom then recomputes pan bounds at the current offsets.
	 */
	void layoutPages() {
		PageSlot currentSlot = slots[1];
		imageRatio = currentSlot.scale;
		zoomWidth = currentSlot.width; 
		minZoom = zoomWidth;
		if (imageRatio > 1.0f)
			maxZoom = scale * 720;
		else
			maxZoom = scale * 1024;
		zoomHeight = zoomWidth * imageRatio;
		applyZoom(zoomWidth, scrolls[mapScrollX].length, scrolls[mapScrollY].length);
	}

	/**
	 * Scans newest to oldest, so a rectangle registered later in a frame wins over one beneath it;
	 * returns 0 when nothing matches. Bars register id 0 over their area, so taps on them also
	 * give 0 but keep earlier controls underneath from matching.
	 */
	int hitTest(int x, int y) {
		int index = touchBuffer.count - 1;
		while (index >= 0) {
			if (hitsRect(x, y, touchBuffer.samples[index].rect) == true)
				return touchBuffer.samples[index].id;
			--index;
		}
		return 0;
	}

	/**
	 * Fits the map picture: minZoom is the screen width unless the resulting height exceeds
	 * maxDisplayWidth, then the width that exactly fills it. Orientation 0 starts height-fitted,
	 * others width-fitted. Example: screenWidth 720, ratio 2, maxDisplayWidth 1000: 1440 exceeds
	 * 1000, so minZoom is 500.
	 */
	void fitZoom() {
		imageRatio = (float)(gfx.spriteHeight(GfxId.scalablePicture0.ordinal())) /
				(gfx.spriteWidth(GfxId.scalablePicture0.ordinal()));
		if (screenWidth * imageRatio > maxDisplayWidth)
			minZoom = maxDisplayWidth / imageRatio;
		else minZoom = screenWidth;
		maxZoom = scale * 1024;
		if (orientation != 0) {
			zoomWidth = screenWidth;
			zoomHeight = zoomWidth * imageRatio;
		} else {
			zoomHeight = maxDisplayWidth;
			zoomWidth = zoomHeight / imageRatio;
		}
		applyZoom(zoomWidth, scrolls[mapScrollX].length, scrolls[mapScrollY].length);
	}

	/**
	 * Selects the first available language for both options.language and options.selected; false
	 * when none is available or languageCount is 0.
	 */
	boolean pickLanguage() {
		int index = 0;
		while (index < book.header.languageCount) {
			if (book.languages[index].available) {
				options.language = index;
				options.selected = index;
				return true;
			}
			++index;
		}
		return false;
	}

	void setHighlight(int slot) { touchBuffer.highlight = slot; }

	/**
	 * Sets an orthographic projection with the origin at the top left and y growing downward, so
	 * drawing uses screen pixels.
	 */
	void setViewport(int width, int height, int orientation) {
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glOrthof(0.0f, width, height, 0.0f, -1.0f, 1.0f);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		screenWidth = width;
		screenHeight = height;
		this.orientation = orientation;
		// bottomPad is navBarHeight less 6 * scale, or 0 when orientation is 1 or there is no nav
		// bar. Example: navBarHeight 96 and scale 2 give 84.
		int delta = 0;
		if (orientation != 1) {
			if (navBarHeight != 0) 
				delta = navBarHeight - scale * 6;
		}
		bottomPad = delta;
		if (orientation == 1) 
			uiScale = 0.7f;
		else
			uiScale = 0.9f;
	}

	/**
	 * Puts the cover off screen at screenWidth unless it is opening (animReverse), centers it
	 * vertically, and derives areaHeight from the width beside the audio time box, less
	 * orientation * 40 * scale, before laying out the list.
	 */
	void layoutCover() {
		infoX = screenWidth - scale * 65;
		if (animReverse == false) coverX = screenWidth;
		coverY = (screenHeight - gfx.spriteHeight(GfxId.infoCoverBar.ordinal())) / 2;
		int width = screenWidth - gfx.spriteWidth(gfx.audioTimeBoxSprite);
		areaHeight = width - scale * 5;
		areaHeight -= orientation * (5 * 8) * scale;
		computeListLayout();
	}

	/**
	 * Positions audio at subsegment index, or at the start when index is -1; 0.1 s is added so the
	 * time falls inside the subsegment rather than on its boundary. A new section or missing
	 * player releases the old track, loads contours and starts the new one at that time; otherwise
	 * the player is paused and seeked in milliseconds. Example: start 12.5 s gives 12.6, seek
	 * 12600 ms, playPos 12.
	 */
	void loadSection(int segment, int index, boolean touch) {
		Book.SegmentInfo currentSegment = book.segments[segment];
		currentSegment.shortA = 1;
		int languageIndex = book.header.languageSizes[options.selected];
		float time;
		if (index != -1) {
			time = currentSegment.subsegments[index].valuesA[languageIndex] + 0.1f;
		} else {
			time = 0.0f;
			index = 0;
		}
		if ((currentSection != segment || sound.mediaPlayer == null) == true) {
			currentSection = segment;
			if (sound.mediaPlayer != null) sound.release();
			book.loadContours(currentSection, options.selected, options.language);
			sound.playTrack(
					currentSegment.counts[options.selected], 
						book.voiceFileNames[options.selected], 
							options.selected, options.volumeLevel, time);
			computeListLayout();
		} else {
			sound.pause();
			sound.mediaPlayer.seekTo((int)(time * 1000.0f));
		}
		audioOffset = rowHeight * index;
		playPos = (int)(time);
		currentIndex = index;
		// Forcing -1 makes updateSegment treat the next match as a change and lay out the
		// subtitle.
		activeSegment = -1;
		updateSegment(time);
		text.encodeTime(playPos, shortBuffer);
		// With touch false the slides are rebuilt now; with touch true they are not, and
		// resumeAudio makes endAnimation resume playback once the transition ends.
		if (touch == false) buildSlots(currentSegment.subsegments[index], currentSegment, false);
		resumeAudio = touch;
	}

	/**
	 * A jump request sets pendingB. endAnimation promotes it to pendingA, so the load runs one frame
	 * later than a normal request.
	 */
	void queuePending(int frame, int line, int slot, boolean jump) {
		if (jump == true) pendingB = true;
		else pendingA = true;
		pendingX = frame;
		pendingY = line;
		pendingSlot = slot;
	}

	/**
	 * Zeros velocity and scroll bar fade on all eight scrolls and marks the cover animation idle,
	 * so nothing keeps moving until new input.
	 */
	void stopAnim() {
		int index = 0;
		while (index < 8) {
			scrolls[index].height = 0.0f;
			scrolls[index].width = 0.0f;
			++index;
		}
		animReverse = false;
		animState = 0;
		setHighlight(0);
		animStopped = true;
		prevView = currentView();
	}
	
	/**
	 * Pushes view, stores the view now beneath it in prevView, and runs enterView.
	 */
	void navigate(ViewState view, Transition transition) {
		pushView(view);
		prevView = previousView();
		enterView(view, transition);
	}

	/**
	 * Gives the slots their fixed sprites and caption buffers, loads the page's first picture into
	 * the center at once and, when the page has more than one picture (offsetB), queues the second
	 * for the right slot. Here scroll.moved means a next picture exists and scroll.dragging a
	 * previous one; slide 0 has no previous.
	 */
	void buildSlots(Book.Subsegment page, Book.SegmentInfo section, boolean jump) {
		slots[slotLeft].spriteId = GfxId.scalablePicture0.ordinal() + 1;
		slots[slotCenter].spriteId = GfxId.scalablePicture0.ordinal() + 2;
		slots[slotRight].spriteId = GfxId.scalablePicture0.ordinal() + 3;
		slots[slotLeft].textIndex = TextRenderer.TextBufferIndex.CaptionLeft.ordinal();
		slots[slotCenter].textIndex = TextRenderer.TextBufferIndex.CaptionCenter.ordinal();
		slots[slotRight].textIndex = TextRenderer.TextBufferIndex.CaptionRight.ordinal();
		snapping = false;
		slideIndex = 0;
		loadSlot(section.pitches[page.offsetA].pitch, 2, slotCenter);
		ScrollState scroll = scrolls[mapScrollX];
		scroll.moved = false;
		scroll.dragging = false;
		if (page.offsetB > 1) {
			queuePending(section.pitches[page.offsetA + 1].pitch, 3, slotRight, jump);
			scroll.moved = true;
		}
		layoutPages();
	}

	/**
	 * Appends a rectangle with an id into the 512-entry pool; count grows until clearTouches.
	 */
	void addTouch(int id, int x, int y, int width, int height) {
		touchBuffer.samples[touchBuffer.count].id = id;
		Rect2 touchRect = touchBuffer.samples[touchBuffer.count].rect;
		touchRect.left = x;
		touchRect.top = y;
		touchRect.width = width;
		touchRect.height = height;
		++touchBuffer.count;
	}

	/**
	 * Moves one picture forward (next true) or back by rotating slot contents, then reuses the
	 * slot that fell off to load the picture beyond the new one. Example: 4 pictures, slideIndex 0
	 * to 1: the slots become old center, old right, old left, and picture offsetA + 2 is queued
	 * into the right. At the last or first picture nothing is queued and the has-next or
	 * has-previous flag is cleared.
	 */
	void shiftSlot(boolean next) {
		Book.SegmentInfo section = book.segments[currentSection];
		Book.Subsegment page = section.subsegments[currentIndex];
		// offsetB is the page's picture count, so endIndex is the last picture's index.
		int endIndex = page.offsetB - 1;
		ScrollState scroll = scrolls[mapScrollX];
		int slotBase = page.offsetA;
		if (next == true && slideIndex < endIndex) {
			++slideIndex;
			PageSlot tmp = new PageSlot();
			tmp.copyFrom(slots[slotLeft]);
			slots[slotLeft].copyFrom(slots[slotCenter]);
			slots[slotCenter].copyFrom(slots[slotRight]);
			slots[slotRight].copyFrom(tmp);
			int spriteIndex = tmp.spriteId - GfxId.scalablePicture0.ordinal();
			scroll.dragging = true;
			scroll.moved = true;
			if (slideIndex < endIndex) 
				queuePending(section.pitches[slotBase + slideIndex + 1].pitch, 
						spriteIndex, 
							slotRight, false);
			else 
				scroll.moved = false;
			layoutPages();
		} else if (next == false && slideIndex > 0) {
			--slideIndex;
			PageSlot tmp = new PageSlot();
			tmp.copyFrom(slots[slotRight]);
			slots[slotRight].copyFrom(slots[slotCenter]);
			slots[slotCenter].copyFrom(slots[slotLeft]);
			slots[slotLeft].copyFrom(tmp);
			int spriteIndex = tmp.spriteId - GfxId.scalablePicture0.ordinal();
			scroll.dragging = true;
			scroll.moved = true;
			if (slideIndex > 0) 
				queuePending(section.pitches[slotBase + slideIndex - 1].pitch, 
						spriteIndex, 
							slotLeft, false);
			else 
				scroll.dragging = false;
			layoutPages();
		}
		// Snapping ends after any shift attempt, so updateScroll returns to normal bounds even
		// when the index could not move.
		snapping = false;
	}

	void addTouchRect(int id, Rect2 rect) {
		touchBuffer.samples[touchBuffer.count].id = id;
		touchBuffer.samples[touchBuffer.count].rect.copyFrom(rect);
		++touchBuffer.count;
	}

	/**
	 * Advances one frame of free motion for a scroll not being held: adds velocity, eases any
	 * overshoot back toward the bound, then applies friction. The excess shrinks by overshoot but
	 * by at least scale pixels per frame. Example: upper bound 0, overshoot 0.125, scale 2: offset
	 * 40 becomes 35; at 1 a step of 2 would pass the bound, so it settles at 0.
	 */
	void updateScroll(int axis) {
		ScrollState scroll = scrolls[axis];
		if (scroll.pressed == true) return;
		float length = scroll.length;
		float baseLength = scroll.startX;
		float limitLength = scroll.startY;
		float velocity;
		// While snapping, the horizontal pan is measured with bounceOffset added and a lower bound
		// of 0, so the same easing carries the picture a full page; reaching the bound is when
		// shiftSlot rotates the slots.
		if (snapping == true && axis == mapScrollX) {
			velocity = length + bounceOffset;
			baseLength = 0.0f;
		} else {
			velocity = length + scroll.height;
		}
		if (velocity > limitLength) {
			scroll.height *= damping;
			float delta = (velocity - limitLength) * overshoot;
			float eased = velocity - (delta < scale ? scale : delta);
			if (eased < limitLength) {
				if (snapping == true && axis == mapScrollX) shiftSlot(true);
			} else {
				limitLength = eased;
			}
			needsRedraw = true;
			velocity = limitLength;
		} else if (velocity < baseLength) {
			scroll.height *= damping;
			float delta = (velocity - baseLength) * overshoot;
			velocity -= delta > -scale ? -scale : delta;
			if (velocity > baseLength) {
				if (snapping == true && axis == mapScrollX) shiftSlot(false);
				velocity = baseLength;
			}
			needsRedraw = true;
		}
		scroll.length = velocity;
		if (snapping == true && axis == mapScrollX)
			scroll.length = velocity - bounceOffset;
		// Friction subtracts a fixed amount against the motion and stops it below 0.7. Example:
		// friction 0.75 and velocity 3 give 2.25, 1.5, 0.75, then 0.
		if (scroll.height != 0.0f) {
			float limit = Math.abs(scroll.height);
			scroll.height -= friction * (limit / scroll.height);
			if (Math.abs(scroll.height) < 0.7f)
				scroll.height = 0.0f;
			needsRedraw = true;
		}
	}

	/**
	 * Chooses a double-tap target: maxZoom when the width is between screenWidth and halfway to
	 * maxZoom, otherwise screenWidth clamped to the range. The target is applied at once to
	 * capture the end pan and zoom, and start and end are kept for interpolateScroll. Example:
	 * screenWidth 720, maxZoom 2048: half is 664, so widths 720 to 1384 zoom in and wider ones
	 * zoom out.
	 */
	void startAutoZoom(int x, int y) {
		float currentZoom = clamp(screenWidth, minZoom, maxZoom);
		int halfZoom = (int)(maxZoom - screenWidth) / 2;
		if (zoomWidth >= screenWidth && zoomWidth <= screenWidth + halfZoom)
			currentZoom = maxZoom;
		prevScrollX[0] = scrolls[mapScrollX].length;
		prevScrollY[0] = scrolls[mapScrollY].length;
		prevZoom[0] = zoomWidth;
		applyZoom(currentZoom, x, y);
		prevScrollX[1] = scrolls[mapScrollX].length;
		prevScrollY[1] = scrolls[mapScrollY].length;
		prevZoom[1] = zoomWidth;
		fadeLevel = 0.07f;
		// Scales the step by how much of the full range this zoom covers: a full 720 to 2048
		// change gives 0.04, half that change 0.08.
		zoomSpeed = 0.04f * (maxZoom - screenWidth) / Math.abs(prevZoom[1] - prevZoom[0]);
		dirtyLayout = false;
		transition = Transition.AutoZoom;
	}

	/**
	 * Splits areaHeight into one row per subsegment, section.flags rows or 4 before a book is
	 * loaded, after margins of 14 * scale plus 80 * scale per orientation unit, and centers them.
	 * Example: areaHeight 600, orientation 0, scale 2, 4 rows: rowHeight 143, usedHeight 572,
	 * listY 14.
	 */
	void computeListLayout() {
		int segmentFlags = book.segments != null ? book.segments[currentSection].flags : 4;
		rowHeight = (areaHeight - (orientation * (5 * 8) * scale * 2) - 7 * scale * 2) / segmentFlags;
		usedHeight = rowHeight * segmentFlags;
		listY = (areaHeight - usedHeight) / 2 + orientation * (5 * 8) * scale;
	}

	/**
	 * Anchors the touch so dragScroll keeps the offset continuous and stops any fling; ignored
	 * while snapping. On the map's horizontal axis it records whether the pan starts exactly at a
	 * bound, which releaseDrag needs before a quick swipe changes picture.
	 */
	void beginDrag(int axis, int touchPos) {
		if (snapping) return;
		ScrollState scroll = scrolls[axis];
		float length = scroll.length;
		scroll.position = touchPos - length;
		scroll.height = 0.0f;
		if (axis == 2) {
			atEnd = false;
			atStart = false;
			float baseLength = scroll.startX;
			float limitLength = scroll.startY;
			if (length == baseLength) atStart = true;
			if (length == limitLength) atEnd = true;
		}
	}

	// Applies a pending map selection, loads its picture and restores the zoom saved before opening content.
	void showMap() {
		int selection = pendingSelection;
		if (selection != -1) {
			selectedMapItem = selection;
			pendingSelection = -1;
		}
		gfx.loadBitmapTexture(500, selectedMapItem);
		ScrollState scroll = scrolls[mapScrollX];
		scroll.moved = false;
		scroll.dragging = false;
		fitZoom();
		if (restoreScroll) {
			restoreScroll = false;
			zoomWidth = savedZoomWidth;
			imageRatio = savedImageRatio;
			scrolls[mapScrollX].length = savedScrollX;
			scrolls[mapScrollY].length = savedScrollY;
			zoomHeight = imageRatio * zoomWidth;
			applyZoom(zoomWidth, scrolls[mapScrollX].length, scrolls[mapScrollY].length);
		}
	}

	/**
	 * Throw speed is taken only while event.secondsSinceMove stays below 0.1.
	 */
	void moveDrag(int axis, TouchEvent event) {
		// Sets the fling velocity from the event's movement, width for even axes and height for
		// odd, capped at maxScrollDistance with its sign kept, then releases the axis. Example:
		// cap 40 and movement -90 give -40.
		ScrollState scroll = scrolls[axis];
		if (scroll.pressed == true && event.secondsSinceMove < 0.1f) {
			float length;
			if (axis % 2 == 0)
				length = event.getWidth();
			else
				length = event.getHeight();
			if (Math.abs(length) <= maxScrollDistance)
				scroll.height = length; 
			else 
				scroll.height = maxScrollDistance * (Math.abs(length) / length);
		}
		scroll.pressed = false;
	}

	/**
	 * Clears both flags, including a jump request not yet promoted, then loads the queued slot.
	 */
	void applyPending() {
		pendingB = false;
		pendingA = false;
		loadSlot(pendingX, pendingY, pendingSlot);
	}

	/**
	 * Decides on release whether a slow drag went far enough to change picture: more than a third
	 * of the screen below the lower bound with a next picture, or above a third with a previous
	 * one. Example: screenWidth 720 gives 240 px; offset -300 against bound 0 snaps forward with
	 * bounceOffset the larger of screen and zoom width plus bounceMargin.
	 */
	void clampScroll(ScrollState scroll) {
		float position = scroll.length;
		float startX = scroll.startX;
		if (position - startX < -(float)(screenWidth / 3) && scroll.moved == true) {
			float zoomLimit = zoomWidth < screenWidth ? (float)(screenWidth) : zoomWidth;
			bounceOffset = zoomLimit + bounceMargin;
			snapping = true;
		} else {
			if (position > screenWidth / 3 && scroll.dragging == true) {
				bounceOffset = -screenWidth - bounceMargin;
				snapping = true;
			}
		}
	}

	/**
	 * Follows the finger from the anchor set on first contact; past a bound with no picture on
	 * that side the excess is cut to a third. Example: upper bound 0 and finger offset 90 show 30.
	 * width 1 makes drawScrollBar show the bar.
	 */
	void dragScroll(int axis, int touchPos) {
		if (snapping == true) return;
		ScrollState scroll = scrolls[axis];
		if (scroll.pressed != true) {
			scroll.position = touchPos - scroll.length;
			scroll.pressed = true;
		}
		float delta = touchPos - scroll.position;
		scroll.length = delta;
		float minPos = scroll.startX;
		float maxPos = scroll.startY;
		if (delta > maxPos && scroll.dragging != true)
			scroll.length = delta - (delta - maxPos) * 2.0f / 3.0f;
		else {
			if (delta < minPos && scroll.moved != true)
				scroll.length = delta - (delta - minPos) * 2.0f / 3.0f;
		}
		scroll.width = 1.0f;
	}

	float clamp(float value, float min, float max) {
		if (value < min) value = min;
		else {
			if (value > max) value = max;
		}
		return value;
	}

	/**
	 * Resizes around a focal point so the content under (x, y) stays put, then recomputes pan
	 * bounds; the factor uses the requested width before clamping. A picture wider than the screen
	 * pans from screenWidth - zoomWidth to 0, otherwise it is pinned at 0; vertically it is
	 * centered when shorter than maxDisplayWidth. Example: 720 to 1440 at x 360 from offset 0:
	 * factor 1, offset -360, bounds -720..0.
	 */
	void applyZoom(float width, float x, float y) {
		float zoomFactor = width / zoomWidth - 1.0f;
		zoomWidth = clamp(width, minZoom, maxZoom);
		ScrollState scroll = scrolls[mapScrollX];
		float delta = (x - scroll.length) * zoomFactor;
		if (zoomWidth > screenWidth) {
			scroll.startX = screenWidth - zoomWidth;
			scroll.startY = 0.0f;
			scroll.length = clamp(scroll.length - delta, scroll.startX, scroll.startY);
		} else {
			scroll.length = 0.0f;
			scroll.startY = 0.0f;
			scroll.startX = 0.0f;
		}
		zoomHeight = zoomWidth * imageRatio;
		scroll = scrolls[mapScrollY];
		delta = (y - (contentTop + scroll.length)) * zoomFactor;
		if (zoomHeight > maxDisplayWidth) {
			scroll.startX = maxDisplayWidth - zoomHeight;
			scroll.startY = 0.0f;
			scroll.length = clamp(scroll.length - delta, scroll.startX, scroll.startY);
		} else {
			scroll.length = (maxDisplayWidth - zoomHeight) / 2.0f;
			scroll.startY = scroll.length;
			scroll.startX = scroll.length;
		}
	}

	/**
	 * Re-anchors both axes at the new offsets before dragScroll, so those calls mark the axes held
	 * and show the scroll bars without moving the picture.
	 */
	void zoomAt(float extent, int x, int y) {
		extent = clamp(extent, minZoom, maxZoom);
		applyZoom(extent, x, y);
		ScrollState scroll = scrolls[mapScrollX];
		scroll.position = x - scroll.length;
		scroll = scrolls[mapScrollY];
		scroll.position = y - scroll.length;
		dragScroll(mapScrollX, x);
		dragScroll(mapScrollY, y);
	}

	/**
	 * A quick release beyond half maxScrollDistance that began at a bound changes picture:
	 * leftward at the lower bound with a next picture, rightward at the upper bound with a
	 * previous one, with a slide sound unless sound.finished. Slower quick releases go through
	 * clampScroll; the release speed becomes the capped fling velocity. Stale releases only clamp.
	 */
	void releaseDrag(int axis, TouchEvent event) {
		ScrollState scroll = scrolls[axis];
		float delta;
		if (axis % 2 == 0)
			delta = event.getWidth();
		else
			delta = event.getHeight();
		if (scroll.pressed == true && event.secondsSinceMove < 0.1f) {
			if (Math.abs(delta) > maxScrollDistance / 2.0f) {
				if (delta < 0.0f && atStart == true && scroll.moved == true) {
					float zoomLimit = (float)((zoomWidth < screenWidth) 
						? screenWidth : zoomWidth);
					bounceOffset = zoomLimit + bounceMargin;
					snapping = true;
					if (sound.finished == false)
						sound.playSoundEffect(SoundPlayer.SoundEffect.SlideSfx);
				} else if (delta > 0.0f && atEnd == true && scroll.dragging == true) {
					bounceOffset = -screenWidth - bounceMargin;
					snapping = true;
					if (sound.finished == false)
						sound.playSoundEffect(SoundPlayer.SoundEffect.SlideSfx);
				}
			} else clampScroll(scroll);
			if (Math.abs(delta) > maxScrollDistance)
				scroll.height = maxScrollDistance * 
					(Math.abs(delta) / delta);
			else
				scroll.height = delta;
		} else {
			clampScroll(scroll);
		}
		scroll.pressed = false;
	}

	/**
	 * Runs when a transition finishes: clears slide movement, promotes a waiting jump load, turns
	 * contentPending into contentReady and resumes audio when loadSection asked for it.
	 */
	void endAnimation() {
		slideDelta = 0;
		transition = Transition.None;
		dirtyLayout = true;
		if (pendingB)
			pendingA = true;
		if (contentPending == true) {
			contentPending = false;
			contentReady = true;
		}
		if (resumeAudio == true) {
			resumeAudio = false;
			sound.resume();
		}
	}

	/**
	 * The row is the last subsegment whose start (valuesA for this language) is at or before the
	 * time, scanning down from section.flags - 1 and defaulting to 0; a row change in the first
	 * 0.1 s is ignored. audioOffset adds the played fraction, with valuesB as the row's length.
	 * Example: rowHeight 100, row 2 starting at 30 s lasting 20 s, time 35 s: 200 + 25 = 225.
	 * Returns true when anything shown changed.
	 */
	boolean updateAudio() {
		Book.SegmentInfo section = book.segments[currentSection];
		int languageIndex = book.header.languageSizes[options.selected];
		float playerTime = sound.mediaPlayer.getCurrentPosition() / 1000.0f;
		// A negative position or an unprepared player counts as time 0.
		if (!(playerTime >= 0.0f) || sound.prepared == false)
			playerTime = 0.0f;
		int index = section.flags - 1;
		while (index > 0) {
			if (playerTime >= section.subsegments[index].valuesA[languageIndex])
				break;
			--index;
		}
		boolean dirty = false;
		if (currentIndex != index) {
			if (playerTime < 0.1) 
				return false;
			else {
				currentIndex = index;
				// reloadAudio clears this flag after rebuilding the slides for the new row.
				audioChanged = true;
				dirty = true;
			}
		}
		int offset = rowHeight * index + 
				 (int)(clamp(rowHeight * 
		(playerTime - section.subsegments[index].valuesA[languageIndex]) / 
			section.subsegments[index].valuesB[languageIndex], 0, rowHeight)); 
		if (updateSegment(playerTime) != false)
			dirty = true;
		if (playPos != (int)playerTime) {
			playPos = (int)(playerTime); 
			text.encodeTime(playerTime, shortBuffer); dirty = true;
		}
		if (audioOffset != offset) { 
			audioOffset = offset; dirty = true; 
		}
		return dirty;
	}

	/**
	 * Finds the first contour whose [minValue, maxValue) holds offset, among the count
	 * section.pairs gives for the selected and display language, else -1. Only a change lays out
	 * subtitle text, and any change, including to -1, returns true so callers redraw.
	 */
	boolean updateSegment(float offset) {
		Book.SegmentInfo section = book.segments[currentSection];
		int selectedLevel = book.header.languageSizes[options.selected];
		int languageLevel = book.header.languageSizes[options.language];
		int index = 0, activeIndex = -1;
		while (index < section.pairs[selectedLevel][languageLevel]) {
			Book.Contour range = book.contours[index];
			if (offset >= range.minValue) {
				if (offset < range.maxValue) {
					activeIndex = index;
					break;
				}
			}
			++index;
		}
		if (activeSegment != activeIndex) {
			activeSegment = activeIndex;
			if (activeIndex != -1) {
				text.layoutText(
					book.contours[index].samples, 0, 6 * scale, screenWidth - 6 * scale, 
						GlSpriteRenderer.Font.Segoe, GlSpriteRenderer.Color.White.ordinal(), 
							TextRenderer.Alignment.Center, TextRenderer.TextBufferIndex.SubtitleText.ordinal());
			}
			return true;
		}
		return false;
	}

	/**
	 * Rebuilds the slides for the row playback reached; the slide sound is skipped while scroll 0
	 * is held.
	 */
	void reloadAudio() {
		audioChanged = false;
		Book.SegmentInfo section = book.segments[currentSection];
		Book.Subsegment page = section.subsegments[currentIndex];
		buildSlots(page, section, false);
		if (scrolls[0].pressed != true) 
			sound.playSoundEffect(SoundPlayer.SoundEffect.SlideSetChangeSfx);
	}

	/**
	 * Linear blend from the stored start to end with fadeLevel as 0..1 progress. Example: pan 0 to
	 * -1000 at 0.5 gives -500.
	 */
	void interpolateScroll(float[] scrollX, float[] scrollY, float[] zoom) {
		scrollX[0] = prevScrollX[0] + (prevScrollX[1] - 
							prevScrollX[0]) * fadeLevel;
		scrollY[0] = prevScrollY[0] + (prevScrollY[1] - 
							prevScrollY[0]) * fadeLevel;
		zoom[0] = prevZoom[0] + (prevZoom[1] - prevZoom[0]) * fadeLevel;
	}

	/**
	 * Removes the first match by copying later entries down one place; the array keeps its length
	 * and only count shrinks, except that removing the last entry sets favorites to null.
	 */
	void removeFavorite(int section, int page) {
		int index;
		index = 0;
		while (index < favoriteList.count) {
			Favorite favorite = favorites[index];
			if (favorite.sectionId == section) {
				if (favorite.pageId == page) {
					int current = index;
					while (current < favoriteList.count - 1) {
						favorites[current].copyFrom(favorites[current + 1]);
						++current;
					}
					if (favoriteList.count - 1 > 0) {
						favoriteList.count = favoriteList.count - 1;
					} else {
						favoriteList.count = 0;
						favorites = null;
					}
					break;
				}
			}
			++index;
		}
	}

	/**
	 * Grows the array by one, copying existing entries into fresh objects, and appends the new
	 * entry; duplicates are not rejected here, isFavorite tests membership.
	 */
	void addFavorite(int section, int page, float offset) {
		Favorite[] favorite =  new Favorite[++favoriteList.count];
		for (int index = 0; index < favoriteList.count; ++index)
			favorite[index] = new Favorite();
		int index = 0;
		while (index < favoriteList.count - 1) {
			favorite[index].copyFrom(favorites[index]);
			++index;
		}
		favorites = favorite;
		favorite[favoriteList.count - 1].sectionId = section;
		favorite[favoriteList.count - 1].pageId = page;
		favorite[favoriteList.count - 1].position = offset;
	}

	/**
	 * For the listed events pairs logKey with titleText in a parameter map; every path resets
	 * pendingLog to noLog so an event is handled once.
	 */
	void flushLog() {
		switch (pendingLog) {
		case languageChanged:
		case languageDownloaded:
		case openedContentDetail:
		case addedContent2Favs:
		case calledPOI:
		case openedPOIWebsite:
		case openedInfoTab:
		case mailSent:
			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put(logKey, titleText);
			break;
		default:
			break;
		}
		pendingLog = LogEvent.noLog;
	}
 
	/**
	 * Starts the cover slide by giving scroll 0 equal bounds and an offset at the other end, so
	 * updateScroll eases it there frame by frame. An open cover (coverX 0) closes toward
	 * screenWidth with the overlay fading from 0.5; otherwise it opens toward 0 with the overlay
	 * rising from 0.07. Example: screenWidth 720: the first opening frame moves 720 to 630.
	 */
	void startSnap() {
		animStopped = false;
		ScrollState scroll = scrolls[0];
		if (coverX == 0.0f) {
			animState = 2;
			animReverse = false;
			overlayAlpha = 0.5f;
			scroll.startX = screenWidth;
			scroll.startY = screenWidth;
			scroll.length = 0.0f;
		} else {
			animState = 1;
			animReverse = true;
			overlayAlpha = 0.07f;
			scroll.startX = 0.0f;
			scroll.startY = 0.0f;
			scroll.length = screenWidth;
		}
	}
	
	/**
	 * With content larger than the viewport the bounds run from viewportSize - contentSize to 0;
	 * otherwise both equal the centering offset, so it cannot move. preferVertical puts the offset
	 * at the upper bound, the top. Example: content 1500 in 1280 gives -220..0.
	 */
	void centerScroll(int axis, int contentSize, int viewportSize, boolean preferVertical) {
		ScrollState scroll = scrolls[axis];
		if (contentSize > viewportSize) {
			scroll.startX = viewportSize - contentSize;
			scroll.startY = 0.0f;
		} else {
			scroll.startX = scroll.startY = (viewportSize - contentSize) / 2;
		}
		if (preferVertical) scroll.length = scroll.startY;
	}

	/**
	 * Sets 2D texturing with premultiplied-alpha blending and no depth, fog or lighting, then
	 * picks scale from screen size. Example: 1280x720 is 921600 pixels, above 409920, so scale 2;
	 * 1920x1080 gives 3; a side of 2048 or more gives 4; 800x480 stays 1 and leaves sizeClass
	 * unchanged.
	 */
	void initGl(int width, int height, int tierFlag, int orientation) {
		gl.glClearColor(0.5f, 0.5f, 0.5f, 1.0f);
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnable(GL10.GL_BLEND);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisable(GL10.GL_FOG);
		gl.glDisable(GL10.GL_LIGHTING);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		tier = tierFlag;
		scale = 1;
		if (width < 2048 && height < 2048) {
			if ((width * height) > 1000500) {
				sizeClass = 3;
				scale = 3;
			} else if ((width * height) > 409920) {
				sizeClass = 1;
				scale = 2;
			}
		} else {
			sizeClass = 2;
			scale = 4;
		}
		setViewport(width, height, orientation);
	}

	/**
	 * Fits the slot to the screen width or, when that height would exceed maxDisplayWidth, to the
	 * width giving that height. Example: screenWidth 720 and ratio 1.5 make 1080; with
	 * maxDisplayWidth 900 the width becomes 600. The frame's caption for the language then goes to
	 * the slot's text buffer.
	 */
	void drawSlot(int slot) {
		PageSlot currentSlot = slots[slot];
		int level = screenWidth;
		currentSlot.width = level * currentSlot.scale;
		if (currentSlot.width > maxDisplayWidth)
			currentSlot.width = maxDisplayWidth / currentSlot.scale;
		else
			currentSlot.width = level;
		level = book.header.languageSizes[options.selected];
		Book.Transition frame = book.transitions[currentSlot.frameIndex];
		text.layoutText(frame.table[level], 0, scale * 10, screenWidth - scale * 10, 
				GlSpriteRenderer.Font.SegoeSmall, GlSpriteRenderer.Color.White.ordinal(), 
					TextRenderer.Alignment.Center, currentSlot.textIndex);
	}

	/**
	 * Draws a dimmed backdrop, a centered bar as wide as the shorter screen side less two end
	 * caps, the popup text and a Cancel button below it, registered as touch id 100. The button is
	 * twice the Cancel text's width and fully opaque when highlighted.
	 */
	void drawPopup() {
		clearTouches();
		drawBackdrop();
		int limit = (screenWidth < screenHeight) ? screenWidth : screenHeight;
		int size = limit - gfx.spriteWidth(GfxId.popupLeft.ordinal()) * 2;
		Rect2 popupRect = new Rect2((screenWidth - size) / 2, 
				(screenHeight - gfx.spriteHeight(GfxId.popupLeft.ordinal())) / 2,
			size, gfx.spriteHeight(GfxId.popupLeft.ordinal()));
		gfx.drawThreePartBar(GfxId.popupLeft.ordinal(), 
				(int)(popupRect.left), (int)(popupRect.top), (int)(popupRect.width), 0.8f);
		short bufferSlot[] = new short[256];
		for (int index = 0; index < 256; ++index) 
			bufferSlot[index] = 0;
		text.encodeString(popupText, bufferSlot);
		text.drawAligned(0, bufferSlot, popupRect, TextRenderer.Alignment.Center, 
				GlSpriteRenderer.Font.Segoe, GlSpriteRenderer.Color.White.ordinal(), 1.0f, false);
		int textWidth = text.measureBuffer(StringId.CancelStr.ordinal(), GlSpriteRenderer.Font.Segoe) * 2;
		popupRect.left = popupRect.left + (popupRect.width - textWidth) / 2.0f;
		popupRect.top = popupRect.top + popupRect.height;
		float alpha = 0.7f;
		if (getHighlight() == 100) alpha = 1.0f;
		gfx.drawThreePartBar(GfxId.volumeBackLeft.ordinal(), 
				(int)(popupRect.left), (int)(popupRect.top), textWidth, alpha);
		popupRect.width = textWidth;
		popupRect.height = gfx.spriteHeight(GfxId.volumeBackLeft.ordinal());
		text.drawAligned(StringId.CancelStr.ordinal(), null, popupRect, TextRenderer.Alignment.Center, 
				GlSpriteRenderer.Font.Segoe, GlSpriteRenderer.Color.White.ordinal(), 1.0f, false);
		addTouchRect(100, popupRect);
	}

	/**
	 * Raises the dimming by 0.03 per frame to 0.65 and requests redraws until then; from
	 * enterView's 0.07 that takes about 20 frames.
	 */
	void drawBackdrop() {
		if (fadeLevel < 0.65f) {
			fadeLevel += 0.03f;
			if (fadeLevel > 0.65f) fadeLevel = 0.65f;
			needsRedraw = true;
		}
		gfx.drawStretchedXY(GfxId.blackBlock.ordinal(), 0, 0, 
				screenWidth, screenHeight, fadeLevel);
	}

	/**
	 * Draws the top bar, registering id 0 over it to block taps beneath. With no title buffer it
	 * shows string textId; with only a title, the title, then the rect moves to the lower half for
	 * the info button; with both, an italic subtitle and, at orientation 0, the title on the upper
	 * half plus a share button (id 7) on the map overview. showCaption adds an info button (id 6)
	 * after the caption; allowCopy gates the touch rects.
	 */
	void drawTitle(StringId textId, short[] bufferTitle, short[] bufferSubtitle, 
			boolean showStar, boolean showCaption, boolean allowCopy) {
		short[] captionText = bufferTitle;
		float alpha = 1.0f;
		// With uiScale as setViewport sets it for orientation 1, this is 1.0.
		if (orientation == 1) alpha = uiScale / 0.7f; 
		int height = gfx.spriteHeight(gfx.boxTopSprite) + bottomPad;
		float offset = 0.9f;
		if (bufferTitle != null) offset = uiScale;
		gfx.drawStretchedXY(gfx.boxTopSprite, 0, 0, screenWidth, height, offset);
		addTouchRect(0, new Rect2(0, 0, screenWidth, height));
		int startY = orientation == 1 ? 
				4 * scale : gfx.checkSpriteA;
		Rect2 titleRect = new Rect2(
				5 * scale + gfx.spriteWidth(gfx.boxTopSprite), 
					startY + bottomPad, screenWidth, height - bottomPad);
		if (bufferTitle == null) {
			text.drawAligned(textId.ordinal(), null, titleRect, 
					TextRenderer.Alignment.Left, GlSpriteRenderer.Font.Segoe, 
						GlSpriteRenderer.Color.Black.ordinal(), 1.0f, false);
			captionText = bufferSubtitle;
		} else {
			if (bufferSubtitle == null) {
				text.drawAligned(0, bufferTitle, titleRect, TextRenderer.Alignment.Left, 
						GlSpriteRenderer.Font.Segoe, GlSpriteRenderer.Color.Black.ordinal(), 1.0f, false);
				titleRect.height = titleRect.height / 2.0f;
				titleRect.top += titleRect.height - 10 * scale;
			} else {
				if (orientation == 0) {
					titleRect.height = titleRect.height / 2.0f;
					text.drawAligned(0, bufferTitle, titleRect, 
							TextRenderer.Alignment.Left, GlSpriteRenderer.Font.Segoe, 
								GlSpriteRenderer.Color.Black.ordinal(), 1.0f, false);
					if (currentView() == ViewState.MapState && selectedMapItem == 0) {
						int shareX = (int)(titleRect.left) + text.measureLine(bufferTitle, GlSpriteRenderer.Font.Segoe);
						shareX += 10 * scale;
						int shareY = (int)(titleRect.top) + startY / 3;
						gfx.drawSpriteAlpha(GfxId.shareButtonBlack.ordinal(), shareX, shareY, alpha);
						if (allowCopy) {
							Rect2 shareRect = new Rect2(shareX, shareY, 
								gfx.spriteWidth(GfxId.shareButtonBlack.ordinal()), 
									gfx.spriteHeight(GfxId.shareButtonBlack.ordinal()));
							addTouchRect(7, shareRect);
							if (getHighlight() == 7)
								gfx.drawSprite(GfxId.iconHighlight.ordinal(), 
										shareRect.left + shareRect.width / 2.0f, 
											shareRect.top + shareRect.height / 2.0f);
						}
					}
					titleRect.top = titleRect.top + (titleRect.height - gfx.checkSpriteB);
				}
				text.drawAligned(0, bufferSubtitle, titleRect,
						TextRenderer.Alignment.Left, GlSpriteRenderer.Font.SegoeItalic,
							GlSpriteRenderer.Color.Black.ordinal(), alpha, false);
				captionText = bufferSubtitle;
			}
		}
		if (showCaption) {
			int infoX = (int)(titleRect.left)+ text.measureLine(captionText, GlSpriteRenderer.Font.SegoeItalic);
			infoX += 10 * scale;
			int infoY;
			if (orientation == 1)
				infoY = (int)((height - gfx.spriteHeight(GfxId.infoHeaderButton.ordinal())) / 2);
			else
				infoY = (int)(titleRect.top);
			gfx.drawSpriteAlpha(GfxId.infoHeaderButton.ordinal(), infoX, infoY, alpha);
			if (allowCopy) {
				Rect2 infoRect = new Rect2(infoX, infoY, 
					gfx.spriteWidth(GfxId.infoHeaderButton.ordinal()),
							gfx.spriteHeight(GfxId.infoHeaderButton.ordinal()));
					addTouchRect(6, infoRect);
					if (getHighlight() == 6)
						gfx.drawSprite(GfxId.iconHighlight.ordinal(), 
								infoRect.left + infoRect.width / 2.0f, 
									infoRect.top + infoRect.height / 2.0f);
			}
		}

		if (showStar) {
			int offset1 = 1;
			if (orientation == 1) offset1 = 0;
			int spriteIndex = orientation + GfxId.starBigIcon.ordinal();
			float starX = titleRect.left + 
					titleRect.width - gfx.spriteWidth(GfxId.starBigIcon.ordinal());
			float starY = titleRect.top + orientation * 
					((titleRect.height / 2.0f) - 2 * scale) + (offset1 * 4 * scale);
			gfx.drawSpriteAlpha(spriteIndex, starX - 4 * scale, starY, offset);
		}
	}

	/**
	 * Draws the bottom button bar: icons ends at a -1 entry, and if the buttons are too wide the
	 * last is dropped once; otherwise they are centered with 5 * scale gaps. Each icon's next
	 * sprite is its highlighted form, so labels come from PlayStr plus half the offset from
	 * playButtonSprite, shown only at orientation 0. Example: screenWidth 720, width 100, 4
	 * buttons, scale 2: gap 10, startX 145.
	 */
	void drawList(int icons[], int actions[], boolean allowCopy) {
		int barTop = screenHeight - gfx.spriteHeight(gfx.buttonBackgroundSprite) - bottomPad;
		gfx.drawStretchedXY(gfx.buttonBackgroundSprite, 0, barTop, screenWidth, 
				screenHeight - barTop, uiScale);
		addTouchRect(0, new Rect2(0, barTop, screenWidth,
				gfx.spriteHeight(gfx.buttonBackgroundSprite)));
		int count;
		count = 0;
		while (icons[count] != -1) ++count;
		int buttonWidth = gfx.spriteWidth(gfx.playButtonSprite);
		int buttonHeight = gfx.spriteHeight(gfx.playButtonSprite);
		if (buttonWidth * count > screenWidth) --count;
		int gap = 0, startX = 0;
		if (buttonWidth * count < screenWidth) {
			gap = 5 * scale;
			int totalGap = (count - 1) * gap;
			startX = (screenWidth - (buttonWidth * count + totalGap)) / 2;
		}
		int buttonY = screenHeight - buttonHeight - bottomPad;
		for (int index = 0; index < count; ++index) {
			int buttonX = startX + index * (gap + buttonWidth);
			float alpha = 1.0f;
			if (orientation == 1)
				alpha = uiScale / 0.7f;
			int spriteIndex = icons[index];
			if (getHighlight() == actions[index]) ++spriteIndex;
			gfx.drawSpriteAlpha(spriteIndex, buttonX, buttonY, alpha);

			Rect2 buttonRect = new Rect2(buttonX, buttonY, buttonWidth, buttonHeight);
			if (allowCopy) addTouchRect(actions[index], buttonRect);

			if (orientation == 0) {
				int textIndex = StringId.PlayStr.ordinal() + (icons[index] - gfx.playButtonSprite) / 2;
				text.drawAligned(textIndex, null, buttonRect, TextRenderer.Alignment.CenterBottom,
						GlSpriteRenderer.Font.SegoeSmall, GlSpriteRenderer.Color.Black.ordinal(),
							1.0f, false);
			}
		}
	}

	/**
	 * Overscroll past a bound is added to selection at twice its size, so 15 px past gives +30.
	 * Even indexes with room to pan get a horizontal slider, other scrollable ones a vertical one,
	 * and unscrollable ones only fade; the fade drops 0.03 per frame once the axis is released and
	 * still.
	 */
	void drawScrollBar(int scrollIndex, int selection, Rect2 rect, GfxId spriteId) {
		ScrollState scroll = scrolls[scrollIndex];
		float position = clamp(scroll.length, scroll.startX, scroll.startY);
		if (position != scroll.length)
			selection += (int)(Math.abs(scroll.length - position) * 2.0f);
		if (scroll.width > 0.0f) {
			if (scrollIndex % 2 == 0 && scroll.startX < 0.0f) {
				gfx.drawSliderLeft(rect.left, rect.top + rect.height - (scale * 7), rect.width, 
						-position, -scroll.startX, selection, spriteId, scroll.width);
				if (scroll.pressed != true && scroll.height == 0.0f) {
					scroll.width -= 0.03f;
					needsRedraw = true;
				}
			} else if (scroll.startX >= 0.0f) {
				scroll.width -= 0.03f;
				needsRedraw = true;
			} else {
				gfx.drawSliderUp(rect.top, rect.left + rect.width - (scale * 7), rect.height, 
						-position, -scroll.startX, selection, spriteId, scroll.width);
				if (scroll.pressed != true && scroll.height == 0.0f) {
					scroll.width -= 0.03f;
					needsRedraw = true;
				}
			}
		}
	}

	/**
	 * Advances the cover slide, then draws and registers the info panel: a dark area beside the
	 * cover (id 1503), the cover bar with its info button (id 6, only when idle), scrollable info
	 * text and up to four action buttons (ids 600 to 603). State 1 fades the overlay up to 0.5 and
	 * ends at offset 0; state 2 fades it out and ends at screenWidth.
	 */
	void drawCover(int textId) {
		if (animState != 0) {
			needsRedraw = true;
			updateScroll(0);
			float length = scrolls[0].length;
			coverX = length;
			switch(animState) {
			case 1:
				if (overlayAlpha < 0.5f) {
					overlayAlpha += 0.03f;
					if (overlayAlpha > 0.5f) 
						overlayAlpha = 0.5f;
				}
				if (length == 0) animState = 0;
				break;
			case 2:
				if (overlayAlpha > 0.0f) {
					overlayAlpha -= 0.03f;
					if (overlayAlpha < 0.0f)
						overlayAlpha = 0.0f;
				}
				if (length == screenWidth) animState = 0;
				break;
			default: break;
			}
		}
		clearTouches();
		float alpha = coverX + coverWidth;
		gfx.drawStretchedXY(GfxId.blackBlock.ordinal(), 0, 0, alpha, screenHeight, overlayAlpha);
		float dimOverlay = overlayAlpha * 0.15f / 0.5f;
		Rect2 coverRect = new Rect2((int)(alpha), bottomPad, 
			screenWidth - (int)(coverWidth), screenHeight - bottomPad * 2);
		if (screenWidth - coverX > 0.0f) {
			gfx.drawStretchedXY(GfxId.blackBlock.ordinal(), alpha, 0, 
					screenWidth - coverX, screenHeight, 0.7f + dimOverlay);
			addTouchRect(1503, coverRect);
		}
		gfx.drawSpriteAlpha(GfxId.infoCoverBar.ordinal(), coverX, coverY, 0.72f);
		Rect2 infoRect = new Rect2((int)(coverX), (int)(coverY), 
				(int)(coverWidth), gfx.spriteHeight(GfxId.infoCoverBar.ordinal()));
		if (animState == 0) addTouchRect(6, infoRect);
		if (getHighlight() == 6)
			gfx.drawSprite(GfxId.iconHighlight.ordinal(), 
					infoRect.left + infoRect.width / 2.0f + 2 * scale, 
						infoRect.top + infoRect.height / 2.0f);
		int lineSpacing = 20 * scale;
		int textHeight = text.textBuffers[TextRenderer.TextBufferIndex.InfoText.ordinal()].height;
		// A height of 0, as enterView sets it, means the text must be laid out and measured again,
		// and infoHeight then sets the text scroll's bounds. Example: scale 2, text 900, bottomPad
		// 0: 124 + 900 + 40 = 1064.
		if (textHeight == 0) {
			Rect2 measureRect = new Rect2(0, 0, screenWidth - (int)(coverWidth), screenHeight);
			text.drawBuffer(textId, measureRect, GlSpriteRenderer.Font.Segoe, 
					GlSpriteRenderer.Color.White.ordinal(), TextRenderer.Alignment.Left, 
						TextRenderer.TextBufferIndex.InfoText.ordinal());
			textHeight = text.textBuffers[TextRenderer.TextBufferIndex.InfoText.ordinal()].height;
			infoHeight = 62 * scale + textHeight + lineSpacing + bottomPad;
			centerScroll(5, infoHeight, screenHeight, true);
		}
		updateScroll(5);
		int scrollPos = (int)(scrolls[5].length) + 10 * scale + bottomPad;
		coverRect.height += bottomPad;
		text.drawGlyphs(scrollPos, (int)(alpha), coverRect, TextRenderer.TextBufferIndex.InfoText.ordinal());
		scrollPos += textHeight;
		if (scrollPos < screenHeight) {
			int iconSpacing = gfx.spriteWidth(GfxId.mailIcon.ordinal());
			iconSpacing += 42 * scale;
			int buttonWidth = iconSpacing;
			// If four buttons do not fit beside the cover, each takes a quarter of the remaining
			// width.
			if (5 * scale + coverWidth + iconSpacing * 4 > screenWidth)
				buttonWidth = (int)(screenWidth - coverWidth - 5 * scale) / 4;
			Rect2 buttonRect = new Rect2((int)(alpha) + 5 * scale, scrollPos, 
					buttonWidth, lineSpacing + 31 * scale);
			for (int index = 0; index < 4; ++index) {
				int iconLeft = (int)(buttonRect.width - gfx.spriteWidth(GfxId.mapIcon.ordinal() + index)) / 2;
				int iconTop = (int)(buttonRect.height - gfx.spriteHeight(GfxId.mapIcon.ordinal() + index) - lineSpacing) / 2;
				// The first button always shows; the others need mapReady or non-zero poiInfo
				// entries, and the x position advances only for shown buttons, so hidden ones
				// leave no gap.
				boolean showButton = index == 0
						|| index == 1 && mapReady == true && poiInfo.levelTable[0] != 0
						|| index == 2 && poiInfo.slopeTable[0] != 0
						|| index == 3 && poiInfo.offsetTable[0] != 0;
				if (showButton) {
					gfx.drawSprite(GfxId.mapIcon.ordinal() + index, buttonRect.left + iconLeft, buttonRect.top + iconTop);
					text.drawAligned(StringId.MapIconStr.ordinal() + index, null, buttonRect, 
							TextRenderer.Alignment.CenterBottom, GlSpriteRenderer.Font.SegoeSmall, 
								GlSpriteRenderer.Color.White.ordinal(), 1.0f, false);
					int tag = 600 + index;
					addTouchRect(tag, buttonRect);
					if (getHighlight() == tag) {
						gfx.drawSprite(GfxId.iconHighlight.ordinal(), 
								buttonRect.left + buttonRect.width / 2.0f, 
									buttonRect.top + (buttonRect.height - lineSpacing) / 2.0f);
					}
					buttonRect.left += buttonRect.width;
				}
			}
		}
		coverRect.height -= bottomPad;
		drawScrollBar(
				5, infoHeight, coverRect, GfxId.scrollBarLeftV1);
	}

	// Resets scrolling and animation state when a view becomes active.
	void enterView(ViewState view, Transition transition) {
		for (int index = 0; index < 8; ++index)
			scrolls[index].height = 0.0f;
		fadeLevel = 0.07f;
		contentAlpha = 0.0f;
		this.transition = transition;
		pendingLog = LogEvent.stateChange;
		snapping = false;
		dirtyLayout = true;
		// Zero height makes drawCover lay out and measure the info text again for the new view.
		text.textBuffers[TextRenderer.TextBufferIndex.InfoText.ordinal()].height = 0;
		// Slides step 16 * scale per frame: SlideIn from the right edge leftward, SlideOut from 0
		// rightward with the backdrop already at 0.5.
		if (transition == Transition.SlideIn) {
			slideStart = screenWidth;
			slideDelta = scale * -16;
		} else if (transition == Transition.SlideOut) {
			slideStart = 0;
			slideDelta = scale * 16;
			fadeLevel = 0.5f;
			options.pendingValue++;
		}
		// Content opens fully visible and waits for endAnimation to mark it ready; options
		// re-check language availability.
		if (view == ViewState.ContentState) {
			contentAlpha = 1.0f;
			needsPin = true;
			contentPending = true;
		} else if (view == ViewState.OptionsState) {
			book.verifyAllLanguages();
		}
	}

	/**
	 * Ordinals index viewNames and the view stack compares constants by identity; kNumAppStates
	 * only sizes the table.
	 */
	static enum ViewState {
		CoverState,
		LangChoiceState,
		MapState,
		ContentState,
		FavoritesState,
		OptionsState,
		kNumAppStates
	}

	int sizeClass;
	int dragThreshold;
	int maxSpeedSquared;
	private float maxScrollDistance;
	/**
	 * Indexes into scrolls for the map's horizontal and vertical pan.
	 */
	private static final int mapScrollX = 2;
	private static final int mapScrollY = 3;
	/**
	 * Indexes into slots for the next, current and previous picture.
	 */
	private static final int slotRight = 2;
	private static final int slotCenter = 1;
	private static final int slotLeft = 0;
	float zoomSpeed;
}
