/*
 * Serves part of a JSON REST API under /api/v1/ on the loopback address from an in-memory copy of
 * a data file. Any request whose Basic Authorization header does not match the file's key and
 * secret gets status 401. Uploaded transactions are kept only in memory and are never written back
 * to the file.
 */
package com.ca.codesv.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the cloud transaction repository, a server this project can't have. It serves, on
 * loopback, the part of the repository's REST API that CloudHttpUtils calls, from the workspaces,
 * services and transactions and the one key and secret of a JSON data file, kept in memory.
 * Run: CloudRepositoryServer DATA_FILE [PORT]
 */
public class CloudRepositoryServer {
    private static final ObjectMapper mapper = new ObjectMapper();
    private final JsonNode data;
    private final String credentials;
    private final HttpServer server;
    private long nextId;

    /**
     * Loads the data file and starts serving.
     * @param dataFile - the JSON data file
     * @param port - the loopback port, 0 for a free one
     * @throws IOException when the file can't be read or the port can't be had
     */
    public CloudRepositoryServer(String dataFile, int port) throws IOException {
        data = mapper.readTree(new File(dataFile));
        credentials = "Basic " + Base64.getEncoder().encodeToString(
                (data.get("apiKey").asText() + ":" + data.get("apiSecret").asText()).getBytes(StandardCharsets.UTF_8));
        for (JsonNode workspace : data.get("workspaces")) {
            for (JsonNode service : workspace.get("services")) {
                for (JsonNode txn : service.get("transactions")) {
                    nextId = Math.max(nextId, txn.get("id").asLong() + 1);
                }
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v1/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        CloudRepositoryServer server = new CloudRepositoryServer(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 8089);
        System.out.println("Cloud repository stand-in serving at " + server.getUri());
    }

    /**
     * @return the address it serves at, ending in "/"
     */
    public String getUri() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonNode result = null;
        try {
            String[] path = exchange.getRequestURI().getPath().split("/");
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            JsonNode workspace = path.length == 6 && path[3].equals("workspaces") ? find(data.get("workspaces"), path[4]) : null;

            if (!credentials.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
            } else if (path.length == 4 && path[3].equals("user") && method.equals("GET")) {
                result = mapper.createObjectNode().set("user",
                        mapper.createObjectNode().set("cloudWorkspaces", idsAndNames(data.get("workspaces"))));
            } else if (workspace == null) {
                status = 404;
            } else if (path[5].equals("services") && method.equals("GET")) {
                result = idsAndNames(workspace.get("services"));
            } else if (path[5].equals("transactions") && method.equals("GET")) {
                result = transactions(workspace, query);
            } else if (path[5].equals("transactions") && method.equals("POST")) {
                result = upload(workspace, query, mapper.readTree(exchange.getRequestBody()));
            }
            if (status == 200 && result == null) {
                status = 404;
            }
        } catch (RuntimeException e) {
            status = 400;
        }

        ObjectNode reply = mapper.createObjectNode();
        if (status == 200) {
            reply.set("result", result);
        } else {
            reply.put("error", "Request failed with status " + status);
        }
        byte[] body = mapper.writeValueAsBytes(reply);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The transactions of the requested type, of serviceId when given, carrying all the given tags
     * and whose name contains the query text, ignoring case, when given.
     */
    private JsonNode transactions(JsonNode workspace, Map<String, String> query) {
        List<String> tags = query.containsKey("tags") ? Arrays.asList(query.get("tags").split(",")) : Collections.<String>emptyList();
        String text = query.containsKey("query") ? query.get("query").toLowerCase(Locale.ROOT) : "";
        ArrayNode result = mapper.createArrayNode();

        for (JsonNode service : workspace.get("services")) {
            if (query.containsKey("serviceId") && !service.get("id").asText().equals(query.get("serviceId"))) {
                continue;
            }
            for (JsonNode txn : service.get("transactions")) {
                List<String> txnTags = new ArrayList<>();
                txn.path("tags").forEach(tag -> txnTags.add(tag.asText()));
                if (txn.path("type").asText().equals(query.get("type")) && txnTags.containsAll(tags)
                        && txn.get("name").asText().toLowerCase(Locale.ROOT).contains(text)) {
                    result.add(((ObjectNode) txn.deepCopy()).put("serviceName", service.get("name").asText()));
                }
            }
        }
        return result;
    }

    /**
     * Stores each uploaded transaction under the service of serviceId, with a new id, the times,
     * the key as its creator, the tags and a link; null when the service is unknown.
     */
    private JsonNode upload(JsonNode workspace, Map<String, String> query, JsonNode body) {
        JsonNode service = find(workspace.get("services"), query.get("serviceId"));
        if (service == null) {
            return null;
        }
        long now = System.currentTimeMillis() / 1000;
        ArrayNode result = mapper.createArrayNode();

        for (JsonNode uploaded : body.get("transactions")) {
            long id = nextId++;
            ObjectNode txn = ((ObjectNode) uploaded).put("id", id).put("created", now).put("updated", now)
                    .put("createdBy", data.get("apiKey").asText()).put("type", "CODESV_DSL")
                    .put("link", getUri() + "api/v1/workspaces/" + workspace.get("id").asText() + "/transactions/" + id);
            ArrayNode tags = txn.putArray("tags");
            if (query.containsKey("tags")) {
                Arrays.stream(query.get("tags").split(",")).forEach(tags::add);
            }
            ((ArrayNode) service.get("transactions")).add(txn);
            result.add(((ObjectNode) txn.deepCopy()).put("serviceName", service.get("name").asText()));
        }
        return result;
    }

    private static JsonNode find(JsonNode items, String id) {
        for (JsonNode item : items) {
            if (item.get("id").asText().equals(id)) {
                return item;
            }
        }
        return null;
    }

    private static ArrayNode idsAndNames(JsonNode items) {
        ArrayNode result = mapper.createArrayNode();
        items.forEach(item -> result.addObject().put("id", item.get("id").asLong()).put("name", item.get("name").asText()));
        return result;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String parameter : rawQuery.split("&")) {
                String[] pair = parameter.split("=", 2);
                try {
                    query.put(pair[0], pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return query;
    }
}
