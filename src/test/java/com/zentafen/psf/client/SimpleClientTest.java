/*
 * Tests SimpleClient connected straight to a StandInServer's only server, without the center; a
 * fresh client is run before each test and closed after. Assertions read the seen log, whose last
 * entry is the frame the server just decoded.
 */
package com.zentafen.psf.client;

import static org.junit.Assert.*;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.StandInServer;

public class SimpleClientTest {

    static StandInServer standIn;
    SimpleClient client;

    @BeforeClass
    public static void startStandIn() throws Exception {
        standIn = new StandInServer("demo", 0, 0);
    }

    @Before
    public void runClient() throws Exception {
        client = new SimpleClient("127.0.0.1", standIn.servers[0].getLocalPort(), "demo", "1.0");
        client.run();
    }

    @After
    public void closeClient() throws Exception {
        client.close();
    }

    @Test
    public void runJoinsAndRefusedConnectReleasesTheSocket() throws Exception {
        assertTrue(client.isRun() && client.isConnected());
        // run joins with a G frame naming the service type.
        assertEquals("G demo", standIn.seen.get(standIn.seen.size() - 1));

        // Opening and closing a socket yields a port nothing listens on, so connect is refused.
        ServerSocket free = new ServerSocket(0);
        free.close();
        SimpleClient refused = new SimpleClient("127.0.0.1", free.getLocalPort(), "demo", "1.0");
        assertThrows(ConnectException.class, refused::run);
        // A refused connect sets forbidden and leaves no socket behind.
        assertTrue(refused.forbidden);
        assertNull(refused.sock);

        // a rejected join is retried, then the socket is released
        SimpleClient rejected = new SimpleClient("127.0.0.1", standIn.servers[0].getLocalPort(), "other", "1.0");
        // One retry means two join attempts, which the count of G other entries checks.
        rejected.setJoinReties(1);
        ClientException e = assertThrows(ClientException.class, rejected::run);
        assertTrue(e.getMessage(), e.getMessage().startsWith("Failed to join server"));
        assertEquals(2, java.util.Collections.frequency(standIn.seen, "G other"));
        assertFalse(rejected.isConnected());
    }

    @Test
    public void callWithoutHeaders() throws Exception {
        assertEquals("hello", client.call("/echo", null, "hello"));
        // Without headers the request goes as a K frame, logged with an empty header map.
        assertEquals("K /echo {} hello", standIn.seen.get(standIn.seen.size() - 1));
    }

    @Test
    public void callWithHeadersSendsThemAfterTheMessage() throws Exception {
        Hashtable<String, String> headers = new Hashtable<String, String>();
        headers.put("trace", "42");
        headers.put("user", "ann");
        assertEquals("hello", client.call("/echo", headers, "hello"));
        assertEquals("Q /echo {trace=42, user=ann} hello", standIn.seen.get(standIn.seen.size() - 1));
    }

    @Test
    public void errorStatusCarriesTheServersTextAndTheNextCallWorks() throws Exception {
        // An empty uri makes the server reply with status 1 and a text that ends the exception's
        // message.
        ClientException e = assertThrows(ClientException.class, () -> client.call("", null, "hello"));
        assertTrue(e.getMessage(), e.getMessage().endsWith("error info: empty service uri"));
        // The same client still works after an error reply.
        assertEquals("again", client.call("/echo", null, "again"));
    }

    @Test
    public void bind() throws Exception {
        assertTrue(client.bind());
        // bind sends an O frame with the service type.
        assertEquals("O demo", standIn.seen.get(standIn.seen.size() - 1));
    }

    @Test
    public void closeLeavesTheClientNotConnectedAndRunJoinsAgain() throws Exception {
        client.close();
        assertFalse(client.isConnected());
        // run after close connects and joins again.
        client.run();
        assertEquals("again", client.call("/echo", null, "again"));
    }
}
