// Test helper: starts the backend stand-in (MallStub) on port 443 of the hosts file's address once per JVM and hands it out.
package cn.lorlavik.tekismmall;

import cn.lorlavik.tekismmall.stub.MallStub;

/**
 * Holds one MallStub per JVM so every test talks to the same server and data.
 */
public final class StubServer {

    /**
     * Assigned only inside get, and null until the first call.
     */
    private static MallStub stub;

    private StubServer() {
    }

    /**
     * Synchronized, so tests calling at the same moment start a single server.
     */
    public static synchronized MallStub get() throws Exception {
        if (stub == null) {
            stub = new MallStub(443);
            stub.start();
        }
        return stub;
    }

    /** Runs the stand-in until the process is stopped. */
    public static void main(String[] args) throws Exception {
        get();
    }
}
