/*
 * Runs KCHTTPRequest against a JDK HttpServer on a free loopback port, which is created before
 * each test and stopped after it. send builds a request with a JSON content type, starts it and
 * blocks on a CompletableFuture that the listener completes with either the Response or the Error.
 * The server echoes a POST's content type and body, and answers every other method with 500.
 */
package com.evdarix.lib.mlkc.utilities.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import androidx.annotation.NonNull;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KCHTTPRequestTest {

    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which send reads back through getAddress to
        // build the URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // echoes the content type and body of a POST; anything else is a server error
        server.createContext("/", exchange -> {
            byte[] reply;
            int status;
            if ("POST".equals(exchange.getRequestMethod())) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = exchange.getRequestBody()) {
                    in.transferTo(body);
                }
                // Joining with a bar lets one string assertion check both the header and the body.
                reply = (exchange.getRequestHeaders().getFirst("Content-Type") + "|" + body.toString("UTF-8"))
                        .getBytes(StandardCharsets.UTF_8);
                status = 200;
            } else {
                reply = new byte[0];
                status = 500;
            }
            // A length of -1 tells HttpServer that no body follows; 0 would instead announce a
            // chunked body of unknown length.
            exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Returns Object because either callback may fire; callers cast to the type they expect, so
     * the wrong outcome fails with ClassCastException.
     */
    private Object send(KCHTTPRequest.Method method, String body) throws Exception {
        CompletableFuture<Object> result = new CompletableFuture<>();
        KCHTTPRequest request = new KCHTTPRequest(RuntimeEnvironment.getApplication(), method,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/4.0/service");
        request.addHeader("Content-Type", "application/json; charset=UTF-8");
        request.setBody(body);
        request.setListener(new KCHTTPRequest.Listener() {
            @Override
            public void onFailure(@NonNull KCHTTPRequest.Error error) {
                result.complete(error);
            }

            @Override
            public void onSuccess(@NonNull KCHTTPRequest.Response response) {
                result.complete(response);
            }
        });
        request.start();
        // If no callback fires within ten seconds, get throws TimeoutException and the test fails
        // instead of hanging.
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void postsBodyAndHeaders() throws Exception {
        Object result = send(KCHTTPRequest.Method.POST, "{\"jsonrpc\":\"2.0\"}");
        assertEquals("application/json; charset=UTF-8|{\"jsonrpc\":\"2.0\"}", ((KCHTTPRequest.Response) result).text);
    }

    @Test
    public void reportsHttpStatusAsFailure() throws Exception {
        // A GET takes the server's non-POST branch, so the error code must be the 500 sent there.
        KCHTTPRequest.Error error = (KCHTTPRequest.Error) send(KCHTTPRequest.Method.GET, null);
        assertEquals(500, error.code);
        assertNotNull(error.message);
    }
}
