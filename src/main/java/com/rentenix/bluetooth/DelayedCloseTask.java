/*
 * Sleeps 300 ms and then stops the connector. If the sleep is interrupted, that is logged and the
 * stop still happens.
 */
package com.rentenix.bluetooth;

final class DelayedCloseTask implements Runnable {
	final Connector connector;
	private final long delay;

	DelayedCloseTask(Connector connector) {
		this.connector = connector;
		this.delay = 300;
	}

	@Override
	public final void run() {
		try {
			Thread.sleep(delay);
		} catch (Throwable t) {
			t.printStackTrace();
		}

		connector.stop();
	}
}
