/*
 * Runs CoreApp.run on its own thread and records its exit code in a future, so the test thread can
 * call CoreApp.shutdown and see both a restart and the final exit. A restart must bring the server
 * back on the same port without ending run, and must read design mode again from the property
 * cleared just before. A normal shutdown must end run with SHUTDOWN_NORMAL_NOW, whose status is 0,
 * and close the port.
 */
package com.callazo.green.core.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.ConnectException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Shutting the server down from inside, as the web UI's shutdown and restart commands do. */
class ShutdownTest {
    /** Waits until the server answers the index page on the port (its connector may be up before the webapp). */
    private static void awaitServer(int port) throws Exception {
        // The loop polls every 100 ms for up to 60 s.
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            try {
                // It returns on a 200 or once the deadline has passed, so a server that keeps
                // answering another status ends the wait without failing. The assertions after
                // each wait check the status.
                if (new Http(port).get("/~index").statusCode() == 200 || System.currentTimeMillis() > end)
                    return;
                Thread.sleep(100);
            } catch (ConnectException e) {
                // A refused connection means nothing listens yet. It is retried until the deadline
                // and then rethrown.
                if (System.currentTimeMillis() > end)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    @Test
    void aRestartStartsTheServerAgainAndANormalShutdownEndsIt() throws Exception {
        int port = Http.freePort();
        System.setProperty("callazo.green.address", "127.0.0.1");
        System.setProperty("callazo.green.port", String.valueOf(port));
        System.setProperty("callazo.green.designmode", "true");
        CompletableFuture<CoreApp.ExitCode> run = new CompletableFuture<>();
        Thread main = new Thread(() -> {
            try {
                // Catching Throwable makes a failure inside run surface at run.get instead of
                // being lost on the thread.
                run.complete(CoreApp.run());
            } catch (Throwable e) {
                run.completeExceptionally(e);
            }
        });
        try {
            main.start();
            awaitServer(port);
            assertEquals(true, CoreApp.isInDesignMode());
            System.clearProperty("callazo.green.designmode");

            CoreApp.shutdown(CoreApp.ExitCode.SHUTDOWN_AND_RESTART);
            awaitServer(port);
            assertEquals(200, new Http(port).get("/~index").statusCode());
            // A restart must not return from run.
            assertFalse(run.isDone());
            assertEquals(false, CoreApp.isInDesignMode());

            CoreApp.shutdown(CoreApp.ExitCode.SHUTDOWN_NORMAL_NOW);
            // This waits up to 60 s for run to end with the code given to shutdown.
            assertEquals(CoreApp.ExitCode.SHUTDOWN_NORMAL_NOW, run.get(60, TimeUnit.SECONDS));
            assertEquals(0, CoreApp.ExitCode.SHUTDOWN_NORMAL_NOW.getStatus());
            assertThrows(ConnectException.class, () -> new Http(port).get("/~index"));
        } finally {
            System.clearProperty("callazo.green.designmode");
            // CoreApp.stop also runs when an assertion fails while the server is still up.
            CoreApp.stop();
        }
    }
}
