/*
 * Runs one background thread, started when the class loads, that every 500 ms calls onTick on each
 * registered listener whose shouldTick is true, all under the instance lock. The thread waits when
 * paused or when it finds no listeners; register, resume or addListener with wakeIfAsleep wake it.
 */
package app.util;

/**
 * <p>需要定时更新的对象，可以注册到{@link TickThread}，
 * 而后 ticker 线程会按时通知它。
 */
public final class TickThread implements Runnable {

	static TickThread instance;

	static {
		instance = new TickThread();
		// Runs on a Thread of its own rather than being one: its static resume() would clash
		// with Thread.resume().
		new Thread(instance).start();
	}
	
	private final ObjectList listeners = new ObjectList();
	
	private boolean paused;

	public static final void pause() {
		synchronized (instance) {
			instance.paused = true;
		}
	}
	
	public static final void register(TickListener listener) {
		addListener(listener, true);
	}
	
	public static final void addListener(TickListener listener, boolean wakeIfAsleep) {
		synchronized (instance) {
			// Duplicates, judged by equals, are ignored; a null listener makes ObjectList throw
			// IllegalArgumentException.
			if (instance.listeners.indexOf(listener) >= 0) return ;
			instance.listeners.add(listener);
			
			if (wakeIfAsleep && instance.paused) {
				instance.paused = false;
				instance.notifyAll();
			}
		}
	}

	public static final void resume() {
		synchronized (instance) {
			if (instance.paused) {
				instance.paused = false;
				instance.notifyAll();
			}
		}
	}

	public static final void unregister(TickListener listener) {
		synchronized (instance) {
			instance.listeners.remove(listener);
		}
	}
	
    @Override
    public final void run() {
    	while (true) {
    		try {
				Thread.sleep(500);
	    		
	    		// Notify the listeners.
	    		synchronized (instance) {
	    			if (paused) instance.wait();
	    			
	    			int size = instance.listeners.size;
	    			if (size <= 0) {
	    				// With no listeners the thread pauses itself, so the next pass waits for a
	    				// registration or resume.
	    				paused = true;
	    				continue;
	    			}
	    			
	    			long now = System.currentTimeMillis();
					// Walking from the end lets a listener unregister itself in onTick without
					// shifting those still to visit.
					for (int i = size - 1; i >= 0; --i) {
						TickListener listener = (TickListener) listeners.get(i);
						if (listener.shouldTick()) {
							listener.onTick(now);
						}
					}
	    		}
    			
    		} catch (Throwable t) {
    			t.printStackTrace();
    		}
    	}
    }
}
