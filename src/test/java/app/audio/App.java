package app.audio;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import app.audio.PictureViewScreen.ViewState;
import app.stubs.GlStub;

/**
 * Runs MainActivity as a device would under Robolectric: plays the GL thread (surface created and
 * changed, then one frame at a time), feeds touches through the view, and runs AsyncTask work on
 * the caller's thread when asked. The sound loop's work is done once a frame.
 */
class App {
	final List<Runnable> background = new ArrayList<>();
	final ActivityController<MainActivity> controller;
	final MainActivity activity;
	final MapRenderer2 renderer;
	final PictureViewScreen model;
	final GL10 gl;
	boolean print;
	private ViewState shown;

	App() {
		this(GlStub.create());
	}

	App(GL10 gl) {
		this.gl = gl;
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		// A track lasts as its WAV header says: the data size over the byte rate.
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
			try {
				new FileInputStream(fd).getChannel().read(header, offset); // not closed: the fd is the app's
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			String source = fd + "@" + offset;
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source),
					new ShadowMediaPlayer.MediaInfo((int) (header.getInt(40) * 1000L / header.getInt(28)), 0));
			return source;
		});
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		renderer = activity.glView.renderer;
		Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, size.x, size.y);
		background.clear();
		model = renderer.model;
	}

	void frame() {
		renderer.checkSoundRefresh();
		renderer.onDrawFrame(gl);
		shadowOf(Looper.getMainLooper()).idle();
		if (model.currentView() != shown) {
			shown = model.currentView();
			if (print)
				System.out.println("showing " + shown);
		}
	}

	void frames(int count) {
		for (int i = 0; i < count; i++)
			frame();
	}

	/** Draws frames until the view is shown and its transition has ended; the timers run in real time. */
	App waitFor(ViewState view) {
		long end = System.currentTimeMillis() + 5000;
		while (model.currentView() != view || model.transition != PictureViewScreen.Transition.None) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("still " + model.currentView() + " " + model.transition + ", not " + view);
			frame();
			SystemClock.sleep(5);
			sleepReal(5);
		}
		frames(3);
		return this;
	}

	static void sleepReal(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the AsyncTask work queued so far, then the main looper. */
	void runBackground() {
		List<Runnable> queued = new ArrayList<>(background);
		background.clear();
		queued.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A point of the screen where a tap hits this id in the last frame: the middle of its area. */
	int[] at(int id) {
		List<int[]> hits = new ArrayList<>();
		for (int y = 1; y < model.screenHeight; y += 3)
			for (int x = 1; x < model.screenWidth; x += 3)
				if (model.hitTest(x, y) == id)
					hits.add(new int[] {x, y});
		if (hits.isEmpty())
			throw new AssertionError("no hit area " + id + " in " + model.currentView());
		return hits.get(hits.size() / 2);
	}

	boolean has(int id) {
		try {
			at(id);
			return true;
		} catch (AssertionError none) {
			return false;
		}
	}

	void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		activity.glView.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		frame();
	}

	App tap(int id) {
		int[] p = at(id);
		touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
		touch(MotionEvent.ACTION_UP, p[0], p[1]);
		frames(3);
		return this;
	}

	/** A press, moves in steps 20 ms apart, and a release. */
	void drag(int x, int y, int toX, int toY) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		for (int step = 1; step <= 5; step++) {
			SystemClock.sleep(20);
			touch(MotionEvent.ACTION_MOVE, x + (toX - x) * step / 5, y + (toY - y) * step / 5);
		}
		touch(MotionEvent.ACTION_UP, toX, toY);
		frames(3);
	}

	/** Two taps 50 ms apart (GestureDetector wants 40 ms to 300 ms between them). */
	void doubleTap(int x, int y) {
		for (int i = 0; i < 2; i++) {
			touch(MotionEvent.ACTION_DOWN, x, y);
			SystemClock.sleep(50);
			touch(MotionEvent.ACTION_UP, x, y);
			SystemClock.sleep(50);
		}
		frames(3);
	}

	/** Two fingers around (x, y) moving apart from a span of 100 to 300 pixels. */
	void pinch(int x, int y) {
		long down = SystemClock.uptimeMillis();
		pointers(down, MotionEvent.ACTION_DOWN, x, y, 0, 1);
		pointers(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, 50, 2);
		for (int span = 60; span <= 150; span += 30) {
			SystemClock.sleep(20);
			pointers(down, MotionEvent.ACTION_MOVE, x, y, span, 2);
		}
		pointers(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, 150, 2);
		pointers(down, MotionEvent.ACTION_UP, x, y, 150, 1);
		frames(3);
	}

	private void pointers(long down, int action, int x, int y, int half, int count) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = x + (i == 0 ? -half : half);
			coords[i].y = y;
		}
		activity.glView.onTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count,
				properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		frame();
	}
}
