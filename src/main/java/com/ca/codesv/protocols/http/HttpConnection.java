package com.ca.codesv.protocols.http;

import com.ca.codesv.protocols.http.dsl.CodeSvDsl;

import java.util.AbstractMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the engine that answers the code under test with virtualized transactions; that
 * engine is not part of this library and is not rebuilt here. It keeps each transaction it is
 * handed, by method and URL, with the https configuration it came with, and answers a lookup by
 * method and URL with that transaction's response, or with null.
 */
public class HttpConnection {
    /**
     * Keyed by method, a space and the URL. Virtualizing the same method and URL again replaces
     * the earlier transaction and its https configuration.
     */
    private static final Map<String, Map.Entry<CodeSvDsl, HttpsConfigurationBuilder>> transactions = new ConcurrentHashMap<>();

    /**
     * @param dsl - the transaction
     * @param httpsConfig - its https configuration, or null
     */
    public static void virtualize(CodeSvDsl dsl, HttpsConfigurationBuilder httpsConfig) {
        transactions.put(dsl.getMethod() + " " + dsl.getUrl(), new AbstractMap.SimpleImmutableEntry<>(dsl, httpsConfig));
    }

    public static CodeSvDsl.Response getResponse(String method, String url) {
        Map.Entry<CodeSvDsl, HttpsConfigurationBuilder> entry = transactions.get(method + " " + url);
        // Null when nothing was virtualized for this method and URL.
        return entry == null ? null : entry.getKey().getResponse();
    }

    public static HttpsConfigurationBuilder getHttpsConfig(String method, String url) {
        Map.Entry<CodeSvDsl, HttpsConfigurationBuilder> entry = transactions.get(method + " " + url);
        // Also null when the transaction was virtualized without https, so a null here does not
        // show whether a transaction exists.
        return entry == null ? null : entry.getValue();
    }

    /**
     * The https configuration that transactions are invoked with.
     */
    public static class HttpsConfigurationBuilder {
    }
}
