/*
 * Exercises ClientManager and its PoolClient against one StandInServer shared by all tests, with a
 * center and two servers on free loopback ports. Each test inits a fresh manager for type demo and
 * destroys it afterwards; tests inspect the pool's package-private fields and the seen log, which
 * keeps frames from every earlier test.
 */
package com.zentafen.psf.client;

import static org.junit.Assert.*;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.TypeReference;

import stub.StandInServer;

public class ClientManagerTest {

    /**
     * Public field and default constructor let the JSON tests fill and read it.
     */
    public static class Item implements Serializable {
        public String name;
    }

    static StandInServer standIn;
    static String center;
    ClientManager manager;
    PoolClient pool;

    @BeforeClass
    public static void startStandIn() throws Exception {
        standIn = new StandInServer("demo", 0, 0, 0);
        center = "127.0.0.1:" + standIn.center.getLocalPort();
    }

    @Before
    public void init() {
        // The assertions expect three pooled clients and three binds from this manager.
        manager = new ClientManager("demo", "1.0", new String[] {center}, 3);
        manager.init();
        pool = (PoolClient) manager.client;
    }

    @After
    public void destroy() {
        manager.destroy();
    }

    String lastSeen() {
        return standIn.seen.get(standIn.seen.size() - 1);
    }

    @Test
    public void initAllocatesEverySlotAndCallsReachTheServer() throws Exception {
        // the center hands out its two servers in turn, one allocation a slot
        assertNotEquals(pool.clients[0].getRemoteAddress(), pool.clients[1].getRemoteAddress());
        assertEquals(pool.clients[0].getRemoteAddress(), pool.clients[2].getRemoteAddress());
        for (Client client : pool.clients) {
            assertTrue(client.isConnected());
        }
        // An empty body goes out as a K frame with no message, and the empty echo comes back as
        // null.
        assertNull(manager.get("/echo"));
        assertEquals("K /echo {} ", lastSeen());
        assertEquals("hi", manager.post("/echo", "hi"));
        Hashtable<String, String> headers = new Hashtable<String, String>();
        headers.put("trace", "42");
        assertEquals("hi", manager.post("/echo", headers, "hi"));
        assertEquals("Q /echo {trace=42} hi", lastSeen());
        Item item = new Item();
        item.name = "psf";
        // An object body is sent as its JSON text, and the echo is returned unparsed.
        assertEquals("{\"name\":\"psf\"}", manager.call("/echo", null, item));
    }

    @Test
    public void typedCallsParseTheReply() throws Exception {
        assertEquals("psf", manager.call("/echo", null, "{\"name\":\"psf\"}", Item.class).name);
        // A JSON array reply comes back as a list of the given element type, hence the cast.
        List<Item> items = (List<Item>) (Object) manager.call("/echo", null, "[{\"name\":\"a\"},{\"name\":\"b\"}]", Item.class);
        assertEquals("b", items.get(1).name);
        Map<String, Item> byKey = manager.call("/echo", null, "{\"x\":{\"name\":\"c\"}}",
                new TypeReference<Map<String, Item>>() {});
        assertEquals("c", byKey.get("x").name);
        // Object.class leaves the type to the JSON library, which turns "42" into an Integer.
        assertEquals(42, manager.call("/echo", null, "42", Object.class));
        assertNull(manager.call("/echo", null, "", Item.class));
    }

    @Test
    public void bindThenDestroyClosesEveryClientAndTheMonitor() throws Exception {
        // Binds from earlier tests are counted first, so only this call's three are checked.
        int binds = java.util.Collections.frequency(standIn.seen, "O demo");
        assertTrue(manager.bind());
        assertEquals(binds + 3, java.util.Collections.frequency(standIn.seen, "O demo"));
        manager.destroy();
        for (Client client : pool.clients) {
            assertFalse(client.isConnected());
        }
        // destroy must stop the monitor thread as well as the clients.
        pool.monitorThread.join(1000);
        assertFalse(pool.monitorThread.isAlive());
        // a closed pool runs again with its monitor
        pool.run();
        assertTrue(pool.monitorThread.isAlive());
        assertEquals("hi", manager.post("/echo", "hi"));
    }

    @Test
    public void monitorReplacesAClientThatIsNoLongerConnectedOnce() throws Exception {
        // the center can't be reached for one pass of the monitor, then comes back
        PoolClient.ServiceConnection reachable = pool.serviceCenterConnection[0];
        // A connection to a port nothing listens on makes allocations fail until the original is
        // put back.
        pool.serviceCenterConnection[0] = pool.new ServiceConnection("127.0.0.1", freePort());
        Client failed = pool.clients[1];
        failed.close();
        for (int i = 0; i < 3; i++) {
            assertEquals("hi", manager.post("/echo", "hi"));
        }
        Thread.sleep(2500);
        // One monitor pass later the closed slot is unchanged, as no client could be allocated.
        assertSame(failed, pool.clients[1]);
        pool.serviceCenterConnection[0] = reachable;
        long deadline = System.currentTimeMillis() + 5000;
        // Polls for up to five seconds for the monitor to swap in a new client.
        while (pool.clients[1] == failed && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        Client replacement = pool.clients[1];
        assertNotSame(failed, replacement);
        assertTrue(replacement.isConnected());
        // the monitor checks every two seconds: the slot is not replaced again
        Thread.sleep(2500);
        assertSame(replacement, pool.clients[1]);
    }

    static int freePort() throws Exception {
        java.net.ServerSocket free = new java.net.ServerSocket(0);
        free.close();
        return free.getLocalPort();
    }

    @Test
    public void anUnreachableCenterIsSkippedAndOneThatDoesNotAnswerIsAnError() throws Exception {
        // the first allocation asks the second center
        new PoolClient(new String[] {center, "127.0.0.1:" + freePort()}, "demo", "1.0", 1).run().close();
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0)) {
            // A listening socket that never replies makes construction throw ClientException.
            assertThrows(ClientException.class,
                    () -> new PoolClient(new String[] {"127.0.0.1:" + silent.getLocalPort()}, "demo", "1.0", 500, 500, 1));
        }
    }

    @Test
    public void initRefusesAMalformedCenterAndAnUnservedType() {
        ClientException malformed = assertThrows(ClientException.class,
                () -> new ClientManager("demo", "1.0", new String[] {"127.0.0.1"}).init());
        // A center without a port fails inside init, with the format error as the wrapped cause.
        assertEquals("\"serviceCenter\" is invalid, the correct format is host:port", malformed.getCause().getMessage());
        ClientException unserved = assertThrows(ClientException.class,
                () -> new ClientManager("other", "1.0", new String[] {center}).init());
        // The center's error text for an unserved type ends the cause's message.
        assertEquals("clientManager init error ", unserved.getMessage());
        assertTrue(unserved.getCause().getMessage().endsWith("error info: service type other is not served"));
    }
}
