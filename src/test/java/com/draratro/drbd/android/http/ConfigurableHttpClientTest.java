/*
 * Checks against a local HTTP server that the client asks for gzip and hands back the unpacked
 * body. startServer binds a server to the loopback address before each test, and stopServer halts
 * it after. The test reads the server's port to build the URL. It then checks the unknown length,
 * the body text and that the content cannot be read twice. Finally it shuts the client's
 * connection manager down.
 */
package com.draratro.drbd.android.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.sun.net.httpserver.HttpServer;

import android.app.Application;

/** Runs under Robolectric, where android-all's org.apache.http classes come before the library's. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfigurableHttpClientTest {
    private HttpServer server;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 takes the default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Answers gzip compressed only when the request asks for it, as the store does.
        server.createContext("/feed", exchange -> {
            byte[] body = "<feed/>".getBytes(StandardCharsets.UTF_8);
            String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
            // Without the gzip header the plain "<feed/>" goes out. The body check passes either
            // way, so the length check below is what shows compression took place.
            if (accept != null && accept.contains("gzip")) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                GZIPOutputStream gzip = new GZIPOutputStream(bytes);
                gzip.write(body);
                gzip.close();
                body = bytes.toByteArray();
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            // The length sent is that of the compressed bytes when gzip applies, and being above 0
            // it is a fixed length rather than chunked.
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** The client asks for gzip and hands back the decompressed body, which reads only once. */
    @Test
    public void decompressesGzipReplies() throws IOException {
        ConfigurableHttpClient client = new ConfigurableHttpClient();
        client.setTimeout(5000);
        // The URL uses the numeric loopback address and the port the server actually bound.
        HttpEntity entity = client.execute(new HttpGet("http://" + InetAddress.getLoopbackAddress().getHostAddress()
                + ":" + server.getAddress().getPort() + "/feed")).getEntity();

        // -1 means the length is unknown, as expected of the unpacked stream, whose size differs
        // from the compressed bytes the server sent.
        assertEquals(-1, entity.getContentLength());
        assertEquals("<feed/>", EntityUtils.toString(entity));
        // EntityUtils.toString consumed the content, so asking again must throw rather than give a
        // fresh stream.
        try {
            InputStream again = entity.getContent();
            again.close();
            fail();
        } catch (IOException expected) {
        }
        // Releases the client's connections; the server is stopped separately in stopServer.
        client.getConnectionManager().shutdown();
    }
}
