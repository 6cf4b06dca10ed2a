package com.evdarix.backend;

import org.junit.rules.ExternalResource;

/**
 * Stand-in for the publisher's backend (test only): starts {@link KioskBackend} with fresh state before a test class
 * (as a {@code @ClassRule}) or a test (as a {@code @Rule}) and stops it after. Port 443 takes one server at a time:
 * while another test run on this machine holds it, this waits for it (up to five minutes).
 */
public final class BackendRule extends ExternalResource {

    private KioskBackend backend;

    @Override
    protected void before() throws Throwable {
        long deadline = System.currentTimeMillis() + 300_000;
        while (true) {
            try {
                backend = KioskBackend.start();
                return;
            } catch (java.net.BindException busy) {
                // Only a BindException is retried, and after the deadline the last one is
                // rethrown; any other start failure ends the wait at once.
                if (System.currentTimeMillis() > deadline) throw busy;
                Thread.sleep(1000);
            }
        }
    }

    @Override
    protected void after() {
        if (backend != null) backend.close();
        backend = null;
    }

    public KioskBackend backend() {
        return backend;
    }

    public BackendState state() {
        return backend.state();
    }
}
