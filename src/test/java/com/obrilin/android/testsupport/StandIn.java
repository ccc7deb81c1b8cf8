package com.obrilin.android.testsupport;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import standin.UpdateServer;

/**
 * A test's update server stand-in over the standard sample catalogue: the app's state is cleared,
 * the server started with the app's settings pointed at it, and stopped after the test.
 */
public class StandIn extends ExternalResource {

    public final TemporaryFolder tmp = new TemporaryFolder();
    private final String appId;
    public SampleContent catalogue;
    public UpdateServer server;

    public StandIn(String appId) {
        this.appId = appId;
    }

    @Override
    protected void before() throws Throwable {
        AppState.reset();
        tmp.create();
        catalogue = SampleContent.standard(tmp.newFolder("catalogue"));
        server = Host.startServer(catalogue.getDir(), appId);
    }

    @Override
    protected void after() {
        server.stop();
        tmp.delete();
    }
}
