/*
 * Drives the whole app as a GLSurfaceView renderer. On first surface creation it builds the model,
 * the sprite and text renderers, the sound player, the resource book and six screen objects. Each
 * frame then handles one queued touch event, reacts to flags that the model and background workers
 * raise, and draws the current view or a transition. Touches enter through enqueueTouch into a
 * 20-slot ring buffer and go to the screen matching model.currentView(); the UI actions they
 * produce are posted to the view's thread, where dialogs, share intents, location updates and
 * language downloads start. Timers, an endless polling task and a download task change shared
 * model fields and switch the view to continuous rendering, and onDrawFrame returns to
 * render-when-dirty once a frame finds needsRedraw false.
 */
package app.audio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Html;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MapRenderer2 implements GLSurfaceView.Renderer {

    /**
     * The localized text arrays are indexed by model.options.selected, so each needs one entry per
     * selectable language; these hold three.
     */
    static String[] shareInstalledTitles = {
            "Tell your friends you installed the app!",
            "Dì ai tuoi amici che hai installato l'app!",
            "Teilen Sie Ihren Freunden mit, dass Sie die App installiert haben!"};
    static String[] shareUpdatedTitles = {
            "Tell your friends you updated the app!",
            "Dì ai tuoi amici che hai aggiornato l'app!",
            "Teilen Sie Ihren Freunden mit, dass Sie die App aktualisiert haben!"};
    static String[] cancelLabels = {
            "Cancel",
            "Annulla",
            "Löschen"};
    /**
     * Format with two %s slots; processPendingAction fills the first with the number and the
     * second with "?".
     */
    static String[] callMessages = {
            "Call %s%s",
            "Chiamare il %s%s",
            "Wählen %s%s"};
    /**
     * The first %s gets a place name or site text and the second gets the matching suffix from
     * browserSuffixes or mapsSuffixes.
     */
    static String[] openMessages = {
            "Open %s %s",
            "Aprire %s %s",
            "%s %s"};
    static String[] browserSuffixes = {
            "in the browser?",
            "nel browser?",
            "öffnen?"};
    static String[] mapsSuffixes = {
            "in Maps?",
            "in Mappe?",
            "in Karten öffnen?"};
    static String[] visitMessages = {
            "Visiting %s",
            "Visitare %s",
            "%s besuchen"};
    static String[] contentSubjects = {
            "Rationalism in the province of Como",
            "Razionalismo in provincia di Como",
            "Rationalismus in der provinz Como"};
    static String[] iconFileNames = {
            "RatioAppIcon128.png"};
    static String[] siteUrls = {
            "http://rationalism.app-site.example",
            "http://razionalismo.app-site.example"};
    static String storeUrl = "http://play.google.com/store/apps/details?id=como.provincia.razionalismo";

    /**
     * HTML bodies turned into styled text with Html.fromHtml in the default branch of shareEmail.
     */
    static String[] emailBodies = {
            "Hi,<br>I recommend you the app <strong>Rationalism in the province of Como</strong>.<br>You can find it on the Play Store:<br><br>" +
            "<a href=\"http://play.google.com/store/apps/details?id=como.provincia.razionalismo\">http://play.google.com/store/apps/details?id=como.provincia.razionalismo" +
            "</a><br><br><img class=\"alignnone\" src=\"http://www.app-site.example/RatioAppIcon128.png\" alt=\"\" width=\"128\" height=\"128\" />",
            "Ciao,<br>ti consiglio l'app <strong>Razionalismo in provincia di Como</strong>.<br>La trovi nel Play Store:<br><br>" +
            "<a href=\"http://play.google.com/store/apps/details?id=como.provincia.razionalismo\">http://play.google.com/store/apps/details?id=como.provincia.razionalismo" +
            "</a><br><br><img class=\"alignnone\" src=\"http://www.app-site.example/RatioAppIcon128.png\" alt=\"\" width=\"128\" height=\"128\" />",
            "Hallo,<br>ich empfehle die App <strong>Rationalismus in der provinz Como</strong> heruntergeladen.<br>Sie finden es im Play Store:<br><br>" +
            "<a href=\"http://play.google.com/store/apps/details?id=como.provincia.razionalismo\">http://play.google.com/store/apps/details?id=como.provincia.razionalismo" +
            "</a><br><br><img class=\"alignnone\" src=\"http://www.app-site.example/RatioAppIcon128.png\" alt=\"\" width=\"128\" height=\"128\" />"};
    static String[] shareChooserTitles = {
            "Share using...",
            "Condividi tramite...",
            "Teilen mit..."};
    static String[] shareTexts = {
            "I installed the app Rationalism! You can find it on the Play Store: http://bit.ly/1v0Kkc9 #LakeComo",
            "Ho installato l'app Razionalismo! La trovi nel Play Store: http://bit.ly/1v0Kkc9 #LakeComo",
            "Ich habe die App Rationalismus installiert! Sie finden es im Play Store: http://bit.ly/1v0Kkc9 #ComerSee"};

    /**
     * The single %s receives a content title, taken from prepareShareImage's contentTitle.
     */
    static String[] favoriteShareTexts = {
            "I added \"%s\" to my favorites in the app Rationalism! #LakeComo http://bit.ly/1v0Kkc9",
            "Ho aggiunto \"%s\" ai preferiti nell'app Razionalismo! #LakeComo http://bit.ly/1v0Kkc9",
            "Ich habe \"%s\" als bevorzugt in der App Rationalismus hinzugefügt! #ComerSee http://bit.ly/1v0Kkc9"};

    static String[] locationRationales = {
            "The app uses location services to show your position on the map",
            "L'app utilizza la localizzazione per mostrare la tua posizione sulla mappa",
            "Die App nutzt Ortungsdienste, um Ihre Position auf der Karte anzuzeigen"};

    static String[] locationSettingsHints = {
            "Enable location services in Settings > Geolocation",
            "Abilita i servizi di localizzazione in Impostazioni > Geolocalizzazione",
            "Aktivieren Sie Ortungsdienste unter Einstellungen > Geolokalisierung"};

    /**
     * Base for both the language download URL (plus a voice file name) and the shared thumbnail
     * URL (plus the "Thumb<n>.jpg" name).
     */
    static String ratioBaseUrl = "http://www.app-site.example/ratio/";
    static String thumbPrefix = "Thumb";

    /**
     * Only measures the display and fills the touch queue; every GL-dependent object is created
     * later in onSurfaceCreated, which has the GL context.
     */
    public MapRenderer2(Context context, WindowManager windowManager) {
        this.context = context;
        this.resources = context.getResources();

        // getSize is tried first; on a runtime that lacks it, the NoSuchMethodError falls back to
        // the older getWidth and getHeight calls.
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        try {
            display.getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
        } catch (NoSuchMethodError ignored) {
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        }
        // Orientation is 0 when the display is narrower than it is tall and 1 otherwise, so a
        // square display counts as 1.
        orientation = screenWidth < screenHeight ? 0 : 1;

        // Compute the largest real display dimension
        try {
            // getRealSize includes the system decoration areas, so maxDimension can exceed both
            // screenWidth and screenHeight; it is only handed to the sprite renderer's init.
            display.getRealSize(size);
            int realWidth = size.x;
            int realHeight = size.y;
            maxDimension = realWidth > realHeight ? realWidth : realHeight;
        } catch (NoSuchMethodError ignored) {
            maxDimension = screenWidth > screenHeight ? screenWidth : screenHeight;
        }

        // Detect display cutout height (notch, punch-hole camera, etc.)
        cutoutHeight = 0;
        // Window metrics with insets exist only from API level 30; below that, cutoutHeight stays
        // 0.
        if (Build.VERSION.SDK_INT >= 30) {
            try {
                DisplayCutout cutout = windowManager.getCurrentWindowMetrics()
                        .getWindowInsets().getDisplayCutout();
                if (cutout != null) {
                    // Only the first bounding rectangle is used, and its height is later copied
                    // into model.navBarHeight.
                    cutoutHeight = cutout.getBoundingRects().get(0).height();
                }
            } catch (NoSuchMethodError ignored) {
                cutoutHeight = 0;
            }
        }

        // All 20 slots are allocated once here, so enqueueTouch only overwrites fields and never
        // allocates while events stream in.
        for (int i = 0; i < 20; i++) {
            touchQueue.events[i] = new TouchEvent();
        }
    }

    private LocationManager locationManager;
    private LocationListener locationListener;
    private boolean gpsEnabled = false;
    private boolean networkEnabled = false;

    // Background loop polling the sound state
    private BackgroundLoopTask soundLoop;
    /**
     * Runs on the GL thread. The order matters: input and flag handling can start a transition or
     * a fade, and the later blocks capture the offscreen buffers that updateTransition then
     * composites in the same frame.
     */
    @Override
    public void onDrawFrame(GL10 unused) {
        // Check if there are events in the touch queue
        int pending = touchQueue.tail - touchQueue.head;
        // Only the single event at the head is consumed per frame; the rest wait for the next
        // frames, which keep coming because processing sets needsRedraw.
        if (pending != 0) {
            processTouchEvents();
        }

        // Handle end of a sound track
        if (soundManager.finished) {
            // startFadeMenu sets fadeStarted, which the fade block further down picks up in this
            // same frame.
            startFadeMenu();
        }

        // Handle a pending long tap
        if (model.audioChanged) {
            model.reloadAudio();
        }

        // Redraw the back buffer after a surface change
        if (needsSurfaceRefresh) {
            // animReverse is cleared only while the current view is drawn into buffer A and then
            // set back to true; onSurfaceChanged sets this flag only when animReverse was true.
            needsSurfaceRefresh = false;
            model.animReverse = false;
            renderer.bindFrameBufferA();
            drawState(model.currentView());
            renderer.unbindFrameBuffer();
            model.animReverse = true;
        }

        // Handle the event where a language has been downloaded and can be loaded
        if (pendingLanguageChange) {
            applyLanguageChoice();
        }

        // Handle a pending press
        if (model.pendingA) {
            model.applyPending();
        }

        // Schedule the pin alpha fade, if required
        if (model.needsPin) {
            scheduleAlphaReset();
        }

        // No redraw requested: send a pending log event and stop continuous rendering
        if (!model.needsRedraw) {
            // The log event waits for the first idle frame, so logging happens after any animation
            // has ended.
            if (model.pendingLog != PictureViewScreen.LogEvent.noLog) {
                model.flushLog();
            }
            // Switching to render-when-dirty does not skip this frame; it is still drawn, and
            // later frames come only after a requestRender or a switch back to continuous mode.
            glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        }

        // Cleared every frame, so anything that wants another frame must set it again, as
        // processTouchEvents and updateTransition do.
        model.needsRedraw = false;

        // Handle a base screen change request
        PictureViewScreen.ViewState baseScreen = model.prevView;

        // The previous view goes into buffer A and the new current view into buffer B further
        // down, giving a transition its two images; onStateEntered is skipped while animStopped is
        // set.
        if (model.fadeStarted) {
            model.forceAppScreen = true;
            renderer.bindFrameBufferA();
            drawState(model.prevView);
            renderer.unbindFrameBuffer();
            model.fadeStarted = false;

            // baseScreen defaults to prevView and becomes the current view only when a fade
            // started this frame, so a forced redraw without a fade repaints the previous view
            // into buffer B.
            baseScreen = model.currentView();
            if (!model.animStopped) {
                onStateEntered(baseScreen);
            }
        }

        // Update the sprites and copy them to an offscreen frame buffer
        if (model.forceAppScreen) {
            // With animation stopped, startSnap is called before buffer B is captured.
            if (model.animStopped) {
                model.startSnap();
            }

            // Buffer B is drawn after buffer A because updateTransition needs both images already
            // in place.
            renderer.bindFrameBufferB();
            drawState(baseScreen);
            renderer.unbindFrameBuffer();

            model.forceAppScreen = false;
        }

        // Display the offscreen buffers and run an animation if requested
        if (model.transition == PictureViewScreen.Transition.None) {
            // With no transition the current view is drawn straight to the screen; otherwise
            // updateTransition composites the buffered images.
            drawState(model.currentView());
        } else {
            updateTransition();
        }
    }

    /**
     * Called on rotation or resize. Every screen lays itself out again for the new size, and
     * continuous rendering is forced so the new layout is drawn at once.
     */
    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        model.transition = PictureViewScreen.Transition.None;

        // Determine the screen orientation based on the reported dimensions
        orientation = width < height ? 0 : 1;
        // The model gets the new size first, because the sprite layout and every screen layout
        // below read model.screenWidth, screenHeight and orientation.
        model.setViewport(width, height, orientation);
        renderer.setupSpriteLayout(model.screenWidth, model.screenHeight, model.orientation);

        coverScreen.computeScale();
        model.layoutCover();
        mapScreen.computeLayout();
        contentScreen.layout();
        favoritesScreen.layout();
        optionsScreen.layout();
        langChoiceScreen.layout();

        // Force the re-generation of the info text quads
        textRenderer.textBuffers[TextRenderer.TextBufferIndex.InfoText.ordinal()].height = 0;

        // Recompute the scroll coordinates of the current screen
        PictureViewScreen.ViewState baseScreen = model.currentView();
        // onStateEntered runs again for the current view so its per-state scroll values match the
        // new layout.
        onStateEntered(baseScreen);

        // The map branch is taken when the map is current, or when it was the previous view and
        // the current one is not content. Example: current Favorites with previous Map refits the
        // zoom; current Content always takes the second branch.
        if (baseScreen == PictureViewScreen.ViewState.MapState ||
                (baseScreen != PictureViewScreen.ViewState.ContentState && model.prevView == PictureViewScreen.ViewState.MapState)) {
            model.fitZoom();
        } else if (baseScreen == PictureViewScreen.ViewState.ContentState ||
                (baseScreen != PictureViewScreen.ViewState.MapState && model.prevView == PictureViewScreen.ViewState.ContentState)) {
            // All three page slots are reloaded with their stored frame index and line so the
            // pages are rebuilt for the new width; activeSegment -1 then lets updateAudio pick the
            // segment again.
            for (int i = 0; i < 3; i++) {
                PictureViewScreen.PageSlot slot = model.slots[i];
                model.loadSlot(slot.frameIndex, slot.line, i);
            }
            model.layoutPages();
            model.activeSegment = -1;
            model.updateAudio();
        }

        // If an overlay is shown, redraw the back buffer on the next frame
        if (model.animReverse) {
            // The back buffer itself is redrawn at the start of the next onDrawFrame, not here.
            needsSurfaceRefresh = true;
        }
        // In orientation 1 the fade-out timer restarts, so the uiScale value set by BlinkOnTask is
        // lowered again 4 seconds after the rotation.
        if (model.orientation == 1) {
            scheduleFadeOut();
        }

        model.needsRedraw = true;
        // The layout changes have to be drawn even if no input arrives, so rendering goes
        // continuous until a frame finds needsRedraw false.
        glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A non-null model means the GL context was recreated: model state survives, but textures,
        // vertices and thumbnails belonged to the lost context and must be uploaded again.
        if (model != null) {
            // This is a surface refresh, so simply do the part needing a GL context
            model.initGl(screenWidth, screenHeight, 1, orientation);
            // Reload order follows the first-time path: GL setup, then all sprite textures, then
            // vertex data, then the 14 thumbnail textures.
            renderer.loadAllTextures();
            renderer.uploadVertices();

            // Textures need to be reloaded
            for (int i = 0; i < 14; i++) {
                renderer.loadThumbnail(i);
            }
        } else {
            // This is the first app initialization
            model = new PictureViewScreen(gl, context);
            // The cutout height from the constructor is handed to the model before initGl, in case
            // the model uses it to lay out.
            model.navBarHeight = cutoutHeight;
            model.initGl(screenWidth, screenHeight, 1, orientation);

            // Query the app package to detect available features
            PackageManager pm = context.getPackageManager();
            // mapReady follows the telephony system feature, read once at first creation.
            model.mapReady = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

            // touchState is the top-level app.audio.TouchEvent, not the private nested TouchEvent
            // held by the queue; the screens receive this one.
            touchState = new app.audio.TouchEvent();

            // Create and initialize the data holding manager components
            renderer = new GlSpriteRenderer(resources, gl);
            // Creation order is a dependency chain: the text renderer's setFont and the sound
            // player's init take the sprite renderer, the book's init takes all three, and
            // model.bind plus every screen need the full set.
            renderer.init(model.sizeClass, model.screenWidth, model.screenHeight, orientation, maxDimension);

            // The text renderer receives the sprite renderer in setFont, so it must be created
            // after it.
            textRenderer = new TextRenderer(resources, gl);
            textRenderer.setFont(model.sizeClass, model.screenWidth, model.screenHeight, renderer);

            // SoundPlayer.init is given the renderer, so it follows the renderer's creation.
            soundManager = new SoundPlayer(resources);
            soundManager.init(renderer, context);

            // The book is created after renderer, text renderer and sound player because its init
            // takes all three.
            resourceLoader = new Book(resources, context);
            resourceLoader.init(renderer, textRenderer, soundManager);

            // The model must be bound before the language strings load and before any screen
            // attaches to it.
            model.bind(renderer, textRenderer, resourceLoader, soundManager);

            // Load the strings of the current language
            textRenderer.load(model.options.selected);

            // Instantiate the various screen and UI renderers
            coverScreen = new ScalePopup();
            // Each screen keeps references to the shared model and managers, so these objects must
            // not be replaced later without rebinding the screens.
            coverScreen.attach(model, renderer);

            mapScreen = new MapRenderer();
            mapScreen.setup(model, renderer, textRenderer, resourceLoader, soundManager);

            contentScreen = new PlaybackOverlay();
            contentScreen.attach(model, renderer, textRenderer, resourceLoader, soundManager);

            favoritesScreen = new FavoritesPanel();
            favoritesScreen.bind(model, renderer, textRenderer, resourceLoader, soundManager);

            optionsScreen = new OptionsScreen();
            optionsScreen.init(model, renderer, textRenderer, resourceLoader, soundManager);

            langChoiceScreen = new DownloadPanel();
            langChoiceScreen.bind(model, renderer, textRenderer, resourceLoader);

            // Activate the cover screen
            PictureViewScreen.ViewState initialScreen = PictureViewScreen.ViewState.CoverState;
            // Navigation to the cover uses no transition, and onStateEntered is called by hand
            // because no fade frame will call it.
            model.navigate(initialScreen, PictureViewScreen.Transition.None);
            onStateEntered(initialScreen);

            // Leave the cover screen after a short delay
            splashTimer = new Timer();
            // SplashTask runs once after 1500 ms on the timer thread and chooses between the map
            // and the language choice screen.
            splashTimer.schedule(new SplashTask(), 1500);

            model.needsRedraw = true;

            // Check the availability of location providers according to preferences
            checkLocationProviders();

            // Runs on the thread-pool executor, so its endless loop never holds the serial
            // executor that downloadTask.execute uses.
            soundLoop = new BackgroundLoopTask();
            soundLoop.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    // Activity commands

    public void resumeLocation() {
        // Only re-registers when the GeoLocation switch is on and checkLocationProviders has
        // already created the location manager; it reuses the listener made by startGpsUpdates.
        if (model != null &&
                model.options.switchStates[PictureViewScreen.PrefSwitch.GeoLocation.ordinal()] == 1 &&
                locationManager != null) {
            // The provider follows the granted permission: GPS every 3000 ms or 5 m with fine
            // location, otherwise the network provider every 5000 ms or 10 m with coarse location.
            if (ContextCompat.checkSelfPermission(context,
                    "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        3000, 5f, locationListener);
            } else if (ContextCompat.checkSelfPermission(context,
                    "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        5000, 10f, locationListener);
            }
        }
    }

    public void pauseLocation() {
        // Same guard as resumeLocation, so pausing and resuming stay paired only while the switch
        // is on.
        if (model != null && model.options.switchStates[PictureViewScreen.PrefSwitch.GeoLocation.ordinal()] == 1 &&
                locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * The model is null until the first onSurfaceCreated, so activity callbacks arriving earlier
     * do nothing.
     */
    public void savePrefs() {
        if (model != null)
            model.saveSettings();
    }

    public void forceRedraw() {
        if (model != null) {
            model.needsRedraw = true;
            glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        }
    }

    /**
     * Returns true when the model handled back navigation, which tells the caller that the key was
     * consumed; the favorites popup is also hidden in that case.
     */
    public boolean handleBack() {
        if (model.goBack()) {
            favoritesScreen.popupVisible = false;
            glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
            return true;
        }
        return false;
    }

    public void adjustSfxVolume(int direction) {
        // The stored level is whatever setVolume returns for the requested level plus direction,
        // so the saved value follows the player's result rather than the raw sum.
        model.options.volumeLevel = soundManager.setVolume(model.options.volumeLevel + direction);
        model.saveSettings();
        soundManager.playSoundEffect(SoundPlayer.SoundEffect.SwitchSfx);

        // Only the options screen shows the volume, so only it needs a redraw.
        if (model.currentView() == PictureViewScreen.ViewState.OptionsState) {
            model.needsRedraw = true;
            glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        }
    }

    // Private app event routines

    private void checkLocationProviders() {
        // Each isProviderEnabled call has its own try, so a failure on one provider leaves only
        // that flag false.
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignored) {}

        try {
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignored) {}

        // With no provider enabled the GeoLocation switch is forced off and saved, so a stale "on"
        // preference never starts updates.
        if (!gpsEnabled && !networkEnabled) {
            model.options.switchStates[PictureViewScreen.PrefSwitch.GeoLocation.ordinal()] = 0;
            model.saveSettings();
        } else {
            if (model.options.switchStates[PictureViewScreen.PrefSwitch.GeoLocation.ordinal()] == 1) {
                // Posted to the view's UI thread: this runs from onSurfaceCreated on the GL
                // thread, and requestLocationUpdates without a Looper argument uses the calling
                // thread's Looper.
                glView.post(new Runnable() {
                    @Override
                    public void run() {
                        startGpsUpdates();
                    }
                });
            }
        }
    }

    /**
     * Counts elements up to the first zero; the buffer must contain a zero, or the index runs past
     * its end.
     */
    private int nullTerminatedLength(short[] buf) {
        int len = 0;
        while (buf[len] != 0) len++;
        return len;
    }

    private String readShortString(short[] src) {
        // Example: {0x41, 0x42, 0} gives len 2, a 4-byte array, and "AB" when the native order is
        // little-endian.
        int len = nullTerminatedLength(src);
        byte[] data = new byte[len * 2];
        ByteBuffer buffer = ByteBuffer.wrap(data);
        // The shorts are written in native byte order and then decoded as UTF-16LE; the two agree
        // on little-endian devices.
        buffer.order(ByteOrder.nativeOrder());

        for (int i = 0; i < len; i++) {
            buffer.putShort(src[i]);
        }

        return new String(data, Charset.forName("UTF-16LE"));
    }

    /**
     * Producer side of the ring buffer: the event is written at tail, tail advances and wraps at
     * 20, and rendering goes continuous so onDrawFrame consumes it.
     */
    public void enqueueTouch(int kind, int x, int y, long timeMillis, float pressure) {
        int tail = touchQueue.tail;
        // A negative difference means tail has wrapped behind head; adding 20 gives the real
        // count. Example: head 5 and tail 4 give -1, then 19, which is full.
        int count = tail - touchQueue.head;
        // When the ring buffer is full, overwrite the newest entry
        if ((count < 0 ? count + 20 : count) == 19) {
            // When full, tail steps back one so the newest stored event is overwritten; the queue
            // therefore holds at most 19 events and tail never reaches head.
            touchQueue.tail = tail - 1;
            if (touchQueue.tail < 0) {
                touchQueue.tail = 19;
            }
        }

        TouchEvent evt = touchQueue.events[touchQueue.tail];
        evt.kind = kind;
        evt.x = x;
        evt.y = y;
        evt.timeMillis = timeMillis;
        evt.pressure = pressure;

        // Advancing after the write means tail always points at the next free slot, and head equal
        // to tail means the queue is empty.
        touchQueue.tail++;
        if (touchQueue.tail == 20)
            touchQueue.tail = 0;

        glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }

    /**
     * Consumer side: reads the head event, advances head with wrap at 20, updates touchState or
     * calls model gesture methods by kind, then hands touchState to the current screen.
     */
    private void processTouchEvents() {
        // The fields are copied to locals before head advances, so the slot may be reused by
        // enqueueTouch afterwards.
        TouchEvent evt = touchQueue.events[touchQueue.head];
        int kind = evt.kind;
        int x = evt.x;
        int y = evt.y;
        long timeMs = evt.timeMillis;
        float pressure = evt.pressure;

        touchQueue.head++;
        if (touchQueue.head == 20)
            touchQueue.head = 0;

        // Kinds 0, 1 and 2 are press, release and move and only update touchState; kinds 301 to
        // 305 are gestures that act on the model directly.
        switch (kind) {
            case 0: {
                // A press
                touchState.position.posX = x;
                // A press resets moved and released and stamps lastMoveTime, which the release
                // case uses to measure the hold.
                touchState.position.posY = y;
                touchState.pressed = true;
                touchState.moved = false;
                touchState.released = false;
                touchState.lastMoveTime = timeMs;
                break;
            }
            case 1: {
                // Store the position and the time elapsed since the press
                if (hasPendingTouch) {
                    // When hasPendingTouch is set, previous is made equal to the release point, so
                    // the release carries no movement delta.
                    hasPendingTouch = false;
                    touchState.previous.posX = x;
                    touchState.previous.posY = y;
                }

                touchState.position.posX = x;
                touchState.position.posY = y;
                touchState.pressed = false;
                touchState.moved = false;
                touchState.released = true;
                // Seconds since the last press or move. Example: lastMoveTime 1000 ms and release
                // at 1750 ms give 0.75.
                touchState.secondsSinceMove = (timeMs - touchState.lastMoveTime) / 1000.0f;
                break;
            }
            case 2: {
                // A movement: the current point becomes the previous one
                touchState.previous.posX = touchState.position.posX;
                // Previous takes the old position before position is overwritten, so screens can
                // read the move delta as position minus previous.
                touchState.previous.posY = touchState.position.posY;
                touchState.position.posX = x;
                touchState.position.posY = y;
                touchState.pressed = false;
                touchState.moved = true;
                touchState.released = false;
                touchState.lastMoveTime = timeMs;
                break;
            }
            case 301: {
                // x and y go to scroll slots 2 and 3, and the highlight is cleared with 0 so a
                // drag does not also act as a press.
                model.dragScroll(2, x);
                model.dragScroll(3, y);
                model.setHighlight(0);
                touchState.pressed = false;
                break;
            }
            // For a pinch step the pressure field carries the scale factor: 1.1 asks zoomAt for
            // zoomWidth times 1.1, centred on x and y.
            case 302: {
                // A pinch gesture step
                model.zoomAt(
                        model.zoomWidth * pressure, x, y);
                break;
            }
            case 303: {
                // The pinch gesture has ended
                touchState.pressed = false;
                touchState.moved = false;
                // Ending the pinch queues a log event that is sent on the next idle frame, and the
                // height of scroll slots 2 and 3 is reset to 0.
                model.pendingLog = PictureViewScreen.LogEvent.pinchZoom;
                model.scrolls[2].height = 0.0f;
                model.scrolls[3].height = 0.0f;
                break;
            }
            case 304: {
                // A double tap
                if (model.transition == PictureViewScreen.Transition.None && !model.snapping) {
                    // Ignored during a transition or a snap, because handleDoubleTap overwrites
                    // buffer B that those animations draw from.
                    handleDoubleTap();
                }
                break;
            }
            case 305: {
                // A single tap
                if (model.orientation == 1 &&
                        !model.scrolls[1].pressed &&
                        !model.scrolls[2].pressed &&
                        !model.scrolls[3].pressed) {
                    // Any earlier blink timer is cancelled first, so rapid taps leave only one
                    // BlinkOnTask pending.
                    if (blinkTimer != null) {
                        blinkTimer.cancel();
                        blinkTimer = null;
                    }

                    blinkTimer = new Timer();
                    // The toggle waits 300 ms and then runs on the timer thread, not the GL
                    // thread.
                    blinkTimer.schedule(new BlinkOnTask(), 300);
                }
                break;
            }
        }

        // Called for every kind, including gestures, so the current screen also sees the updated
        // touchState.
        updateCurrentScreen();
    }

    private void handleDoubleTap() {
        // dirtyLayout is false only while the current view is drawn into buffer B, then set true
        // again before the zoom starts.
        model.dirtyLayout = false;

        // Redraw the current screen into the offscreen buffer
        renderer.bindFrameBufferB();
        // Buffer B gets the current view, which the AutoZoom transition draws as its frontBuffer
        // image underneath the zooming area.
        drawState(model.currentView());
        renderer.unbindFrameBuffer();

        model.dirtyLayout = true;

        // Start the zoom animation
        model.startAutoZoom(touchState.position.posX, touchState.position.posY);
        // The log event is sent on the first idle frame after the zoom ends.
        model.pendingLog = PictureViewScreen.LogEvent.doubleTapZoom;
    }

    void updateCurrentScreen() {
        // Set before the guard, so a frame follows even when input is blocked.
        model.needsRedraw = true;

        // During a transition or while mapInputLocked is set, touches only update touchState and
        // reach no screen.
        if (model.transition != PictureViewScreen.Transition.None || mapInputLocked) {
            return;
        }

        // LangChoiceState is handled here, but onStateEntered has no case for it.
        switch (model.currentView()) {
            case CoverState:
                coverScreen.onTouch(touchState);
                break;
            case MapState:
                mapScreen.handleTouch(touchState);
                break;
            case ContentState:
                contentScreen.onTouch(touchState);
                break;
            case FavoritesState:
                favoritesScreen.onTouch(touchState);
                break;
            case OptionsState:
                optionsScreen.handleTouch(touchState);
                break;
            case LangChoiceState:
                langChoiceScreen.onTouch(touchState);
                break;
        }

        // Process any UI action produced by the touch handler
        glView.post(new Runnable() {
            // Posted to the view's UI thread because the action may show an AlertDialog or start
            // an activity, which need that thread.
            @Override
            public void run() {
                processPendingAction();
            }
        });
    }

    /**
     * Runs on the UI thread and acts on the single action the touch handler left in
     * model.pendingAction.
     */
    public void processPendingAction() {
        int selected;

        // Each dialog case sets its flag before showing the dialog, because all dialogs share
        // dialogClickListener and that listener uses the flags to know which dialog was answered.
        switch (model.pendingAction) {
            case onlineMapPOI: {
                awaitingMapDialog = true;
                selected = model.options.selected;

                // The place name comes from the poiInfo table row for the selected language.
                String poiName = readShortString(model.poiInfo.table[selected]);
                // Example with the English entries: "Open %s %s" becomes "Open <name> in Maps?".
                String message = String.format(openMessages[selected], poiName, mapsSuffixes[selected]);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setMessage(message)
                        .setPositiveButton("OK", dialogClickListener)
                        .setNegativeButton(cancelLabels[selected], dialogClickListener)
                        .setOnCancelListener(dialogCancelListener);
                builder.show();
                break;
            }
            case callPOI: {
                callDialog = true;
                selected = model.options.selected;

                // The phone number comes from poiInfo.levelTable; the same field is read again
                // when the call is confirmed.
                String phoneNum = readShortString(model.poiInfo.levelTable);
                // The "?" fills the second %s of callMessages, ending the question after the
                // number.
                String message = String.format(callMessages[selected], phoneNum, "?");
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setMessage(message)
                        .setPositiveButton("OK", dialogClickListener)
                        .setNegativeButton(cancelLabels[selected], dialogClickListener)
                        .setOnCancelListener(dialogCancelListener);
                builder.show();
                break;
            }
            case webSafariPOI: {
                webDialog = true;
                selected = model.options.selected;

                String siteUrl = readShortString(model.poiInfo.slopeTable);
                String message = String.format(openMessages[selected], siteUrl, browserSuffixes[selected]);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setMessage(message)
                        .setPositiveButton("OK", dialogClickListener)
                        .setNegativeButton(cancelLabels[selected], dialogClickListener)
                        .setOnCancelListener(dialogCancelListener);
                builder.show();
                break;
            }
            case mail2POI: {
                // The flag picks the place email branch of shareEmail, which clears it again.
                mailPoiPending = true;
                shareEmail();
                break;
            }
            case contactEmail: {
                contactMailPending = true;
                shareEmail();
                break;
            }
            case shareContentMail: {
                // Each share case sets shareWithImage before calling its sender, and
                // prepareShareImage clears it.
                shareWithImage = true;
                shareEmail();
                break;
            }
            case shareContentFacebook: {
                shareWithImage = true;
                shareToFacebook();
                break;
            }
            case shareContentTwitter: {
                shareWithImage = true;
                shareTwitter();
                break;
            }
            // Uses the "installed" chooser title and text, independent of the current content.
            case shareApp: {
                shareApp();
                break;
            }
            // Stops updates, saves the switch as off and redraws so the position display can
            // change.
            case geoLocationStop: {
                stopLocationUpdates();
                model.needsRedraw = true;
                glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
                break;
            }
            case geoLocationStart: {
                // gpsEnabled and networkEnabled were read once in checkLocationProviders, so a
                // provider enabled later is not seen here.
                if (gpsEnabled || networkEnabled) {
                    // When permission is missing, checkLocationPermission shows a rationale or
                    // requests it and returns false, so nothing starts in this pass.
                    if (checkLocationPermission()) {
                        startGpsUpdates();
                        model.needsRedraw = true;
                        glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
                    }
                } else {
                    // With neither provider enabled, a dialog points the user to the device
                    // settings, and no flag is set, so OK just dismisses it.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    builder.setMessage(locationSettingsHints[model.options.selected])
                            .setPositiveButton("OK", dialogClickListener);
                    builder.show();
                }
                break;
            }
            case downloadStart: {
                startDownload();
                break;
            }
            case downloadStop: {
                cancelDownload();
                break;
            }
            default:
                break;
        }

        // The action is cleared whatever case ran, so each action is acted on once.
        model.pendingAction = PictureViewScreen.ClickAction.noAction;
    }

    /**
     * Called in an endless loop from BackgroundLoopTask's thread. A redraw is requested when a
     * track finished, or while playing when updateAudio returns true; updateAudio is only called
     * while playing.
     */
    void checkSoundRefresh() {
        if (soundManager.finished || (soundManager.playing && model.updateAudio())) {
            model.needsRedraw = true;
            glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        }
    }

    void onStateEntered(PictureViewScreen.ViewState state) {
        // Prepares per-state scroll values when a view becomes current: each case sets width 1.0
        // on one or more model.scrolls entries (1, 2, 3, 5 or 7). LangChoiceState has no case and
        // changes nothing.
        switch (state) {
            case CoverState:
                coverScreen.show();
                model.scrolls[1].width = 1.0f;
                break;
            case MapState:
                // Map entry saves the map bounds and resets scrollY before showing the map.
                mapScreen.saveBounds();
                model.scrollY = 0;
                model.showMap();
                // The scroll slot chosen depends on animReverse first, then on whether the map is
                // expanded.
                if (model.animReverse) {
                    model.scrolls[5].width = 1.0f;
                } else if (model.expanded) {
                    model.scrolls[1].width = 1.0f;
                } else {
                    model.scrolls[2].width = 1.0f;
                    model.scrolls[3].width = 1.0f;
                }
                break;
            case ContentState:
                contentScreen.saveSize();
                // When audio resumes, slots are rebuilt from the current section's subsegment at
                // currentIndex, with true as the last argument.
                if (model.resumeAudio) {
                    Book.SegmentInfo seg = resourceLoader.segments[model.currentSection];
                    model.buildSlots(seg.subsegments[model.currentIndex], seg, true);
                }
                if (model.animReverse) {
                    model.scrolls[5].width = 1.0f;
                } else {
                    model.scrolls[2].width = 1.0f;
                    model.scrolls[3].width = 1.0f;
                }
                break;
            case FavoritesState:
                // Favorites entry saves the favorites scroll and resets scrollPosition to 0.
                favoritesScreen.saveScroll();
                model.scrollPosition = 0;
                model.scrolls[7].width = 1.0f;
                break;
            case OptionsState:
                // Options entry also calls favoritesScreen.saveScroll and then resets scrollLimit
                // to 0.
                favoritesScreen.saveScroll();
                model.scrollLimit = 0;
                model.scrolls[5].width = 1.0f;
                break;
        }
    }

    void applyLanguageChoice() {
        // Cleared first, so the flag set by the download task is consumed once even if loading
        // fails.
        pendingLanguageChange = false;
        int lang = model.chosenLanguage;

        // On the language choice screen the choice becomes both the selected and stored language;
        // the texts and unit index are loaded and the app fades to the map.
        if (model.currentView() == PictureViewScreen.ViewState.LangChoiceState) {
            model.options.selected = model.options.language = lang;
            model.saveSettings();
            textRenderer.load(lang);
            resourceLoader.loadUnitIndex(lang);
            model.unitIndex = resourceLoader.header.configCount;
            model.navigate(PictureViewScreen.ViewState.MapState, PictureViewScreen.Transition.Fade);
            // fadeStarted makes the rest of this onDrawFrame capture both buffers for the fade.
            model.fadeStarted = true;
        } else {
            // From any other screen the options screen applies the change itself.
            optionsScreen.changeLanguage(lang);
        }
    }

    void startFadeMenu() {
        // Cleared first, so one track end triggers one fade.
        soundManager.finished = false;
        // restoreScroll is set only when the view being returned to is the map.
        if (model.previousView() == PictureViewScreen.ViewState.MapState) {
            model.restoreScroll = true;
        }
        model.popTo(PictureViewScreen.Transition.Fade);
        model.fadeStarted = true;
        // The fade sound plays while the pop transition starts.
        soundManager.playSoundEffect(SoundPlayer.SoundEffect.FadeMenuSfx);
    }

    void scheduleAlphaReset() {
        // needsPin is cleared so the timer is scheduled once per request and not every frame.
        model.needsPin = false;
        // A pending reset is cancelled before a new one is scheduled, so the 3000 ms delay
        // restarts from the latest request.
        if (alphaTimer != null) {
            alphaTimer.cancel();
            alphaTimer = null;
        }

        alphaTimer = new Timer();
        alphaTimer.schedule(new AlphaResetTask(), 3000);
    }

    /**
     * Cancels any pending fade-out and schedules one BlinkOffTask 4000 ms ahead.
     */
    private void scheduleFadeOut() {
        if (fadeOutTimer != null) {
            fadeOutTimer.cancel();
            fadeOutTimer = null;
        }

        fadeOutTimer = new Timer();
        fadeOutTimer.schedule(new BlinkOffTask(), 4000);
    }

    void startDownload() {
        // A new task is created every time, since an AsyncTask instance can only be executed once;
        // execute puts it on the serial executor.
        downloadTask = new LanguageDownloader();
        // The URL is ratioBaseUrl followed by the voice file name of model.chosenLanguage, the
        // same name the task writes the file under.
        downloadTask.execute(ratioBaseUrl + resourceLoader.voiceFileNames[model.chosenLanguage]);
    }

    void cancelDownload() {
        if (downloadTask != null) {
            // cancel(true) may interrupt the worker thread; the read loop also checks isCancelled
            // after each read.
            downloadTask.cancel(true);
            downloadTask = null;
        }
        // downloading is cleared here directly, without waiting for the task's cancel callback.
        model.downloading = false;
    }

    /**
     * Draws one frame of the active transition from the two offscreen images (backBuffer and
     * frontBuffer), advances its progress and calls endAnimation once it is complete.
     */
    void updateTransition() {
        // A None transition reaching here only calls endAnimation.
        switch (model.transition) {
            case None:
                model.endAnimation();
                break;

            case SlideIn: {
                // The slide moves by slideDelta per frame and ends once slideStart reaches 0 or
                // less, so the front image slides in from the right.
                model.slideStart += model.slideDelta;

                // Draw the background: no movement
                renderer.drawSpriteFlipped(GfxId.backBuffer.ordinal(), 0.0f, 0.0f, 1.0f);

                // Draw the black cover panel
                model.fadeLevel += 0.03f;
                // The black panel's alpha rises 0.03 per frame and stops at 0.7: from 0 it takes
                // 24 frames (0.72, held to 0.7).
                if (model.fadeLevel > 0.7f) model.fadeLevel = 0.7f;
                // The panel is slideStart pixels wide, covering exactly the uncovered background
                // left of the sliding image.
                renderer.drawStretchedXY(
                        GfxId.blackBlock.ordinal(), 0.0f, 0.0f, model.slideStart, model.screenHeight, model.fadeLevel);

                // Draw the top buffer: move left
                renderer.drawSpriteFlipped(
                        GfxId.frontBuffer.ordinal(), model.slideStart, 0.0f, 1.0f);

                // Check if the end of the animation was reached
                if (model.slideStart <= 0) {
                    model.endAnimation();
                }
                break;
            }

            case SlideOut: {
                // The slide-out ends once slideStart reaches screenWidth or more, while the panel
                // alpha falls 0.03 per frame toward 0.
                model.slideStart += model.slideDelta;

                // Draw the top buffer: no movement
                renderer.drawSpriteFlipped(
                        GfxId.frontBuffer.ordinal(), 0.0f, 0.0f, 1.0f);

                // Draw the black cover panel
                model.fadeLevel -= 0.03f;
                // Held at 0 so the panel alpha never goes negative.
                if (model.fadeLevel < 0.0f) model.fadeLevel = 0.0f;
                renderer.drawStretchedXY(
                        GfxId.blackBlock.ordinal(), 0.0f, 0.0f, model.slideStart, model.screenHeight, model.fadeLevel);

                // Draw the background: move right
                renderer.drawSpriteFlipped(
                        GfxId.backBuffer.ordinal(), model.slideStart, 0.0f, 1.0f);

                // Check if the end of the animation was reached
                if (model.slideStart >= model.screenWidth) {
                    model.endAnimation();
                }
                break;
            }

            // The front image fades in over the back one; at 0.04 per frame, a fade from 0 reaches
            // 1.0 after 25 frames.
            case Fade: {
                // Draw the background: no movement
                renderer.drawSpriteFlipped(
                        GfxId.backBuffer.ordinal(), 0.0f, 0.0f, 1.0f);

                // Draw the top buffer by crossfading it over
                model.fadeLevel += 0.04f;
                if (model.fadeLevel > 1.0f) {
                    model.fadeLevel = 1.0f;
                }
                renderer.drawSpriteFlipped(
                        GfxId.frontBuffer.ordinal(), 0.0f, 0.0f, model.fadeLevel);

                // Check if the end of the animation was reached
                if (model.fadeLevel >= 1.0f) {
                    model.endAnimation();
                }
                break;
            }

            case AutoZoom: {
                // Draw the top buffer: no movement
                renderer.drawSpriteFlipped(
                        GfxId.frontBuffer.ordinal(), 0.0f, 0.0f, 1.0f);

                // Advance the zoom progress
                model.fadeLevel += model.zoomSpeed;
                // Progress is held at 1.0 so interpolateScroll never goes past the target.
                if (model.fadeLevel > 1.0f) {
                    model.fadeLevel = 1.0f;
                }

                // One-element arrays act as output parameters that interpolateScroll fills with
                // the offset and scale for this frame.
                float[] animOffX = new float[1];
                float[] animOffY = new float[1];
                float[] animScale = new float[1];
                model.interpolateScroll(animOffX, animOffY, animScale);

                // Only the map and content screens support the auto zoom; every other view uses
                // the content screen's drawing.
                if (model.currentView() == PictureViewScreen.ViewState.MapState) {
                    mapScreen.drawMapArea(
                            animOffX[0], animOffY[0], animScale[0],
                            1.0f, true, false);
                    mapScreen.drawFooter(false);
                } else {
                    contentScreen.drawTimeline(
                            animOffX[0], animOffY[0], animScale[0], false);
                    contentScreen.drawControls(false);
                }

                // Check if the end of the animation was reached
                if (model.fadeLevel >= 1.0f) {
                    model.endAnimation();
                }
                break;
            }
        }

        // Keeps frames coming while the animation runs; onDrawFrame otherwise returns to
        // render-when-dirty.
        model.needsRedraw = true;
    }

    /**
     * Draws one view into whatever target is bound: the screen, or an offscreen buffer when called
     * between a bind and unbindFrameBuffer.
     */
    public void drawState(PictureViewScreen.ViewState state) {
        switch (state) {
            case CoverState:
                coverScreen.drawPicture();
                break;
            case MapState:
                mapScreen.render();
                break;
            case ContentState:
                contentScreen.drawFrame();
                break;
            case FavoritesState:
                favoritesScreen.draw();
                break;
            case OptionsState:
                optionsScreen.draw();
                break;
            case LangChoiceState:
                langChoiceScreen.draw();
                break;
        }
    }

    // EventQueue: ring buffer for touch events (avoids allocations)
    private class TouchEvent {
        /**
         * kind follows the codes processTouchEvents handles: 0, 1, 2 and 301 to 305; pressure
         * doubles as the pinch scale factor for kind 302.
         */
        int kind;
        int x;
        int y;
        long timeMillis;
        float pressure;
    }

    private class EventQueue {
        /**
         * The 20 slots are filled in the constructor and reused forever.
         */
        TouchEvent[] events = new TouchEvent[20];
        /**
         * Index of the oldest unread event; only processTouchEvents advances it.
         */
        int head;
        /**
         * Index of the next free slot; equal to head when the queue is empty.
         */
        int tail;
    }

    // Inner classes and runnables

    class SplashTask extends TimerTask {
        /**
         * Runs once on the timer thread 1500 ms after first creation.
         */
        @Override
        public void run() {
            Book.LanguageInfo[] languages = resourceLoader.languages;
            // pickLanguage is called only when the selected language is not available; if it
            // returns false, the user has to choose on the language choice screen.
            if (languages[model.options.selected].available || model.pickLanguage()) {
                resourceLoader.loadUnitIndex(model.options.selected);
                model.navigate(PictureViewScreen.ViewState.MapState, PictureViewScreen.Transition.Fade);
            } else {
                model.navigate(PictureViewScreen.ViewState.LangChoiceState, PictureViewScreen.Transition.Fade);
            }

            // fadeStarted and continuous rendering make the next frame capture both buffers and
            // run the fade.
            model.fadeStarted = true;
            model.needsRedraw = true;
            glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        }
    }

    class BlinkOnTask extends TimerTask {
        @Override
        public void run() {
            // Toggles uiScale between exactly 0.7 and 0. Example: 0.7 goes to 0; 0 goes to 0.7 and
            // schedules a fade-out; after that fade-out lowers it to 0.67, the next tap sets 0.7
            // again.
            if (model.uiScale == 0.7f) {
                model.uiScale = 0.0f;
            } else {
                model.uiScale = 0.7f;
                // Only turning on schedules the fade-out.
                scheduleFadeOut();
            }
            model.needsRedraw = true;
            glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        }
    }

    class BlinkOffTask extends TimerTask {
        @Override
        public void run() {
            // Scheduled once, so one run lowers uiScale by a single 0.03 step.
            model.uiScale -= 0.03f;
            model.needsRedraw = true;
            glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        }
    }

    class AlphaResetTask extends TimerTask {
        @Override
        public void run() {
            // Runs once, 3000 ms after scheduleAlphaReset, lowering contentAlpha by one 0.03 step.
            model.contentAlpha -= 0.03f;
            model.needsRedraw = true;
            glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        }
    }

    private class BackgroundLoopTask extends AsyncTask<String, Integer, String> {
        protected String runSoundLoop(String... params) {
            // Never returns, so this task occupies a pool thread for the life of the process and
            // its result is never delivered.
            while (true) {
                checkSoundRefresh();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            return runSoundLoop(params);
        }
    }

    // App sharing

    public void shareApp() {
        // The text and chooser title come from the selected language's entries.
        int selected = model.options.selected;
        String text = shareTexts[selected];

        // ACTION_SEND with plain text lets the chooser offer every app that accepts shared text.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, shareInstalledTitles[selected]));
    }

    // Location tracking

    public void startGpsUpdates() {
        // Starting and stopping both save the switch state, so the preference follows what
        // actually happened.
        if (ContextCompat.checkSelfPermission(context,
                "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            // A new listener is created on each start, and pauseLocation and stopLocationUpdates
            // remove whichever listener is current.
            locationListener = new GpsListener();
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    3000, 5f, locationListener);

            // The switch is saved as on only when updates were actually requested.
            model.options.switchStates[PictureViewScreen.PrefSwitch.GeoLocation.ordinal()] = 1;
            model.saveSettings();
        } else if (ContextCompat.checkSelfPermission(context,
                "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            locationListener = new GpsListener();
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    5000, 10f, locationListener);

            model.options.switchStates[PictureViewScreen.PrefSwitch.GeoLocation.ordinal()] = 1;
            model.saveSettings();
        } else {
            // Without either permission the switch is saved as off, so resumeLocation will not try
            // to register later.
            model.options.switchStates[PictureViewScreen.PrefSwitch.GeoLocation.ordinal()] = 0;
            model.saveSettings();
        }
    }

    public boolean checkLocationPermission() {
        // Either permission is enough, matching the provider choice in startGpsUpdates.
        if (ContextCompat.checkSelfPermission(context,
                "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context,
                        "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        // context must be an Activity for these calls; the casts fail otherwise.
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                (Activity) context, "android.permission.ACCESS_FINE_LOCATION")) {
            permissionDialog = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setMessage(locationRationales[model.options.selected])
                    .setPositiveButton("OK", dialogClickListener)
                    .setOnCancelListener(dialogCancelListener);
            builder.show();
        } else {
            // Both permissions are requested together with request code 99; the answer goes to the
            // activity, not to this class.
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{"android.permission.ACCESS_FINE_LOCATION",
                            "android.permission.ACCESS_COARSE_LOCATION"}, 99);
        }

        // False tells processPendingAction not to start updates now, even if the user grants
        // permission afterwards.
        return false;
    }

    /**
     * Stores each fix in the model and redraws only when the map is the current view, since no
     * other view uses the position.
     */
    private class GpsListener implements LocationListener {
        @Override
        public void onLocationChanged(Location loc) {
            // Coordinates are narrowed to float before being stored in the model.
            float lat = (float) loc.getLatitude();
            float lon = (float) loc.getLongitude();

            model.geoLat = lat;
            model.geoLon = lon;

            if (model.currentView() == PictureViewScreen.ViewState.MapState) {
                model.needsRedraw = true;
                glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
            }
        }

        /**
         * Provider state changes are ignored; provider availability is read only in
         * checkLocationProviders.
         */
        @Override public void onProviderDisabled(String provider) {}
        @Override public void onProviderEnabled(String provider) {}
        @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    }

    private void stopLocationUpdates() {
        // removeUpdates runs only when a location manager exists, but the switch is saved as off
        // in either case.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }

        model.options.switchStates[PictureViewScreen.PrefSwitch.GeoLocation.ordinal()] = 0;
        model.saveSettings();
    }

    // Content sharing

    public void shareEmail() {
        // The branch is chosen by flag in this order: place email, contact email, content share
        // with image, then the default app recommendation; each branch clears its own flag.
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/html");
        int selected = model.options.selected;

        String emailTo = null;
        String subject = null;
        String message = null;

        if (mailPoiPending) {
            mailPoiPending = false;
            // The recipient comes from poiInfo.offsetTable and the subject from the place name in
            // the selected language.
            emailTo = readShortString(model.poiInfo.offsetTable);
            subject = readShortString(model.poiInfo.table[selected]);

            // On the content screen the subject becomes the "visiting" phrase wrapping the place
            // name.
            if (model.currentView() == PictureViewScreen.ViewState.ContentState) {
                subject = String.format(visitMessages[selected], subject);
            }

            intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailTo});
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        } else if (contactMailPending) {
            contactMailPending = false;
            subject = contentSubjects[selected];

            intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"contact@app-site.example"});
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        } else if (shareWithImage) {
            // prepareShareImage clears shareWithImage and sets contentTitle and ratioUrl, so it
            // must run before they are read.
            prepareShareImage();
            subject = contentTitle;

            // Thumbnail sprite ids are consecutive from thumb0, so contentIndex picks the
            // thumbnail whose size goes into the img tag.
            int gfxId = GfxId.thumb0.ordinal() + model.contentIndex;
            int imageWidth = renderer.spriteWidth(gfxId);
            int imageHeight = renderer.spriteHeight(gfxId);

            // Example: contentIndex 3 with a 128 by 96 thumbnail gives the favorite text, two line
            // breaks and an img tag for Thumb3.jpg at width 128 and height 96.
            message = String.format(
                    "%s %s%s%s%d%s%d%s",
                    String.format(favoriteShareTexts[selected], subject),
                    "<br><br><img class=\"alignnone\" src=\"",
                    ratioUrl,
                    "\" alt=\"\" width=\"", imageWidth,
                    "\" height=\"", imageHeight,
                    "\" />"
            );

            // Html.fromHtml turns the markup into styled text for the mail body.
            CharSequence formatted = Html.fromHtml(message);
            intent.putExtra(android.content.Intent.EXTRA_TEXT, formatted);
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        } else {
            // The default branch sends the fixed subject and the localized HTML recommendation
            // with no recipient.
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, contentSubjects[selected]);
            CharSequence formatted = Html.fromHtml(emailBodies[selected]);
            intent.putExtra(android.content.Intent.EXTRA_TEXT, formatted);
        }

        context.startActivity(intent);
    }

    public void prepareShareImage() {
        // The flag is cleared here, so each share with an image uses it once.
        shareWithImage = false;
        int photoIndex = model.contentIndex;

        // Example: contentIndex 3 gives "Thumb3.jpg" and ratioUrl ratioBaseUrl plus that name.
        ratioFileName = String.format("%s%d%s", thumbPrefix, photoIndex, ".jpg");
        ratioUrl = ratioBaseUrl + ratioFileName;

        int lang = model.options.selected;
        // 256 shorts hold the converted title; readShortString stops at the first zero in it.
        short[] titleBuf = new short[256];
        // The title is the primary text of segment contentIndex in the selected language,
        // converted to display codes first.
        textRenderer.toDisplayCodes(resourceLoader.segments[model.contentIndex].primary[lang], titleBuf);
        contentTitle = readShortString(titleBuf);
    }

    /**
     * Sends plain text through a chooser: the formatted favorite text with the content title when
     * shareWithImage is set, otherwise the app share text.
     */
    public void shareToFacebook() {
        int selected = model.options.selected;
        String text;

        if (shareWithImage) {
            prepareShareImage();
            String formatted = String.format(favoriteShareTexts[selected], contentTitle);
            text = formatted;
        } else {
            text = shareTexts[selected];
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, shareChooserTitles[selected]));
    }

    /**
     * Same steps as shareToFacebook: favorite text with the content title when shareWithImage is
     * set, otherwise the app share text, through the same chooser title.
     */
    public void shareTwitter() {
        int selected = model.options.selected;
        String text;

        if (shareWithImage) {
            prepareShareImage();
            String formatted = String.format(favoriteShareTexts[selected], contentTitle);
            text = formatted;
        } else {
            text = shareTexts[selected];
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, shareChooserTitles[selected]));
    }

    /**
     * When true, updateCurrentScreen stops touches from reaching any screen; the shown code only
     * reads it.
     */
    private boolean mapInputLocked;

    // Downloads a language data file
    private class LanguageDownloader extends AsyncTask<String, Integer, String> {
        /**
         * Held from onPreExecute until finishDownload or onCancelled, keeping the CPU awake during
         * a long transfer.
         */
        private PowerManager.WakeLock wakeLock;

        /**
         * Returns null on success or when cancelled, otherwise a message that finishDownload shows
         * in model.popupText.
         */
        protected String downloadFile(String... urls) {
            InputStream inputStream = null;
            OutputStream fileOutput = null;
            HttpURLConnection connection = null;

            try {
                URL url = new URL(urls[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // Any status other than 200 returns a message with the code and the server's
                // reason text, and nothing is written.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // Stored in the outer field for the progress text; HttpURLConnection gives -1 when
                // the server sends no length.
                contentLength = connection.getContentLength();
                inputStream = connection.getInputStream();

                // The file goes into the app's external files directory under the same voice file
                // name used in the URL.
                File outFile = new File(context.getExternalFilesDir(null),
                        resourceLoader.voiceFileNames[model.chosenLanguage]);
                fileOutput = new FileOutputStream(outFile);

                // Data is copied in 4096-byte chunks and progress is published after each chunk.
                byte[] buffer = new byte[4096];
                long totalBytes = 0;
                int bytesRead;

                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    // Cancellation is checked after each read, so a cancelled download stops
                    // within one chunk and returns null.
                    if (isCancelled()) {
                        inputStream.close();
                        return null;
                    }

                    totalBytes += bytesRead;
                    // The running byte total is passed as an int and reaches onProgressUpdate on
                    // the UI thread.
                    publishProgress((int) totalBytes);
                    fileOutput.write(buffer, 0, bytesRead);
                }
            } catch (Exception e) {
                // Any exception becomes its toString text, which is shown to the user as the
                // result.
                return e.toString();
            } finally {
                // Streams are closed in finally, so the file is released on success, error and
                // cancellation alike.
                try {
                    if (fileOutput != null) fileOutput.close();
                    if (inputStream != null) inputStream.close();
                } catch (IOException ignored) {
                }

                if (connection != null) {
                    connection.disconnect();
                }
            }

            return null;
        }

        protected void finishDownload(String result) {
            // Every run that reaches onPostExecute releases the lock here.
            wakeLock.release();

            // An error leaves the message in popupText for the download panel to show.
            if (result != null) {
                model.popupText = result;
            } else {
                // On success the language name and a log key are set for the log event sent on the
                // next idle frame.
                int lang = model.chosenLanguage;
                model.titleText = optionsScreen.languageNames[lang];
                model.logKey = "Scaricato";
                model.pendingLog = PictureViewScreen.LogEvent.languageDownloaded;

                // All languages are checked again so the new file is seen as available before it
                // is chosen.
                resourceLoader.verifyAllLanguages();

                // pendingLanguageChange is only set here; onDrawFrame applies it on the GL thread.
                if (resourceLoader.languages[lang].available) {
                    pendingLanguageChange = true;
                }

                model.downloading = false;
            }

            // A redraw is requested either way so the panel shows the outcome.
            model.needsRedraw = true;
            glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        }

        protected void publishDownloadProgress(Integer... progress) {
            super.onProgressUpdate(progress);

            // Bytes become megabytes by dividing by 1048576. Example: 5242880 bytes gives 5.0, so
            // the text reads "Downloading... 5.0Mb / 12.0Mb" for a 12.0 MB file.
            float megabytesDownloaded = progress[0] / 1048576.0f;
            float totalMegabytes = contentLength / 1048576.0f;

            model.popupText = String.format("%s%.1f%s%.1f%s",
                    "Downloading... ",
                    megabytesDownloaded,
                    "Mb / ",
                    totalMegabytes,
                    "Mb");

            model.needsRedraw = true;
            glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        }

        /**
         * Runs on the serial executor's worker thread.
         */
        @Override
        protected String doInBackground(String... args) {
            return downloadFile(args);
        }

        /**
         * On the UI thread after a run that was not cancelled.
         */
        @Override
        protected void onPostExecute(String result) {
            finishDownload(result);
        }

        @Override
        protected void onCancelled(String result) {
            // A cancelled task does not reach onPostExecute, so release the wake lock here
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }

        /**
         * On the UI thread before the download starts: acquires the wake lock, marks the model as
         * downloading and shows the starting text.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial lock keeps the CPU running while the screen may turn off; the class name
            // serves as its tag.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            wakeLock.acquire();

            model.downloading = true;
            model.popupText = "Downloading... ";
            model.needsRedraw = true;
            glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        }

        /**
         * Each publishProgress call arrives here and refreshes the progress text.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            publishDownloadProgress(progress);
        }
    }

    // State
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        // Shared by every dialog. The flags are checked in the order map, web, call, permission;
        // the branch that matches clears its flag and acts only on the positive button.
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            int selected;
            String siteUrl;
            String message;
            Uri uri;
            Intent intent;

            if (awaitingMapDialog) {
                awaitingMapDialog = false;

                if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                    // The map query is the two poiInfo values joined by a comma, opened with
                    // ACTION_VIEW.
                    siteUrl = "http://maps.google.com/maps?q=" + model.poiInfo.startValue + "," + model.poiInfo.midValue;
                    uri = Uri.parse(siteUrl);

                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(intent);
                } else {
                    dialog.dismiss();
                }
            } else if (webDialog) {
                webDialog = false;

                if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                    // The site text is read again from slopeTable, logged as the title, and then
                    // given a scheme.
                    siteUrl = readShortString(model.poiInfo.slopeTable);

                    model.titleText = siteUrl;
                    model.logKey = "Aperto il sito";
                    model.pendingLog = PictureViewScreen.LogEvent.openedPOIWebsite;

                    siteUrl = "http://" + siteUrl;
                    uri = Uri.parse(siteUrl);

                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(intent);
                } else {
                    dialog.dismiss();
                }
            } else if (callDialog) {
                callDialog = false;

                if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                    // The place name in the selected language is logged as the title; the number
                    // itself comes from levelTable.
                    selected = model.options.selected;
                    siteUrl = readShortString(model.poiInfo.table[selected]);

                    model.titleText = siteUrl;
                    model.logKey = "Chiamata";
                    model.pendingLog = PictureViewScreen.LogEvent.calledPOI;

                    siteUrl = readShortString(model.poiInfo.levelTable);

                    // Spaces are removed and "+" becomes "00". Example: "+1 23 45" gives
                    // "tel:0012345".
                    message = String.format("tel:%s", siteUrl);
                    message = message.replace(" ", "");
                    message = message.replace("+", "00");

                    uri = Uri.parse(message);

                    intent = new Intent(Intent.ACTION_CALL, uri);
                    context.startActivity(intent);
                } else {
                    dialog.dismiss();
                }
            } else if (permissionDialog) {
                permissionDialog = false;

                // Confirming the rationale dialog sends the same permission request as
                // checkLocationPermission, with code 99.
                if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                    ActivityCompat.requestPermissions((Activity) context,
                            new String[]{"android.permission.ACCESS_FINE_LOCATION",
                                    "android.permission.ACCESS_COARSE_LOCATION"}, 99);
                } else {
                    dialog.dismiss();
                }
            } else {
                // A dialog with no flag set, such as the location settings hint, is just
                // dismissed.
                dialog.dismiss();
            }
        }
    };

    // A dialog left with the back key or a touch outside it: its flag is cleared as by Cancel.
    DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            // Passing the negative button reuses the click listener's flag clearing without
            // running any positive action.
            dialogClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
        }
    };

    /**
     * The context is cast to Activity for permission requests, so it must be an Activity.
     */
    private Context context;
    private Resources resources;

    private GlSpriteRenderer renderer;
    private TextRenderer textRenderer;
    /**
     * Public so the owner can reach the sound player; finished is read by onDrawFrame and by the
     * polling thread.
     */
    public  SoundPlayer soundManager;
    private Book resourceLoader;

    private ScalePopup coverScreen;
    private MapRenderer mapScreen;
    private PlaybackOverlay contentScreen;
    private FavoritesPanel favoritesScreen;
    private OptionsScreen optionsScreen;
    private DownloadPanel langChoiceScreen;

    /**
     * Each timer is single-use: it is cancelled and replaced whenever its task is rescheduled.
     */
    private Timer fadeOutTimer;
    private Timer alphaTimer;
    private Timer blinkTimer;
    private Timer splashTimer;

    /**
     * At most one of these dialog flags is set per dialog shown; the click listener reads them in
     * declaration order.
     */
    private boolean awaitingMapDialog = false;
    private boolean callDialog = false;
    private boolean webDialog = false;
    private boolean permissionDialog = false;

    /**
     * Set by processPendingAction and cleared in shareEmail, choosing its branch.
     */
    private boolean mailPoiPending = false;
    private boolean contactMailPending = false;

    /**
     * Set by prepareShareImage and read right after it by the share senders.
     */
    String ratioUrl;
    String ratioFileName;

    private boolean shareWithImage = false;

    String contentTitle;
    /**
     * Written by the download thread and read by the progress callback to show the total size.
     */
    int contentLength;

    LanguageDownloader downloadTask = null;

    /**
     * Set in onSurfaceChanged and consumed at the start of the next onDrawFrame.
     */
    private boolean needsSurfaceRefresh = false;
    private boolean pendingLanguageChange = false;

    /**
     * Not assigned in this class; every redraw request goes through it, so it has to be set before
     * events or frames arrive.
     */
    public GLSurfaceView glView;
    public PictureViewScreen model;
    public app.audio.TouchEvent touchState;
    /**
     * Read and cleared when a release is processed, making previous equal to the release point.
     */
    public boolean hasPendingTouch;

    private EventQueue touchQueue = new EventQueue();

    /**
     * Screen size and orientation measured in the constructor and passed to initGl on each surface
     * creation.
     */
    private int screenWidth;
    private int screenHeight;
    private int orientation;
    private int maxDimension;
    private int cutoutHeight;
}
