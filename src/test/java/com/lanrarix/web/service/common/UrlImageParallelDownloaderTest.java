/*
 * Runs a local HTTP server and passes data providers holding "[imageUrl:...]" values through
 * UrlImageParallelDownloader.processImageUrls. The tests check that fetched images are attached to
 * the provider, that session permissions are applied, and how missing, slow and unresponsive
 * servers fail with and without dev mode. The server and the downloader are set up once. The
 * downloader is shut down and initialised again at the end, after a property that changes dev-mode
 * behaviour has been set.
 */
package com.lanrarix.web.service.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanrarix.platform.account.ApiSession;
import com.lanrarix.template.population.DataProviderBuilder;
import com.lanrarix.template.population.MemoryDataProvider;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class UrlImageParallelDownloaderTest {

    private static HttpServer server;
    private static String base;

    @BeforeClass
    public static void serveImages() throws IOException {
        // Port 0 takes any free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Paths containing "slow" wait 3 s and paths containing "missing" get a 404 with no body.
        // Every other path is answered with its own text, so each stored image shows which URL it
        // came from.
        server.createContext("/img/", ex -> {
            if (ex.getRequestURI().getPath().contains("slow")) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                }
            }
            if (ex.getRequestURI().getPath().contains("missing")) {
                ex.sendResponseHeaders(404, -1);
            } else {
                byte[] body = ex.getRequestURI().getPath().getBytes();
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        // A cached thread pool lets a sleeping slow request run alongside the others.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/img/";
        // The downloader must be initialised before any processImageUrls call.
        UrlImageParallelDownloader.init(2, 4, 60, 1000);
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    /**
     * Only two arguments vary here: urlsAllowed and the whitelist, which the permission checks
     * read. All the other arguments are fixed.
     */
    private static ApiSession session(boolean urlsAllowed, String whitelist) {
        return new ApiSession("a", "b", 1L, "a@x.example", -1L, null, "k", true, null, null, false, null, true, false,
                null, null, null, false, null, false, urlsAllowed, null, null, whitelist, null, null, null);
    }

    private static MemoryDataProvider data(String json) {
        DataProviderBuilder b = new DataProviderBuilder();
        b.addJSONString(json);
        return (MemoryDataProvider) b.getDataProvider();
    }

    /**
     * Expects an IOException whose message contains the given text, and reports the actual message
     * if the text is missing.
     */
    private static void refused(ApiSession user, MemoryDataProvider dp, boolean devMode, String message) {
        try {
            UrlImageParallelDownloader.processImageUrls(user, dp, devMode);
            fail("expected: " + message);
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void fetchesWhitelistedImagesIntoTheProvider() throws Exception {
        MemoryDataProvider dp = data("{\"name\":\"x\",\"data\":{\"a\":\"[imageUrl:" + base + "a.png]\",\"b\":\"[imageUrl:" + base + "b.png]\"}}");
        UrlImageParallelDownloader.processImageUrls(session(true, base), dp, false);
        MemoryDataProvider data = (MemoryDataProvider) dp.getDataProviders("data").get(0);
        // Each imageUrl value becomes an image file under its key, holding the request path.
        // cleanup removes these files, after which getImage returns null.
        assertEquals("/img/a.png", Files.readString(data.getImage("a").toPath()));
        assertEquals("/img/b.png", Files.readString(data.getImage("b").toPath()));
        data.cleanup();
        assertEquals(null, data.getImage("a"));
    }

    @Test
    public void refusesWhatTheSessionDoesNotPermit() {
        String outside = "{\"a\":\"[imageUrl:http://127.0.0.2/x.png]\"}";
        // A host outside the whitelist is refused with the URL in the message. A session without
        // URL permission is refused even in dev mode.
        refused(session(true, base), data(outside), false, "Not permitted to load resource:http://127.0.0.2/x.png");
        refused(session(false, null), data(outside), true, "You are not authorised to use external image URLs");
    }

    @Test
    public void missingAndSlowImages() throws Exception {
        String missing = "{\"a\":\"[imageUrl:" + base + "missing.png]\"}";
        // Outside dev mode a 404 fails with an error naming the URL. In dev mode it is tolerated
        // by default. A 3 s response in dev mode fails with "Timed out".
        refused(session(true, null), data(missing), false, "Unable to read image from [" + base + "missing.png]");
        UrlImageParallelDownloader.processImageUrls(session(true, null), data(missing), true);
        refused(session(true, null), data("{\"a\":\"[imageUrl:" + base + "slow.png]\"}"), true, "Timed out");

        // a server that never answers is left at the time limit, not held by a pool thread
        try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CompletableFuture<Long> left = CompletableFuture.supplyAsync(() -> {
                try (Socket s = stalled.accept()) {
                    return s.getInputStream().transferTo(OutputStream.nullOutputStream());
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            refused(session(true, null), data("{\"a\":\"[imageUrl:http://127.0.0.1:" + stalled.getLocalPort() + "/x.png]\"}"), true, "Timed out");
            left.get(5, TimeUnit.SECONDS);
        }

        // The property is set before the downloader is shut down and initialised again. After
        // that, a missing image fails even in dev mode.
        System.setProperty("urlImage.parallelFetch.devMode.missingImageFatal", "true");
        UrlImageParallelDownloader.shutdown();
        UrlImageParallelDownloader.init(2, 4, 60, 1000);
        refused(session(true, null), data(missing), true, "Unable to read image");
    }
}
