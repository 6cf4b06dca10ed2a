package com.evdarix.backend;

import org.junit.rules.ExternalResource;

/**
 * Stand-in for the publisher's backend (test only): starts {@link KioskBackend} with fresh state before a test class
 * (as a {@code @ClassRule}) or a test (as a {@code @Rule}) and stops it after. Port 443 takes one server at a time.
 */
public final class BackendRule extends ExternalResource {

    private KioskBackend backend;

    @Override
    protected void before() throws Throwable {
        backend = KioskBackend.start();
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
