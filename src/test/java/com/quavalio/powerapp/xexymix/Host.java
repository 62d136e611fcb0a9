/*
 * Plays the platform's role for the app under Robolectric. startApp makes each run begin as a
 * fresh process. settle and await give background threads real time while draining the main
 * looper. imageServer runs a local HTTP server that the splash tests point BASE_URL at.
 */
package com.quavalio.powerapp.xexymix;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** The platform's part for the app under Robolectric, and a server on 127.0.0.1 for its addresses. */
final class Host {

    /** A new process of the app: its static state as at start, FirebaseInitProvider installed. */
    static void startApp() {
        // Static fields keep their values from earlier tests in the same run, so these two are put
        // back to their start values.
        common.AppConfig.INITVALUE = false;
        common.AppConfig.USER_AGENT = null;
        // Clears the FirebaseApp instances left by an earlier test, so the provider sets up a
        // fresh default app.
        FirebaseApp.clearInstancesForTest();
        // Installing the provider runs its onCreate, which initialises Firebase as the platform
        // would at process start.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.quavalio.powerapp.xexymix.firebaseinitprovider");
    }

    /** Lets background work (the token request, downloads, threads) finish and runs what it posted. */
    static void settle() throws InterruptedException {
        // Ten rounds of draining the looper and sleeping 50 ms give other threads at least half a
        // second of real time. Whatever they post runs in the next round.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // Then advances the looper clock by one second, running posts delayed by up to that long.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Runs the main looper until the condition holds, for up to ten seconds; whether it holds. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 20 ms make the ten seconds. The result is checked once more after the
        // loop, so a condition that turns true in the last round still counts.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return condition.getAsBoolean();
    }

    /** Answers paths ending in .png with a 40x30 image and others with 404; records each path. */
    static HttpServer imageServer(List<String> paths) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The image is encoded once and served for every .png path. Its 40-pixel width is what the
        // splash tests look for.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system pick a free port, which address reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Every request path is recorded, including those answered with 404, so tests can
            // assert exactly what was fetched.
            paths.add(path);
            if (path.endsWith(".png")) {
                exchange.sendResponseHeaders(200, png.size());
                exchange.getResponseBody().write(png.toByteArray());
            } else {
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    static String address(HttpServer server) {
        // Ends with a slash, so a relative path such as intro/random.png can be appended directly.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }
}
