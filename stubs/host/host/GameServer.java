/*
 * Stand-in for the game's TCP server (not available here), on loopback: host and port from the
 * settings stub.host (default 127.0.0.1) and stub.gameserver.port (default 0, a free port). It
 * reads packets as the client writes them (short message id, short length, payload; id 0 is a
 * keep-alive), decodes the value tree of each message, and answers message id + 1000 with the
 * tree computed from it: booleans negated, numbers doubled, strings upper-cased, lists in order
 * (an empty body is answered with an empty one). It serves every connection, each on its own
 * thread; closed tells that a connection ended.
 */
package host;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class GameServer extends Thread {
    private final ServerSocket server;
    public volatile int keepAlives;
    public volatile int messages;
    public volatile boolean closed;

    public GameServer() throws IOException {
        server = new ServerSocket(Integer.getInteger("stub.gameserver.port", 0), 5,
            InetAddress.getByName(System.getProperty("stub.host", "127.0.0.1")));
        setDaemon(true);
        start();
    }

    public String host() {
        return server.getInetAddress().getHostAddress();
    }

    public int port() {
        return server.getLocalPort();
    }

    @Override
    public void run() {
        try {
            while (true) {
                Socket socket = server.accept();
                Thread connection = new Thread(() -> serve(socket));
                connection.setDaemon(true);
                connection.start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                int id = in.readUnsignedShort();
                byte[] payload = new byte[in.readUnsignedShort()];
                in.readFully(payload);
                if (id == 0) {
                    keepAlives++;
                    continue;
                }
                messages++;
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                if (payload.length > 0) answer(new DataInputStream(new ByteArrayInputStream(payload)), new DataOutputStream(answer));
                out.writeShort(id + 1000);
                out.writeShort(answer.size());
                answer.writeTo(out);
                out.flush();
            }
        } catch (IOException e) {
            closed = true;
        }
    }

    private static void answer(DataInputStream in, DataOutputStream out) throws IOException {
        int type = in.readByte();
        out.writeByte(type);
        switch (type) {
            case 1: out.writeBoolean(!in.readBoolean()); break;
            case 2: out.writeInt(in.readInt() * 2); break;
            case 3: out.writeUTF(in.readUTF().toUpperCase()); break;
            case 5: {
                short count = in.readShort();
                out.writeShort(count);
                for (int i = 0; i < count; i++) answer(in, out);
                break;
            }
            default:
        }
    }

    public void close() throws IOException {
        server.close();
    }
}
