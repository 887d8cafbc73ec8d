package com.htc.vpc.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The server stand-in (stubs/server) for the tests: one process per test JVM, started on first use
 * with its certificate for the hosts the app names; the app is pointed at it by its settings.
 */
public final class StoreStub {

    private static final String BASE = "vpc.stub.base";

    private StoreStub() {
    }

    /** The stand-in's base address, starting it on first use. */
    public static synchronized String base() {
        String base = System.getProperty(BASE);
        if (base != null) {
            return base;
        }
        try {
            final Process process = new ProcessBuilder("java", "-cp", System.getProperty("vpc.stub.classpath"),
                    "storestub.StoreServer", "0", System.getProperty("vpc.stub.keystore"), "changeit")
                    .redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                process.destroy();
                try {
                    process.waitFor();
                } catch (InterruptedException ignored) {
                    // the JVM is ending
                }
            }));
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = out.readLine()) != null && !line.startsWith("Store stand-in at ")) {
                System.out.println("[stub] " + line);
            }
            if (line == null) {
                throw new IllegalStateException("The server stand-in did not start");
            }
            base = line.substring("Store stand-in at ".length());
            Thread drain = new Thread(() -> {
                try {
                    for (String l; (l = out.readLine()) != null; ) {
                        System.out.println("[stub] " + l);
                    }
                } catch (IOException ignored) {
                    // the stand-in ended
                }
            });
            drain.setDaemon(true);
            drain.start();
            System.setProperty(BASE, base);
            return base;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Points the app at the stand-in and signs in as the given user when it asks. */
    public static void use(String accountEmail) {
        ShadowSystemProperties.override("debug.vpc.server", base());
        ShadowSystemProperties.override("debug.vpc.account.name", accountEmail);
    }

    /** Signs the configured user in through the app's account facade, as its sign-in flows do. */
    public static void signIn(android.app.Activity activity) {
        com.htc.vpc.facade.account.AccountFacade account = com.htc.vpc.facade.account.AccountFacade.getInstance(activity);
        account.signIn(activity);
        await(() -> account.hasSignedIn(activity));
    }

    /** A token the stand-in knows the user by, from its sign-in endpoint. */
    public static String token(String accountEmail) {
        String reply = call("POST", "/api/account/v1/signin", "{\"email\": \"" + accountEmail + "\"}");
        return reply.replaceAll(".*\"token\":\"([^\"]+)\".*", "$1");
    }

    /** Has the user take a free product on the stand-in, as its purchase endpoint records it. */
    public static void own(String accountEmail, String product) {
        call("POST", "/api/partialpay/v1/purchase", "{\"productId\": \"" + product + "\"}", token(accountEmail));
    }

    /** A call to the stand-in itself (its /__stub/ answers), or to any of its endpoints. */
    public static String call(String method, String path, String body) {
        return call(method, path, body, null);
    }

    /** The same, as the user that the stand-in knows by this AuthKey token. */
    public static String call(String method, String path, String body, String authKey) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(base() + path).openConnection();
            conn.setRequestMethod(method);
            if (authKey != null) {
                conn.setRequestProperty("AuthKey", authKey);
            }
            if (body != null) {
                conn.setDoOutput(true);
                try (OutputStream o = conn.getOutputStream()) {
                    o.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds (network answers arrive meanwhile). */
    public static void await(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("Timed out waiting");
                }
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
