/*
 * Accumulates one outgoing packet body through a DataOutputStream into a growable buffer; getSize
 * reports the bytes written so far and copyInto moves them into the framed array SocketConnection
 * builds, then empties the buffer for the next packet.
 */
package game.net;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PacketWriter  {

    private int messageId;

    private OutputBuffer buffer = new OutputBuffer(2048);
    private DataOutputStream dataOut = new DataOutputStream(buffer);

    public PacketWriter(int capacity) {
    }

    public final int getMessageId() {
        return messageId;
    }

    public final void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public final void writeString(String s) throws IOException {
        // writeUTF prefixes a two-byte length, matching readUTF in PacketReader.
        dataOut.writeUTF(s);
    }


    public final void writeBoolean(boolean b) throws IOException {
        dataOut.writeBoolean(b);
    }

    public final void copyInto(byte[] out, int offset) {
        // The body lands at index 4, after the opcode and length shorts, so out must hold
        // getSize() + 4 bytes.
        System.arraycopy(buffer.getBuffer(), 0, out, 4, buffer.getCount());
        buffer.reset();
    }

    public final int getSize() {
        return buffer.getCount();
    }

    public final void writeByte(int value) throws IOException {
        dataOut.writeByte(value);
    }

    public final void writeShort(int value) throws IOException {
        dataOut.writeShort(value);
    }

    public final void writeInt(int value) throws IOException {
        dataOut.writeInt(value);
    }

    private final class OutputBuffer extends ByteArrayOutputStream {
        public OutputBuffer(int initialSize) {
            super(initialSize);
        }

        public final int getCount() {
            return count;
        }

        public final byte[] getBuffer() {
            return buf;
        }

        @Override
        public final void reset() {
            // Only the count is cleared, so the grown array is kept and reused.
            count = 0;
        }
    }

}
