package com.beldedex.flip;

import com.beldedex.flip.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;

/** Each test: a new process of the app against a stub API server started afresh from its seed. */
public abstract class AppTest {
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = Host.startServer();
        Host.newProcess();
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
