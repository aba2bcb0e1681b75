package com.rentenix.manager;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.util.SoundPlayer;

import java.util.ArrayList;

/**
 * 控制界面的绘制,暂停与释放
 * 
 * Screen states: 1 animating in, 2 in front, 3 behind a popup, 4 animating out,
 * 5 hidden or removed.
 */
public final class GameView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    /** The single instance of this game. */
    protected static GameView current;
    /** The target interval between frames, in milliseconds. */
    protected static int frameInterval;
    /** The logical pixel width of this game, used as design width. */
    protected static int designWidth;
    /** The logical pixel height of this game, used as design height. */
    protected static int designHeight;
    /** The pixel width of the game view. */
    protected static int viewWidth;
    /** The pixel height of the game view. */
    protected static int viewHeight;
    /** A utility paint, used in filling semi-transpart rects as modal background. */
    private static Paint dimPaint;
	

    /** This flag indicates whether the main loop of this game is running. */
    private volatile boolean running;
    /** This flag specifies that the main loop is paused. */
    private boolean paused;
    /** The screens collection of this game. */
    private ArrayList screens;
    /** A list of individual tickers that can be updated once every game loop. */
    private ArrayList tickers;
    /** A list of objects that can listen to paused/resumed/etc. changes of its activity. */
    private ArrayList timeListeners;
    /** The surface holder of this view. */
    private SurfaceHolder holder;
    /** The drawing paint of this game. */
    private final Paint paint;
    /** A flag indicating whether we should scale this game. */
    private boolean scaled;
    /** An invariant used as flag for no-scaling mode. */
    private boolean noScale;
    /** The pixel width the design area occupies in this view. */
    private int scaledWidth;
    /** The pixel height the design area occupies in this view. */
    private int scaledHeight;
    /** The x translation of the scaled bitmap. */
    private int offsetX;
    /** The y translation of the scaled bitmap. */
    private int offsetY;
    /** This buffer is used as the drawing target when scaling is needed. */
    private Bitmap buffer;
    /** The canvas of the bitmap buffer. */
    private Canvas bufferCanvas;
    /** The matrix used to scale the bitmap into view. */
    private Matrix matrix;
    /** A temp screen that will be added as soon as the current screen ends. */
    private Container pendingScreen;
    /** A flag indicating that we should destroy the old screen in case of removing while replacing. */
    private boolean replaceAfterExit;

    private Toast2 toast;

	private GameListener listener;

	private GameActivity activity;

    /** Clears the previous instance's state and becomes the current instance. */
    protected GameView(GameActivity activity, int winWidth, int winHeight) {
        super(activity);
        this.activity = activity;
        setFocusable(true);
        // start initializing game class members
        if (current != null) {
            GameView view = current;
            view.screens.clear();
            view.pendingScreen = null;
            view.tickers.clear();
            view.listener = null;
            view.timeListeners.clear();
            view.running = false;
            synchronized (view) {
                view.notifyAll();
            }
        }
        current = this;
        frameInterval = 40;
        designWidth = 480;
        designHeight = 320;
        viewWidth = winWidth;
        viewHeight = winHeight;
        running = false;
        paused = false;
        screens = new ArrayList();
        tickers = new ArrayList();
        timeListeners = new ArrayList();
        holder = getHolder();
        holder.addCallback(this);
        paint = new Paint();
        paint.setTypeface(Typeface.MONOSPACE);

        // start initializing bitmap and matrix
        scaled = false;
        if (designWidth == winWidth && designHeight == winHeight) {
            noScale = true;
            scaledWidth = winWidth;
            scaledHeight = winHeight;
        } else {
            noScale = false;
            buffer = Bitmap.createBitmap(designWidth, designHeight, Bitmap.Config.ARGB_8888);
            bufferCanvas = new Canvas(buffer);
            matrix = new Matrix();
            // Starts unscaled, with the design area centred 1:1 in the view.
            updateScale(true, false);
        }
    }

    /** Gets the only instance of this class. */
    public final static GameView getInstance() {
        return current;
    }

    /** Removes the screen from the stack and returns the new top screen, if any. */
    private final Container removeScreen(Container screen, boolean destroy) {
        boolean removed = screens.remove(screen);
        // The state is set to 5 even if the screen was not in the stack; onEnd only runs when it
        // was removed and destroy is set.
        screen.setState(5);
        if (removed && destroy) screen.onEnd();
        Container topScreen = null;
        int n = screens.size();
        if (n > 0) {
            topScreen = (Container) screens.get(n - 1);
            // When the new top is focusable, every screen beneath it is set to 3 down to and
            // including the first non-focusable one.
            if (topScreen.focusable) {
                for (int i = n - 1; i > 0; --i) {
                    Container below = (Container) screens.get(i - 1);
                    below.setState(3);
                    if (!below.focusable) break;
                }
            }
        }
        return topScreen;
    }

    /** Draws a dim background using alpha 120. */
    public static final void drawDimBackground(Canvas canvas) {
        drawDimRect(canvas, 0, 0, designWidth, designHeight);
    }

    /** Draws a dim rectangle using alpha 120. */
    public static final void drawDimRect(Canvas canvas, int left, int top, int right, int bottom) {
        if (dimPaint == null) {
            dimPaint = new Paint();
            // Black at alpha 120 out of 255, so about 47% opaque.
            dimPaint.setARGB(120, 0, 0, 0);
        }
        canvas.drawRect(left, top, right, bottom, dimPaint);
    }

    /** Gets the logical design width of this view. */
    public static final int getDesignWidth() {
        return designWidth;
    }

    /** Gets the logical design height of this view. */
    public static final int getDesignHeight() {
        return designHeight;
    }

    private void drawScreens(Canvas canvas) {
        int i, n;
        Container screen;
        n = screens.size();
        if (n > 0) {
            Paint paint = this.paint;
            for (i = 0; i < n; ++i) {
                screen = (Container) screens.get(i);
                // Screens draw bottom to top. Each focusable screen dims everything below it
                // first, so two stacked ones dim the base twice.
                if (screen.state != 5) {
                    if (screen.focusable) drawDimBackground(canvas);
                    paint.reset();
                    screen.draw(canvas, paint);
                }
            }
            // The toast draws above all screens, and only while at least one screen exists.
            if (toast != null && toast.visible) {
                paint.reset();
                toast.draw(canvas, paint);
            }
        }
    }

    /** Brings the screen to the front state. */
    protected static void resumeScreen(Container screen) {
        screen.setState(2);
    }

    private final void addScreen(Container screen) {
        Container p;
        int n = screens.size();
        if (n > 0) {
            p = (Container) screens.get(n - 1);
            // A clipped top screen is destroyed rather than kept. Otherwise a focusable newcomer
            // leaves the old top drawn behind it in state 3, and a non-focusable one hides it in
            // state 5.
            if (p.clipped) {
                removeScreen(p, true);
                n = screens.size();
                if (n > 0 && screen.focusable) {
                    p = (Container) screens.get(n - 1);
                    p.setState(3);
                }
            } else {
                if (screen.focusable) {
                    p.setState(3);
                } else {
                    p.setState(5);
                }
            }
        }
        if (screen.inDuration > 0) {
            // set the new screen state to animate in
            screen.setState(1);
        } else {
            screen.setState(2);
        }
        screens.add(screen);
        // onStart runs after the screen joins the stack, so getCurrentScreen already returns it
        // there.
        screen.onStart();
        // A non-focusable screen hides everything beneath it.
        if (!screen.focusable) {
            for (int i = screens.size() - 1; i > 0; --i) {
                p = (Container) screens.get(i - 1);
                p.setState(5);
            }
        }
    }

    /** Exits all screens above the designated level, which starts from 0. */
    public final Container popToLevel(int level) {
        // Level 0 keeps only the bottom screen, and a negative level changes nothing. Removed
        // screens skip their out animation but still get onEnd. E.g. with 4 screens, level 1
        // removes indexes 3 and 2.
        if (level >= 0) {
            Container screen;
            for (int i = screens.size() - 1; level < i; --i) {
                screen = (Container) screens.get(i);
                screen.setState(5);
                screen.onEnd();
                screens.remove(i);
            }
            int n = screens.size();
            if (n > 0) {
                screen = (Container) screens.get(n - 1);
                screen.setState(2);
                return screen;
            }
        }
        return null;
    }

    /**
     * Exits all screens above the designated screen. If it takes no effect because given screen not
     * exists, do nothing.
     */
    public final Container popToScreen(Container screen) {
        Container topScreen;
        if (screen != null) {
            int i;
            // This first pass only checks that the screen is present, so an unknown screen leaves
            // the stack untouched.
            for (i = screens.size(); i > 0; --i) {
                topScreen = (Container) screens.get(i - 1);
                if (screen == topScreen) break;
            }
            if (i > 0) {
                for (i = screens.size(); i > 0; --i) {
                    topScreen = (Container) screens.get(i - 1);
                    if (screen == topScreen) break;
                    topScreen.setState(5);
                    topScreen.onEnd();
                    screens.remove(i - 1);
                }
                int n = screens.size();
                if (n > 0) {
                    topScreen = (Container) screens.get(n - 1);
                    topScreen.setState(2);
                    return topScreen;
                }
            }
        }
        return null;
    }

    public final void setListener(GameListener listener) {
        this.listener = listener;
    }

    protected final void switchScreen(Container screen, Container newScreen) {
        int n = screens.size();
        // Only acts when the given screen is on top.
        if (n > 0 && ((Container) screens.get(n - 1)) == screen) {
            pendingScreen = null;
            if (screen.outDuration > 0) {
                // when screen has an out animation
                pendingScreen = newScreen;
                replaceAfterExit = true;
                screen.setState(4);
            } else {
                if (newScreen != null) {
                    // when screen can be replaced immediately
                    removeScreen(screen, false);
                    addScreen(newScreen);
                    // onEnd of the old screen runs after the new screen's onStart.
                    screen.onEnd();
                } else {
                    Container secondScreen = removeScreen(screen, false);
                    if (secondScreen != null) {
                        // A non-focusable screen leaving replays the in animation of the one
                        // beneath; a focusable one only brings it back to the front.
                        if (!screen.focusable && secondScreen.inDuration > 0) {
                            secondScreen.setState(1);
                        } else {
                            secondScreen.setState(2);
                        }
                        screen.onEnd();
                    } else {
                        // Ending the last screen stops the loop and exits the game.
                        screen.onEnd();
                        running = false;
                        activity.exitGame();
                    }
                }
            }
        }
    }

    public final void addTimeListener(TimeListener timeListener) {
        // Null and duplicate entries are ignored.
        if (timeListener != null && !timeListeners.contains(timeListener)) {
            timeListeners.add(timeListener);
        }
    }

    public final void addTicker(Updatable ticker) {
        if (ticker != null && !tickers.contains(ticker)) {
            tickers.add(ticker);
        }
    }

    public final void showMessage(String message) {
        showMessageFor(message, 1500L);
    }

    public final void showMessageFor(String message, long duration) {
        // Created on first use at the small text size.
        if (toast == null) {
            toast = new Toast2(null, TextStyle.forSize(TextStyle.smallTextSize));
        }
        toast.setDuration(duration);
        toast.setText(message);
        // Centred horizontally, with its bottom edge 20 units above the bottom of the design area,
        // using toast.width and toast.height as they are after setText.
        toast.moveTo((GameView.getDesignWidth() - toast.width) >> 1, GameView.getDesignHeight()
                - toast.height - 20);
        toast.setVisible(true);
    }

    /** Updates scale mode. */
    public final void updateScale(boolean force, boolean scale) {
        // Does nothing unless forced or the mode changes. In no-scale mode only the flag is
        // recorded.
        if (force || scaled != scale) {
            scaled = scale;
            if (!noScale) {
                matrix.reset();
                if (scale) {
                    // Scaling keeps the aspect ratio and centres the result. E.g. an 800x480 view:
                    // 800/480 is at least 480/320, so zoomedWidth is 720, both scales are 1.5 and
                    // offsetX is 40.
                    if (((float) viewWidth) / viewHeight >= ((float) designWidth) / designHeight) {
                        int zoomedWidth = (int) (((float) designWidth) / designHeight * viewHeight);
                        float scaleX = (float) zoomedWidth / designWidth;
                        float scaleY = (float) viewHeight / designHeight;
                        matrix.postScale(scaleX, scaleY);
                        scaledWidth = zoomedWidth;
                        scaledHeight = viewHeight;
                        offsetX = (viewWidth - zoomedWidth) >> 1;
                        offsetY = 0;
                    } else {
                        int zoomedHeight = (int) (((float) designHeight) / designWidth * viewWidth);
                        float scaleX = (float) viewWidth / designWidth;
                        float scaleY = (float) zoomedHeight / designHeight;
                        matrix.postScale(scaleX, scaleY);
                        scaledWidth = viewWidth;
                        scaledHeight = zoomedHeight;
                        offsetX = 0;
                        offsetY = (viewHeight - zoomedHeight) >> 1;
                    }
                } else {
                    // Unscaled, the design area is centred 1:1; the offsets go negative when the
                    // view is smaller than the design.
                    offsetX = (viewWidth - designWidth) >> 1;
                    offsetY = (viewHeight - designHeight) >> 1;
                    scaledWidth = designWidth;
                    scaledHeight = designHeight;
                }
                matrix.postTranslate(offsetX, offsetY);
            }
        }
    }

    protected final void pushScreen(Container screen) {
        Container topScreen;
        int n = screens.size();
        // Pushing the current top again does nothing.
        if (n > 0 && ((Container) screens.get(n - 1)) == screen) {
            // already on top, nothing to do
        } else {
            pendingScreen = null;
            if (n > 0) {
                topScreen = (Container) screens.get(n - 1);
                // When neither screen is focusable and the top has an out animation, the push
                // waits for that animation. The old screen then stays in the stack, hidden,
                // instead of being removed.
                if (!screen.focusable && !topScreen.focusable && topScreen.outDuration > 0) {
                    // last popup must destroy before this new popup
                    pendingScreen = screen;
                    replaceAfterExit = false;
                    topScreen.setState(4);
                } else {
                    addScreen(screen);
                }
            } else {
                addScreen(screen);
            }
        }
    }

    public final void removeTicker(Updatable ticker) {
        tickers.remove(ticker);
    }

    /** Gets current top screen of this view. */
    public final Container getCurrentScreen() {
        int n = screens.size();
        return n > 0 ? (Container) screens.get(n - 1) : null;
    }

    /** Called when the out animation of a screen is done. */
    protected final void onScreenFinished(Container container) {
        if (pendingScreen != null) {
            // replaceAfterExit removes and destroys the finished screen; otherwise it stays
            // beneath the pending one.
            if (replaceAfterExit) {
                removeScreen(container, true);
            } else {
                if (pendingScreen.focusable) {
                    container.setState(3);
                } else {
                    container.setState(5);
                }
            }
            addScreen(pendingScreen);
        } else {
            // Without a pending screen this matches switchScreen with no replacement.
            Container nextContainer = removeScreen(container, false);
            if (nextContainer != null) {
                if (!container.focusable && nextContainer.inDuration > 0) {
                    nextContainer.setState(1);
                } else {
                    nextContainer.setState(2);
                }
                container.onEnd();
            } else {
                container.onEnd();
                running = false;
                // Wakes the loop thread if it is waiting in pause, so it sees running is false and
                // ends.
                synchronized (this) {
                    notifyAll();
                }
                activity.exitGame();
            }
        }
    }

    protected final void startLoop() {
        if (!running) {
            running = true;
            new Thread(this).start();
        }
        if (listener != null) listener.onStart();
    }

    protected final boolean onBackPressed() {
    	Container screen;
        // True whenever a screen exists, even when the top is animating or modal and is not
        // detached. Only an empty stack lets the activity finish.
        boolean handled = true;
        int n = screens.size();
        if (n > 0) {
            screen = (Container) screens.get(n - 1);
            if (screen.state == 2 && !screen.isModal()) {
                screen.detachFromParent();
            }
        } else {
            handled = false;
        }
        SoundPlayer.getInstance();
        SoundPlayer.release();
        return handled;
    }

    protected final void onExit() {
        if (listener != null) listener.onExit();
    }

    protected final void pauseGame() {
        // A set GameListener takes over pausing completely: the loop keeps running and time
        // listeners are not told.
        if (listener != null) {
            listener.onPause();
        } else {
            paused = true;
            long ms = System.currentTimeMillis();
            // Time listeners run last to first and share one timestamp.
            for (int i = timeListeners.size(); i > 0; --i) {
                TimeListener listener = (TimeListener) timeListeners.get(i - 1);
                listener.onPaused(ms);
            }
        }
    }

    protected final void resumeGame() {
        if (listener != null) {
            listener.onResume();
        } else {
            paused = false;
            // The loop is woken before time listeners hear of the resume.
            synchronized (this) {
                notifyAll();
            }
            long ms = System.currentTimeMillis();
            for (int i = timeListeners.size(); i > 0; --i) {
                TimeListener listener = (TimeListener) timeListeners.get(i - 1);
                listener.onResumed(ms);
            }
        }
    }

    /** Suspends the game loop. */
    public final void suspendUpdates() {
        // Checked once at the start of each frame, so a frame already under way finishes.
        paused = true;
    }

    /** Resume updates of this view. */
    public final void resumeUpdates() {
        paused = false;
        synchronized (this) {
            notifyAll();
        }
    }

    public final boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        if (!noScale) {
            if (scaled) {
                // Maps view pixels back to design units. With the 800x480 example, x=400 gives
                // (400-40)*480/720 = 240. Touches in the side bands map outside the design area.
                x = (int) ((x - offsetX) * ((float) designWidth / scaledWidth));
                y = (int) ((y - offsetY) * ((float) designHeight / scaledHeight));
            } else {
                x = x - offsetX;
                y = y - offsetY;
            }
        }

        int action = event.getAction();
        // A cancel is delivered as an up, so widgets still release a press.
        if (action == MotionEvent.ACTION_CANCEL) action = MotionEvent.ACTION_UP;
        try {
            int n = screens.size();
            if (n > 0) {
                Container screen = (Container) screens.get(n - 1);
                // Only a top screen in state 2 receives touches; exceptions are caught so input
                // handling keeps going.
                if (screen.state == 2) {
                    screen.onTouch(action, x, y);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Always true so the view keeps receiving the rest of the gesture.
        return true;
    }

    public final void run() {
        Updatable ticker;
        Container screen;
        Canvas canvas;
        Paint paint;
        paused = false;
        long ms;
        long duration;
        long sleep;
        while (running) {
            // wait while paused
            if (paused) {
                // Waits with no timeout, so only a notifyAll from resumeUpdates, resumeGame,
                // onScreenFinished or a newer view ends the pause.
                synchronized (this) {
                    try {
                        while (paused && running) wait();
                    } catch (InterruptedException iex) {
                    }
                }
            }
            ms = System.currentTimeMillis();
            try {
                // Walking backwards by index lets an entry remove itself without the next one
                // being skipped.
                for (int i = tickers.size(); i > 0; --i) {
                    ticker = (Updatable) tickers.get(i - 1);
                    if (ticker.isVisible()) ticker.tick(ms);
                }
                for (int i = screens.size(); i > 0; --i) {
                    screen = (Container) screens.get(i - 1);
                    if (screen.state != 5) screen.update(ms);
                }
            } catch (Exception ex) {
                // may be ConcurrentModificationException, but it does not affect our loop
            }
            if (noScale) {
                // when not need zooming
                canvas = null;
                try {
                    canvas = holder.lockCanvas(null);
                    if (canvas != null) drawScreens(canvas);
                } catch (Exception ex) {
                } finally {
                    if (canvas != null) holder.unlockCanvasAndPost(canvas);
                }
            } else {
                // when need to zoom bitmap
                canvas = null;
                try {
                    canvas = holder.lockCanvas(null);
                    if (canvas != null) {
                        // Draws the design-size buffer, blacks out the whole view to fill the
                        // bands, then draws the buffer through the matrix.
                        drawScreens(bufferCanvas);
                        paint = this.paint;
                        paint.setColor(Color.BLACK);
                        canvas.drawRect(0, 0, viewWidth, viewHeight, paint);
                        canvas.drawBitmap(buffer, matrix, null);
                    }
                } catch (Exception ex) {
                } finally {
                    if (canvas != null) holder.unlockCanvasAndPost(canvas);
                }
            }
            duration = System.currentTimeMillis() - ms;
            // Sleeps out the rest of the 40 ms frame, e.g. a 15 ms frame sleeps 25 ms. Longer
            // frames don't sleep, and no time is caught up.
            sleep = frameInterval - duration;
            if (sleep > 0L) {
                try {
                    Thread.sleep(sleep);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Left empty because the loop locks the canvas itself and skips drawing whenever lockCanvas
     * returns null.
     */
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public final void surfaceCreated(SurfaceHolder holder) {
    }

    public final void surfaceDestroyed(SurfaceHolder holder) {
    }

}
