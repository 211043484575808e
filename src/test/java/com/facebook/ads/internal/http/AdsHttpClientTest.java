/*
 * Runs the ads HTTP code against a real HttpServer on the loopback address with two contexts.
 * /echo answers "got " plus the request body, gzip-compressed with a Content-Encoding header when
 * the URL has a query. /slow holds its reply until the test releases a latch. The handler field
 * turns every callback into one string in a blocking queue, so each test polls that queue with a
 * timeout. setUp builds and starts a fresh server on a free port for each test, tearDown stops it,
 * and url() reads that port back so requests reach the current server.
 */
package com.facebook.ads.internal.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.facebook.ads.internal.e;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

/** The ads HTTP client posts on its pool, gunzips replies and cancels a context's requests. */
@RunWith(RobolectricTestRunner.class)
public class AdsHttpClientTest {

    private HttpServer server;
    /**
     * The queue is thread-safe because callbacks may arrive on threads other than the test's; poll
     * with a timeout returns null when nothing came, which the cancel test relies on.
     */
    private final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
    /**
     * Both overrides write to the queue, so success and failure can each be checked as one string;
     * for example a 200 with body "got n=2" becomes "200 got n=2", and an error becomes "failed "
     * plus its toString.
     */
    private final c handler = new c() {
        @Override
        public void a(int statusCode, String body) {
            replies.add(statusCode + " " + body);
        }

        @Override
        public void a(Throwable error) {
            replies.add("failed " + error);
        }
    };
    /**
     * slowArrived tells the test the request has reached the server; slowRelease then lets /slow
     * answer, so a missing reply cannot be blamed on the server never responding.
     */
    private final CountDownLatch slowArrived = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/echo", exchange -> {
            byte[] body = ("got " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getBytes(StandardCharsets.UTF_8);
            // Any query, even a bare "?gzip" with no value, turns on compression; the plain path
            // gets the body as is.
            if (exchange.getRequestURI().getQuery() != null) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                // Closing the gzip stream writes its trailer, so the buffer is read only after the
                // try block ends.
                try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                    gzip.write(body);
                }
                body = zipped.toByteArray();
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            send(exchange, body);
        });
        server.createContext("/slow", exchange -> {
            slowArrived.countDown();
            try {
                // The wait is capped at ten seconds so an unreleased request cannot hold the
                // server thread forever; an interrupt is ignored and "late" is still sent.
                slowRelease.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            send(exchange, "late".getBytes(StandardCharsets.UTF_8));
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        // Giving the exact length sends a fixed Content-Length, and closing the body stream ends
        // the exchange.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void postsTheFormAndGunzipsTheReply() throws Exception {
        a client = new a(RuntimeEnvironment.getApplication(), new e());
        client.a(url("/echo"), new d(Map.of("placement", "banner 1")), handler);
        // The echoed body shows the map went out form-encoded, with the space in "banner 1"
        // written as '+'.
        assertEquals("200 got placement=banner+1", replies.poll(10, TimeUnit.SECONDS));
        // The server gzips this reply, yet the expected text is plain, so the test passes only if
        // the handler receives it decompressed.
        client.a(url("/echo?gzip"), new d(Map.of("n", "2")), handler);
        assertEquals("200 got n=2", replies.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void cancelledRequestGetsNoReply() throws Exception {
        a client = new a(RuntimeEnvironment.getApplication(), new e());
        client.a(url("/slow"), new d(Map.of()), handler);
        // Waiting here makes sure client.a(true) is called while the request is held inside /slow.
        slowArrived.await(10, TimeUnit.SECONDS);
        client.a(true);
        slowRelease.countDown();
        // Null means the handler got neither a success nor a failure callback within one second
        // after the server answered.
        assertNull(replies.poll(1, TimeUnit.SECONDS));
    }
}
