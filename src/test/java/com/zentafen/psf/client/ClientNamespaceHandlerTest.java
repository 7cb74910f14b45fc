/*
 * Loads the example's own Spring XML, its center address rewritten to a StandInServer, and checks
 * that the custom element yields a working ClientManager whose clients disconnect when the context
 * closes, and that the element without serviceCenter fails to load.
 */
package com.zentafen.psf.client;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.ByteArrayResource;

import stub.StandInServer;

public class ClientNamespaceHandlerTest {

    static StandInServer standIn;
    static String xml;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Center and one server on free ports, shared by both tests.
        standIn = new StandInServer("demo", 0, 0);
        // the example's own XML, pointed at this stand-in's center
        xml = new String(Files.readAllBytes(Paths.get("example/client-manager.xml")), StandardCharsets.UTF_8)
                .replace("127.0.0.1:9100", "127.0.0.1:" + standIn.center.getLocalPort());
    }

    static GenericXmlApplicationContext load(String xml) {
        // The XML is parsed from memory, so the rewritten text needs no file.
        return new GenericXmlApplicationContext(new ByteArrayResource(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void elementDefinesAnInitialisedClientManagerClosedWithTheContext() throws Exception {
        GenericXmlApplicationContext context = load(xml);
        ClientManager manager = context.getBean(ClientManager.class);
        assertEquals("hi", manager.post("/echo", "hi"));
        Client[] clients = ((PoolClient) manager.client).clients;
        // Two clients follow from the pool settings in the example XML.
        assertEquals(2, clients.length);
        // Closing the context calls the destroy method the parser registered.
        context.close();
        for (Client client : clients) {
            assertFalse(client.isConnected());
        }
    }

    @Test
    public void elementWithoutServiceCenterIsRefused() {
        BeanDefinitionStoreException e = assertThrows(BeanDefinitionStoreException.class,
                () -> load(xml.replaceFirst("serviceCenter=\"[^\"]*\"", "")));
        assertTrue(e.getMessage(), e.getMessage().contains("serviceCenter"));
    }
}
