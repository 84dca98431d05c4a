/*
 * Stand-in for the rewards API at MainActivity.apiRoot, which cannot be had here: a small HTTP
 * server on loopback that takes the app's form posts (update-apn.php, internal_url.php,
 * bmessage.php, bexit.php), keeps and prints each one, and answers with what it received.
 */
package com.jalmevia.colost.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class RewardsApiServer {

    /** One form post as it was received. */
    public static final class Post {
        public final String path;
        public final String query;
        public final Map<String, String> form;

        Post(String path, String query, Map<String, String> form) {
            this.path = path;
            this.query = query;
            this.form = form;
        }

        @Override
        public String toString() {
            return path + "?" + query + " " + form;
        }
    }

    private final HttpServer server;
    private final BlockingQueue<Post> posts = new LinkedBlockingQueue<Post>();

    public RewardsApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The root to give MainActivity.apiRoot. */
    public String getUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    /** The next post received, waiting up to ten seconds; null if none came. */
    public Post take() throws InterruptedException {
        return posts.poll(10, TimeUnit.SECONDS);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<String, String>();
        for (String pair : read(exchange.getRequestBody()).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        Post post = new Post(exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery(), form);
        System.out.println("Rewards API received " + exchange.getRequestMethod() + " " + post);
        posts.add(post);

        byte[] answer = ("received " + post).getBytes("UTF-8");
        exchange.sendResponseHeaders("POST".equals(exchange.getRequestMethod()) ? 200 : 405, answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }
}
