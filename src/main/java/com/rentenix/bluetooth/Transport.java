/*
 * Link contract: start2 and stop control the link, send writes to it, and Sessions call onPackets
 * and onDisconnected on it.
 */
package com.rentenix.bluetooth;

import app.net.ByteArrayPacket;

import java.io.IOException;

/**
 * 识别，连接，双向收发
 */
public interface Transport {
	void start2();

	void send(ByteArrayPacket p);

	void onPackets(ByteArrayPacket[] packets);

	void onDisconnected(Session sender, String name, String addr);

	void stop() throws IOException;
}
