/*
 * Relays seat-addressed ByteArrayPackets between this room and the network. The static send
 * methods route by seat: a packet for the local currentSeat, and every broadcast, goes into
 * localQueue of the current instance, while a packet for another seat goes to GameState.mainMenu
 * only if that seat's CardInfo is active. The run loop wakes every 200 ms and drains pending into
 * owner.dispatchPacket and localQueue into session.dispatchMessage. A MessageThread must be
 * constructed before any static send that queues locally, since those use the static instance.
 */
package app.game.room;

import app.game.GameState;
import app.net.ByteArrayPacket;
import app.net.Packet;
import app.net.card.CardInfo;

import java.util.Vector;

public final class MessageThread extends Thread {
    /**
     * This is the latest constructed thread, and the static senders queue local packets on it.
     */
    private static MessageThread instance;
    /**
     * It is volatile so that a stopThread call from another thread is seen by the run loop's
     * check.
     */
    volatile boolean running = true;
    TickListener listener;
    /**
     * Packets here go to owner.dispatchPacket, while localQueue holds packets for
     * session.dispatchMessage.
     */
    Vector pending;
    Vector localQueue;
    MethodRewriter owner;

    public MessageThread(MethodRewriter owner) {
        // only one message thread runs at a time; the previous one is drained and stopped
        if (instance != null) {
            MessageThread messageThread = instance;
            messageThread.pending.removeAllElements();
            instance.localQueue.removeAllElements();
            instance.stopThread();
        }
        instance = this;
        this.pending = new Vector();
        this.localQueue = new Vector();
        this.owner = owner;
    }

    public static final void sendTo(MethodRewriter owner, byte b) {
        ByteArrayPacket byteArrayPacket = new ByteArrayPacket((byte) 17, null);
        byteArrayPacket.seat = b;
        if (GameState.session.game.currentSeat == b) {
            instance.enqueueLocal(byteArrayPacket);
            return;
        }
        // For another seat, a missing or inactive CardInfo, or a missing mainMenu, drops the
        // packet silently.
        CardInfo cardInfo = owner.computers.findByKey(b);
        if (cardInfo == null || !cardInfo.active || GameState.mainMenu == null) {
            return;
        }
        GameState.mainMenu.send(byteArrayPacket);
    }

    public static final void sendWithData(MethodRewriter owner, byte b, Packet packet) {
        // The seat index is mapped through outBuffer before sending.
        sendMessage(owner, GameState.gameTimer.outBuffer[b], new ByteArrayPacket((byte) 19, packet.data));
    }

    public static final void sendMessage(MethodRewriter owner, byte b, ByteArrayPacket byteArrayPacket) {
        byteArrayPacket.seat = b;
        if (GameState.session.game.currentSeat == b) {
            instance.enqueueLocal(byteArrayPacket);
            return;
        }
        CardInfo cardInfo = owner.computers.findByKey(b);
        if (cardInfo != null && cardInfo.active && GameState.mainMenu != null) {
            GameState.mainMenu.send(byteArrayPacket);
        }
    }

    /**
     * Sends one type-19 message per packet, in array order, all to seat b.
     */
    public static final void sendAllData(MethodRewriter owner, byte b, Packet[] packets) {
        for (int i = 0; i < packets.length; i++) {
            sendWithData(owner, b, packets[i]);
        }
    }

    /**
     * The string must parse as a byte from -128 to 127, or Byte.parseByte throws
     * NumberFormatException.
     */
    public static final void sendToNamed(MethodRewriter owner, String str) {
        sendTo(owner, Byte.parseByte(str));
    }

    public static final void broadcastData(Packet packet) {
        ByteArrayPacket byteArrayPacket = new ByteArrayPacket((byte) 19, packet.data);
        byteArrayPacket.seat = -1;
        broadcastMessage(byteArrayPacket);
    }

    /**
     * Seat -1 marks a broadcast. It is always queued locally, and it is also sent out unless
     * showLogSwitch is set or there is no mainMenu.
     * (showLogSwitch is GameState.featureEnabled: a single-player match sends nothing out.)
     */
    public static final void broadcastMessage(ByteArrayPacket byteArrayPacket) {
        byteArrayPacket.seat = -1;
        instance.enqueueLocal(byteArrayPacket);
        if (GameState.featureEnabled || GameState.mainMenu == null) {
            return;
        }
        GameState.mainMenu.send(byteArrayPacket);
    }

    private final void enqueueLocal(ByteArrayPacket byteArrayPacket) {
        this.localQueue.addElement(byteArrayPacket);
    }

    public final void stopThread() {
        this.running = false;
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * The listener is set before start() so the new thread sees it in run.
     */
    public final void startThread(TickListener tickListener) {
        this.listener = tickListener;
        start();
    }

    public final void enqueuePending(ByteArrayPacket byteArrayPacket) {
        this.pending.addElement(byteArrayPacket);
    }

    public final void enqueueAllPending(ByteArrayPacket[] packets) {
        for (int i = 0; i < packets.length; i++) {
            this.pending.addElement(packets[i]);
        }
    }

    @Override // java.lang.Thread, java.lang.Runnable
    public final void run() {
        // The listener runs once, before the first sleep.
        if (this.listener != null) {
            this.listener.onTick();
        }
        while (this.running) {
            try {
                Thread.sleep(200L);
                // Each queue's size is read once per round, so packets added while draining wait
                // for the next round. Taking element 0 each time keeps first-in, first-out order.
                int size = this.pending.size();
                boolean idle = true;
                if (size > 0) {
                    for (int i = 0; i < size; i++) {
                        ByteArrayPacket byteArrayPacket = (ByteArrayPacket) this.pending.elementAt(0);
                        this.pending.removeElementAt(0);
                        this.owner.dispatchPacket(String.valueOf((int) byteArrayPacket.seat), byteArrayPacket);
                    }
                    idle = false;
                }
                int size2 = this.localQueue.size();
                if (size2 == 0) {
                    continue;
                }
                for (int i2 = 0; i2 < size2; i2++) {
                    ByteArrayPacket byteArrayPacket2 = (ByteArrayPacket) this.localQueue.elementAt(0);
                    this.localQueue.removeElementAt(0);
                    GameState.session.dispatchMessage(byteArrayPacket2);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    // The same sends under the names the host's handlers use.

    /** broadcastData */
    public static final void send(Packet packet) { broadcastData(packet); }
    /** sendToNamed */
    public static final void reject(MethodRewriter owner, String str) { sendToNamed(owner, str); }
    /** sendToNamed */
    public static final void reportInvalidState(MethodRewriter owner, String str) { sendToNamed(owner, str); }
}
