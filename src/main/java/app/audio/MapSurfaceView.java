package app.audio;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.WindowManager;

/**
 * GL surface that turns touches into renderer queue entries: plain MotionEvent actions plus codes
 * 301-305 for pinch and taps.
 */
public class MapSurfaceView extends GLSurfaceView {
	private class GestureListener implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {
		public boolean onDoubleTap(MotionEvent event) {
			int x, y, control;
			PictureViewScreen.ViewState	st;
			
			// If the user double-taps the pan button, that is forwarded to the renderer
			// followed by a touch up.  Otherwise, we ignore the event.
			x			= (int)event.getX();
			y			= (int)event.getY();
			control		= renderer.model.hitTest(x, y);
			st			= renderer.model.currentView();
			
			// Zooming is only valid in the content or map state, and only when the user
			// double tapped on the pan button (control 1501).
			if ((st == PictureViewScreen.ViewState.ContentState || st == PictureViewScreen.ViewState.MapState) && control == 1501) {
				// 304: double tap
				renderer.enqueueTouch(304, x, y, event.getEventTime(), 1.0f);
				// The trailing UP lets the renderer treat the tap as a finished press.
				renderer.enqueueTouch(MotionEvent.ACTION_UP, x, y, event.getEventTime(), 1.0f);

				return true;
			} else {
				return false;
			}
		}

		public boolean onDoubleTapEvent(MotionEvent event) {
			return false;
		}

		public boolean onDown(MotionEvent event) {
			return false;
		}

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}

		public void onLongPress(MotionEvent event) {
		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		public void onShowPress(MotionEvent event) {
		}

		public boolean onSingleTapConfirmed(MotionEvent event) {
			int x, y, control;
			PictureViewScreen.ViewState	st;
			
			// If the user taps control 1501 or 1502, that is forwarded to the renderer
			// followed by a touch up.  Otherwise, we ignore the event.
			x			= (int)event.getX();
			y			= (int)event.getY();
			control		= renderer.model.hitTest(x, y);
			st			= renderer.model.currentView();
			if ((st == PictureViewScreen.ViewState.ContentState || st == PictureViewScreen.ViewState.MapState) &&
				(control == 1501 || control == 1502)
			) {
				// 305: single tap
				renderer.enqueueTouch(305, x, y, event.getEventTime(), 1.0f );
				renderer.enqueueTouch(MotionEvent.ACTION_UP, x, y, event.getEventTime(), 1.0f);

				return true;
			} else {
				return false;
			}
		}

		public boolean onSingleTapUp(MotionEvent event) {
			return false;
		}
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {		
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// 302: pinch in progress
			renderer.enqueueTouch(302, (int) detector.getFocusX(),
					(int) detector.getFocusY(), detector.getEventTime(),
					detector.getScaleFactor());
			
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			PictureViewScreen.ViewState	st;
			
			st = renderer.model.currentView();
			// Returning false means the detector does not report this gesture as scaling, so no
			// DOWN/301 is queued and scaling stays false.
			if ((st == PictureViewScreen.ViewState.MapState && renderer.model.expanded == false) || st == PictureViewScreen.ViewState.ContentState) {
				// Simulate a touch-down
				renderer.enqueueTouch(MotionEvent.ACTION_DOWN, (int) detector.getFocusX(),
						(int) detector.getFocusY(), detector.getEventTime(), 1.0f);

				// Simulate a pinch-begin (301)
				renderer.enqueueTouch(301, (int) detector.getFocusX(),
						(int) detector.getFocusY(), detector.getEventTime(), 1.0f);
				
				// Raw touches are ignored from here until onScaleEnd clears this.
				scaling = true;
				
				return true;
			} else {
				return false;
			}
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			// 303: pinch end
			renderer.enqueueTouch(303, (int) detector.getFocusX(),
					(int) detector.getFocusY(), detector.getEventTime(), detector
							.getScaleFactor());
			
			
			// Closes the simulated DOWN queued in onScaleBegin.
			renderer.enqueueTouch(MotionEvent.ACTION_UP, (int) detector.getFocusX(),
					(int) detector.getFocusY(), detector.getEventTime(), 1.0f);
			renderer.hasPendingTouch	= true;
			
			scaling = false;
		}
	}

	
	public final MapRenderer2		renderer;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;
	
	private long	lastMoveTime;
	private boolean	scaling;
	

	public MapSurfaceView(Context context, WindowManager wm) {
		super(context);
		
		// Create a new renderer and tell the GLSurfaceView.  Rendering runs
		// continuously.
		renderer = new MapRenderer2(context, wm);
		// setRenderMode needs the render thread that setRenderer creates, so this call must come
		// first.
		setRenderer(renderer);
		renderer.glView	= this;		// Keep a reference to ourselves
		setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		
		// Keep the EGL context while paused so OpenGL resources (buffers,
		// programs, textures...etc) survive a pause/resume cycle.
		setPreserveEGLContextOnPause(true);

		// Hook up the gesture detectors:
		// 1.  We use pinching / zooming on the map.
		// 2.  The user can single- or double-tap the on-screen controls.
		scaleDetector	= new ScaleGestureDetector(context, new ScaleListener());
		gestureDetector	= new GestureDetector(context, new GestureListener());
	}
	
	// Accessor functions pass-through
	public boolean handleBack() {
		return renderer.handleBack();
	}
	public void onStop() {
		renderer.savePrefs();
		
		if (renderer.soundManager != null && renderer.soundManager.mediaPlayer != null) // only pause when a player exists
			renderer.soundManager.pause();
	}
	public void adjustVolume(int direction) {
		renderer.adjustSfxVolume(direction);
	}
	public void startGpsUpdates() {
		renderer.startGpsUpdates();
	}

	@Override
	public void onPause() {
		// The GL thread is paused by super before the renderer stops location updates.
		super.onPause();
		
		// Pass the pause on to our renderer.
		renderer.savePrefs();
		renderer.pauseLocation();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Pass the resume on to our renderer.
		renderer.forceRedraw();
		renderer.resumeLocation();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int		action;
		int		x, y;
		long	eventTime;
		
		// Throw the event off to the detectors, but don't run any touch
		// triggers if we're already scaling.
		gestureDetector.onTouchEvent(event);
		scaleDetector.onTouchEvent(event);
		// Both flags are checked only after the detectors have seen the event, so pinch tracking
		// stays complete while raw touches are dropped. onScaleEnd sets hasPendingTouch, and while
		// it stays true every raw event stops here.
		if (scaling || renderer.hasPendingTouch) return true;
		
		x		= (int) event.getX();
		y		= (int) event.getY();
		action	= event.getAction();
		eventTime	= event.getEventTime();
		
		// Movement events are throttled: they are ignored unless they
		// are 16 ms apart (60 Hz).
		if (action != MotionEvent.ACTION_MOVE || eventTime - lastMoveTime >= 1000 / 60) {
			renderer.enqueueTouch(action, x, y, event.getEventTime(), 1.0f);
			// This is updated for every forwarded action, so a move within 16 ms of a DOWN is also
			// dropped.
			lastMoveTime	= eventTime;
		}
		
		// We consume every touch event.
		return true;
	}

}
