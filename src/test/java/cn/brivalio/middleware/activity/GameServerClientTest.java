/*
 * Runs the middleware client against a local GameHttpServer: login and ticket handling, orders,
 * the heartbeat service's life cycle, SDK library updates and a server that never answers. Each
 * test starts from no ticket and a config whose secret key matches the server's.
 */
package cn.brivalio.middleware.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import cn.brivalio.middleware.db.DatabaseUtil;
import cn.brivalio.middleware.service.HeartbeatService;
import cn.brivalio.middleware.util.ClientUtil;
import cn.brivalio.middleware.util.HTTPUtil;
import host.GameHttpServer;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameServerClientTest {
    private GameHttpServer server;

    @Before
    public void setUp() throws Exception {
        server = new GameHttpServer();
        ClientUtil.setTicket(null);
        // The config's ticket element starts empty; a login is expected to write the new ticket
        // into it.
        ClientUtil.setCongifXML("<appInfo><action>action_login_view</action><cpId>1001</cpId><gameSeq>1</gameSeq>"
            + "<promptChannel>1</promptChannel><secretKey>" + GameHttpServer.SECRET_KEY + "</secretKey><ticket></ticket></appInfo>");
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void loginKeepsTheTicketForGameServerLoginAndHeartbeat() throws Exception {
        long uid = ClientUtil.thirdUserLogin("91user", null);
        assertTrue(uid > 0);
        String ticket = ClientUtil.getTicket();
        // The ticket is stored both in ClientUtil and in the config's ticket element.
        assertTrue(ticket.length() > 40);
        assertEquals(ticket, ClientUtil.getElementValue("ticket"));
        assertNotNull(ClientUtil.loginService(3L));
        assertEquals(100, ClientUtil.getGameServers().size());
        assertTrue(ClientUtil.checkOnlineUser(uid));
        ClientUtil.heartbeat();
        // Each heartbeat answers with a new ticket, and the server counts exactly one call.
        assertNotEquals(ticket, ClientUtil.getTicket());
        assertEquals(1, server.heartbeats);
    }

    @Test
    public void ordersWithAndWithoutAnAmountAndASessionErrorClearsTheTicket() throws Exception {
        ClientUtil.thirdUserLogin("91user", null);
        // With an amount, the order keeps it (25). Without one, the server fills in 10 and the
        // extInfo is kept.
        assertEquals(25, ClientUtil.addOrder(999, 1L, 25, "ext1").getAmount().intValue());
        assertEquals("ext2", ClientUtil.addOrder(999, 1L, "ext2").getExtInfo());
        assertEquals(10, ClientUtil.addOrder(999, 1L, "ext2").getAmount().intValue());
        // Prefixing the ticket makes the server reject the session; the failed call must clear the
        // ticket to "".
        ClientUtil.setTicket("stale" + ClientUtil.getTicket());
        try {
            ClientUtil.addOrder(999, 1L, "ext3");
            fail();
        } catch (Exception e) {
            assertEquals("", ClientUtil.getTicket());
        }
    }

    @Test
    public void heartbeatServiceRunsFromLoginUntilLogout() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Platform 994 is expected to start HeartbeatService, which the shadow application
        // records.
        new MiddleWareFunc().executeAction(activity, new Intent(), 994, null, null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(HeartbeatService.class.getName(), started.getComponent().getClassName());
        long uid = ClientUtil.thirdUserLogin("91user", null);
        // The 20 ms interval makes heartbeats come quickly; polling gives up after 500 tries of 20
        // ms, about 10 seconds.
        HeartbeatService.interval = 20;
        org.robolectric.android.controller.ServiceController<HeartbeatService> service =
            Robolectric.buildService(HeartbeatService.class, started).create().startCommand(0, 1);
        for (int i = 0; i < 500 && server.heartbeats == 0; i++) Thread.sleep(20);
        assertTrue(server.heartbeats > 0);
        // Setting the interval back to 60 s makes the worker's next sleep long. The 200 ms pause
        // lets a pending 20 ms sleep finish, so no heartbeat overlaps the logout.
        HeartbeatService.interval = 60000;
        Thread.sleep(200);
        // Logout must clear the ticket, take the user offline and stop the service.
        ClientUtil.logout(activity, new Intent());
        assertEquals("", ClientUtil.getTicket());
        assertFalse(ClientUtil.checkOnlineUser(uid));
        assertEquals(HeartbeatService.class.getName(),
            shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        // Destroying the service interrupts its worker thread, so it does not outlive the test.
        service.destroy();
    }

    @Test
    public void newerSdkLibrariesAreDownloadedAndRecordedOnce() throws Exception {
        // A first library at version 1.2 is downloaded (3 bytes) and its version recorded. A
        // second update with no newer version downloads nothing.
        server.addLibrary(1, "brivalio_library.jar", "1.2", new byte[] {1, 2, 3});
        new MiddleWareFunc().updatesdk(RuntimeEnvironment.getApplication());
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "brivalio_library.jar");
        assertEquals(3, Files.size(file.toPath()));
        DatabaseUtil db = new DatabaseUtil(RuntimeEnvironment.getApplication()).open();
        assertEquals("1.2", db.fetchById(1).getVersionnum());
        db.close();
        new MiddleWareFunc().updatesdk(RuntimeEnvironment.getApplication());
        assertEquals(1, server.downloads);
        // Version 1.10 must count as newer than 1.2, as it does numerically, though not as plain
        // text. So the 4-byte file replaces the old one.
        server.addLibrary(1, "brivalio_library.jar", "1.10", new byte[] {1, 2, 3, 4});
        new MiddleWareFunc().updatesdk(RuntimeEnvironment.getApplication());
        assertEquals(4, Files.size(file.toPath()));
    }

    @Test(timeout = 60000)
    public void aServerThatNeverAnswersGivesNoBody() throws Exception {
        // Backlog 1 lets the connection be made, but nothing ever answers. httpGet must give up
        // and return null within 30 s, well inside the test's 60 s limit.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            long start = System.currentTimeMillis();
            assertEquals(null, HTTPUtil.httpGet("http://127.0.0.1:" + silent.getLocalPort() + "/x", null, "utf-8"));
            assertTrue(System.currentTimeMillis() - start < 30000);
        }
    }
}
