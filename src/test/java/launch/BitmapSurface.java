package launch;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's surface for SurfaceViews (a Robolectric shadow, named in @Config): Robolectric's own
 * holder locks no canvas, so a view that draws itself through its holder draws nothing. This
 * holder's surface is a Bitmap: lockCanvas gives a Canvas on it, the lock is held until
 * unlockCanvasAndPost, and frame() copies the last frame posted. Until create() and after
 * destroy() there is no surface and lockCanvas gives null, as on a device.
 */
@Implements(SurfaceView.class)
public class BitmapSurface extends ShadowSurfaceView {
	private final Holder holder = new Holder();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	static final class Holder implements SurfaceHolder {
		private final List<Callback> callbacks = new CopyOnWriteArrayList<Callback>();
		private final ReentrantLock lock = new ReentrantLock();
		private Bitmap bitmap; // null while there is no surface
		volatile int posted;

		void create(int w, int h) {
			lock.lock();
			try {
				bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			} finally {
				lock.unlock();
			}
			for (Callback c : callbacks) {
				c.surfaceCreated(this);
				c.surfaceChanged(this, PixelFormat.RGBA_8888, w, h);
			}
		}

		void destroy() {
			for (Callback c : callbacks) c.surfaceDestroyed(this);
			lock.lock();
			bitmap = null;
			lock.unlock();
		}

		Bitmap frame() {
			lock.lock();
			try {
				return bitmap.copy(Bitmap.Config.ARGB_8888, false);
			} finally {
				lock.unlock();
			}
		}

		public Canvas lockCanvas(Rect dirty) {
			lock.lock();
			if (bitmap != null) return new Canvas(bitmap);
			lock.unlock();
			return null;
		}

		public void unlockCanvasAndPost(Canvas canvas) {
			posted++;
			lock.unlock();
		}

		public Canvas lockCanvas() { return lockCanvas(null); }
		public void addCallback(Callback c) { callbacks.add(c); }
		public void removeCallback(Callback c) { callbacks.remove(c); }
		public boolean isCreating() { return false; }
		public void setType(int type) {}
		public void setFixedSize(int width, int height) {}
		public void setSizeFromLayout() {}
		public void setFormat(int format) {}
		public void setKeepScreenOn(boolean screenOn) {}
		public Rect getSurfaceFrame() { return bitmap == null ? new Rect() : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
		public Surface getSurface() { return null; }
	}
}
