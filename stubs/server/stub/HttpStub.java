package stub;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the plain-HTTP hosts the code names (the push register endpoint, the app's API, the pictures
 * and files the data names): one server on 127.0.0.1, port 80 unless told otherwise. stubs/hosts points the
 * names at it. Each part adds its paths with route().
 */
public final class HttpStub {

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public HttpStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(executor);
    }

    public HttpStub route(String path, HttpHandler handler) {
        server.createContext(path, handler);
        return this;
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }
}
