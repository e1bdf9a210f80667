package com.caldano.pagersnappyrecyclerview;

import com.caldano.pagersnappyrecyclerview.ui.settings.feedback.PostDataTask;
import com.caldano.pagersnappyrecyclerview.ui.settings.wallpaper.network.RestAdapter;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Paths;

import stubserver.StubServer;

/**
 * The stub server of stubs/server on one port of this machine for the whole test run, with the
 * app's feed and form settings pointed at it.
 */
public final class TestServer {
    private static StubServer server;
    private static int port;

    private TestServer() {
    }

    public static synchronized StubServer get() throws IOException {
        if (server == null) {
            if (port == 0) {
                try (ServerSocket socket = new ServerSocket(0)) {
                    port = socket.getLocalPort();
                }
            }
            server = new StubServer(port, Paths.get("stubs/server/wallpapers.txt"));
            System.setProperty(RestAdapter.BASE_URL_PROPERTY, server.baseUrl());
            System.setProperty(PostDataTask.URL_PROPERTY, server.baseUrl() + StubServer.FORM_PATH.substring(1));
        }
        return server;
    }

    /** Stops the server; the next get() starts it again on the same port. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }
}
