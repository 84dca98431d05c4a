/*
 * Stand-in for the beacon cloud API that KontaktApiClient asks for a beacon's actions; the real
 * cloud cannot be had here. A small HTTP server on loopback: GET
 * /beacon/actions?proximity=UUID&major=M&minor=N answers 200 with the JSON array of the action
 * objects it was given for that beacon, and 404 for a beacon it was given nothing for.
 */
package com.kontakt.sdk.android.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BeaconCloudServer {

    private final HttpServer server;
    private final Map<String, String> actionsByBeacon = new ConcurrentHashMap<String, String>();

    private BeaconCloudServer(HttpServer server) {
        this.server = server;
    }

    public static BeaconCloudServer start() throws IOException {
        HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        final BeaconCloudServer cloud = new BeaconCloudServer(httpServer);
        httpServer.createContext("/beacon/actions", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                cloud.answer(exchange);
            }
        });
        httpServer.start();
        return cloud;
    }

    /**
     * Base address to set as KontaktApiClient.apiUrl.
     */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Sets the actions the server answers with for the beacon (none is an empty array).
     */
    public void putActions(UUID proximityUUID, int major, int minor, JSONObject... actions) {
        JSONArray array = new JSONArray();
        for (JSONObject action : actions) {
            array.put(action);
        }
        actionsByBeacon.put(proximityUUID + "/" + major + "/" + minor, array.toString());
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        if (exchange.getRequestURI().getQuery() != null) {
            for (String pair : exchange.getRequestURI().getQuery().split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
            }
        }
        String actions = actionsByBeacon.get(query.get("proximity") + "/" + query.get("major") + "/" + query.get("minor"));

        if (actions == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] body = actions.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
        }
        exchange.close();
    }
}
