/*
 * Decodes one received packet body at a time: load copies it into a reusable array and resets the
 * stream over it, then the read methods pull big-endian values and modified-UTF-8 strings in the
 * order they were written.
 */
package game.net;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class PacketReader {

    private int messageId;

    private byte[] buffer = new byte[4096];
    private InputBuffer input = new InputBuffer(buffer);
    private DataInputStream dataIn = new DataInputStream(input);

    public PacketReader(int capacity) {
    }

    public final int getMessageId() {
        return messageId;
    }

    public final void setMessageId(int messageId) {
        this.messageId = messageId;
    }


    public final void load(byte[] in, int offset, int length) {
        // The body starts at index 2 of in, past the two-byte opcode, so for a 6-byte packet
        // length may be at most 4.
        if (length < 0 || length > in.length - 2) {
            throw new IllegalArgumentException("Invalid packet length: " + length);
        }
        if (length > buffer.length) {
            buffer = new byte[length];
            input = new InputBuffer(buffer);
            dataIn = new DataInputStream(input);
        }
        System.arraycopy(in, 2, buffer, 0, length);
        input.setCount(length);
    }

    public final byte readByte() throws IOException {
        return dataIn.readByte();
    }

    public final short readShort() throws IOException {
        return dataIn.readShort();
    }

    public final int readInt() throws IOException {
        return dataIn.readInt();
    }

    public final boolean readBoolean() throws IOException {
        return dataIn.readBoolean();
    }

    public final String readString() throws IOException {
        return dataIn.readUTF();
    }

    private final class InputBuffer extends ByteArrayInputStream {
        public InputBuffer(byte[] buffer) {
            super(buffer);
        }

        public final void setCount(int count) {
            // Capping count at the body length makes reads past it hit end of stream instead of
            // stale bytes from earlier, longer packets.
            this.count = count;
            pos = 0;
            mark = 0;
        }
    }
}
