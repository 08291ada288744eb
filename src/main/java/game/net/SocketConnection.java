/*
 * Runs a background thread that opens the socket, then loops every millisecond: it queues a
 * keep-alive when nothing was written for keepAliveInterval, writes out queued frames and splits
 * incoming bytes into packets. Game code talks to it only through two synchronized queues:
 * sendPacket frames a PacketWriter body into outQueue and receivePacket hands the oldest entry of
 * inQueue to a PacketReader. Each wire frame is a two-byte opcode, a two-byte payload length and
 * the payload; received packets are stored as opcode plus payload, without the length.
 */
package game.net;

import adapter.AdaSocket;
import util.CircularList;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SocketConnection implements Runnable {

    private AdaSocket socket;
    private DataOutputStream output;
    private DataInputStream input;

    /**
     * Set once a header has been read but its payload has not yet fully arrived, so the next pass
     * reads only the payload with the saved opcode and length.
     */
    private boolean packetPending;
    private short packetOpcode;
    private short packetLength;

    private CircularList outQueue = new CircularList();
    private CircularList inQueue = new CircularList();

    /**
     * Four zero bytes form a frame with opcode 0 and length 0.
     */
    private static byte[] keepAlive = new byte[4];

    private boolean running = true;

    private String host;
    private int port;

    private long idleTimeout;
    private long keepAliveInterval;

    /**
     * Both are set to 0 after a connection failure, so later receivePacket and sendPacket calls
     * find the idle timeout exceeded.
     */
    private long lastWriteTime;
    private long lastReadTime;

    private Thread thread;

    public SocketConnection(String host,int port, int idleTimeout, int keepAliveInterval) {
        this.host = host;
        this.port = port;
        this.idleTimeout = idleTimeout;
        this.keepAliveInterval = keepAliveInterval;
        lastWriteTime = System.currentTimeMillis();
        lastReadTime = lastWriteTime;
        thread = new Thread(this);
        // The thread opens the socket itself, so packets sent before it connects just wait in
        // outQueue.
        thread.start();
    }

    private static void writeShort(byte[] buffer, int offset, int n) {
        buffer[offset + 0] = (byte) (n >>> 8);
        buffer[offset + 1] = (byte) n;
    }

    private void flushQueue() throws IOException {
        while (true) {
            byte[] data;
            synchronized (outQueue) {
                if (outQueue.size() <= 0) {
                    break;
                }
                data = (byte[]) outQueue.removeFirst();
            }
            output.write(data);
            output.flush();
            lastWriteTime = System.currentTimeMillis();
        }
    }

    private void readPackets() throws IOException {
        while (input.available() > 0) {
            lastReadTime = System.currentTimeMillis();

            if (!packetPending && input.available() >= 4) {
                packetOpcode = input.readShort();
                packetLength = input.readShort();
                // Opcode 0 is a keep alive packet without payload
                if (packetOpcode == 0) {
                    continue;
                }
                packetPending = true;
            }

            if (!packetPending) {
                break;
            }

            // The length is read as a signed short, so masking recovers 0 to 65535; a header of
            // 0xFFFF means 65535 bytes, not -1.
            int length = packetLength & 0xffff;
            if (input.available() >= length) {
                byte[] data = new byte[length + 2];
                writeShort(data, 0, packetOpcode);
                input.readFully(data, 2, length);
                synchronized (inQueue) {
                    inQueue.addLast(data);
                }
                packetPending = false;
            } else {
                break;
            }
        }
    }

    public final void shutdown() {
        running = false;
        thread.interrupt();
    }

    public final void receivePacket(PacketReader reader) {
        // -1 signals a connection idle past idleTimeout, or failed; 0 means no packet is waiting.
        if (System.currentTimeMillis() - lastReadTime > idleTimeout) {
            reader.setMessageId(-1);
        } else {
            byte[] packet = null;
            synchronized (inQueue) {
                if (inQueue.size() > 0) {
                    packet = (byte[]) inQueue.removeFirst();
                }
            }
            if (packet != null) {
                reader.setMessageId(((packet[0] & 0xff) << 8) | (packet[1] & 0xff));
                reader.load(packet, 2, packet.length - 2);
            } else {
                reader.setMessageId(0);
            }
        }
    }

    public final boolean sendPacket(PacketWriter writer) {
        boolean result;
        if (System.currentTimeMillis() - lastWriteTime > idleTimeout) {
            result = false;
        } else {
            // Example: a body of one int under id 7 gives the 8-byte frame 0,7,0,4 then the 4 body
            // bytes; readPackets would store that frame as the 6-byte array 0,7 plus the body.
            byte[] data = new byte[writer.getSize() + 4];
            writeShort(data, 0, writer.getMessageId());
            writeShort(data, 2, data.length - 4);
            writer.copyInto(data, 4);
            synchronized (outQueue) {
                outQueue.addLast(data);
                result = true;
            }
        }

        return result;
    }

    @Override
    public final void run() {
        try {
            this.socket = new AdaSocket(this.host, this.port);
            this.output = this.socket.getOutputStream();
            this.input = this.socket.getInputStream();

            while (this.running) {
                // Send keep alive packet
                long now = System.currentTimeMillis();
                if (now - keepAliveInterval > lastWriteTime) {
                    lastWriteTime = now;
                    synchronized (this.outQueue) {
                        this.outQueue.addLast(keepAlive);
                    }
                }

                this.flushQueue();
                this.readPackets();
                Thread.sleep(1);
            }
        } catch (InterruptedException _ex) {
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
            lastWriteTime = 0;
            lastReadTime = 0;
        } finally {
            if (this.socket != null) {
                this.socket.close();
            }
            this.socket = null;
        }
    }


}
