package game;

import static engine.ScriptRun.global;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import adapter.AdaSocket;
import emulator.Emulator;
import engine.GsConfig;
import game.net.SocketConnection;
import host.GameServer;
import host.Launcher;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TcpMessagesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void messagesGoOutComeBackKeepAliveTimeOutAndDisconnect() throws Exception {
        GameServer server = new GameServer();
        GsConfig.setString("ServerHost", server.host());
        GsConfig.setNumber("ServerPort", server.port());
        Launcher host = Launcher.start(Emulator.class, Games.withStart(folder.getRoot(), "function Main_0;"
            + "str ServerHost;int 1;get -2;str ServerPort;int 1;get -2;num 1500;int 100;native -933553187 4;pop;"
            + "bool 1;append 0;int 21;append 0;str ab;append 0;int 1;append 1;int 2;append 1;local 1;append 0;"
            + "str Sent;int 1;int 7;local 0;native -1232834734 2;put -2;loop:;str Last;int 1;ref 2;native 1450650532 1;put -2;"
            + "str Last;int 1;get -2;int 0;bin >;jf skip;str Id;int 1;str Last;int 1;get -2;put -2;str Reply;int 1;local 2;put -2;"
            + "str Empty;int 1;ref 2;native 1450650532 1;put -2;skip:;"
            + "str Cmd;int 1;get -2;str close;bin ==;jf w;str Cmd;int 1;null;put -2;native 1704062009 0;pop;w:;"
            + "native 1252859529 0;pop;jmp loop"), 800, 480);
        // Each runFrames call can wait up to 20 s for a frame, so this loop stops at 50 frames or
        // as soon as the reply's id is stored.
        for (int i = 0; i < 50 && global("Id") == null; i++) host.runFrames(1);
        assertTrue(global("Sent").isTruthy());
        // GameServer answers message id n with n + 1000, so the script's message 7 comes back as
        // 1007.
        assertEquals(1007, global("Id").getScalar());
        // The script sent [true,21,ab,[1,2]]; the server negates booleans, doubles numbers and
        // upper-cases strings, recursing into the nested list.
        assertEquals("[false,42,AB,[2,4]]", global("Reply").toString());
        // A second poll right after the reply finds nothing queued and gives 0.
        assertEquals(0, global("Empty").getScalar());
        Thread.sleep(2000);
        host.runFrames(2);
        // After 2 s with no further message, the poll gives -1, and by then the server must have
        // counted at least one id-0 keep-alive packet.
        assertEquals(-1, global("Last").getScalar());
        assertTrue(server.keepAlives > 0);
        // The script reads Cmd on each pass, clears it and then makes its closing call; the server
        // sets closed once its read on that connection fails.
        GsConfig.setString("Cmd", "close");
        for (int i = 0; i < 50 && !server.closed; i++) host.runFrames(1);
        assertTrue(server.closed);
        host.stop();
        server.close();
    }

    @Test
    public void aConnectExchangeWhoseReplyBreaksOffAnswersNothing() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket peer = server.accept()) {
                    peer.getInputStream().read();
                } catch (IOException e) { }
            }).start();
            // The peer reads one byte and then closes without replying, so connect must give null
            // rather than a partial answer.
            assertNull(AdaSocket.connect("127.0.0.1", server.getLocalPort(), 5000, new byte[] {1, 2}));
        }
    }

    @Test
    public void keepAlivesGoOutWhileAPayloadIsIncomplete() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            SocketConnection connection = new SocketConnection("127.0.0.1", server.getLocalPort(), 10000, 100);
            try (Socket peer = server.accept()) {
                // This is a header for message 5 with payload length 4, followed by only 1 of
                // those 4 bytes, leaving the client's read unfinished.
                peer.getOutputStream().write(new byte[] {0, 5, 0, 4, 1});
                Thread.sleep(1000);
                // Discards whatever the client has written so far, so the next read sees only
                // later output.
                peer.getInputStream().skip(peer.getInputStream().available());
                peer.setSoTimeout(3000);
                // These 4 bytes must arrive within 3 s or readFully throws; the size matches a
                // keep-alive header, which is a zero id and a zero length.
                new DataInputStream(peer.getInputStream()).readFully(new byte[4]);
            } finally {
                // Runs even when the read times out, so the connection is shut down on failure
                // too.
                connection.shutdown();
            }
        }
    }
}
