/*
 * Sends request envelopes through BaseAsyncTask.doInBackground on the test thread and checks what
 * comes back. A res of 200 gives the msg, any other res gives the res itself, and a reply that is
 * not JSON or a server that does not answer gives null.
 */
package com.mobile.pokesite.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.mobile.pokesite.AppTestBase;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class BaseAsyncTaskTest extends AppTestBase {

    private static String send(String json) {
        return new BaseAsyncTask(RuntimeEnvironment.getApplication()).doInBackground(json);
    }

    @Test
    public void theReplyEnvelopeGivesMsgResOrNull() throws Exception {
        assertEquals("1", send("{\"action\":\"add_user\",\"data\":{\"nickname\":\"ash\",\"gcm_regid\":\"\"}}"));
        assertEquals("404", send("{\"action\":\"fly\",\"data\":{}}"));

        // Port 0 lets the system pick a free port.
        HttpServer page = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        page.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("<html>".getBytes());
            exchange.close();
        });
        page.start();
        GlobalAPI.global_URL = "http://127.0.0.1:" + page.getAddress().getPort() + "/";
        assertNull(send("{\"action\":\"get_world\",\"data\":{}}"));
        page.stop(0);
        // Once the server is stopped nothing listens, and the result is null too.
        assertNull(send("{\"action\":\"get_world\",\"data\":{}}"));
    }
}
