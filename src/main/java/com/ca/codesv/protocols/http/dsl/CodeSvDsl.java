package com.ca.codesv.protocols.http.dsl;

/**
 * The DSL of a transaction, a JSON object: the request's method and URL and the response.
 */
public class CodeSvDsl {
    /**
     * Filled by Gson from JSON fields of the same names; there are no setters.
     */
    private String method;
    private String url;
    private Response response;

    public String getMethod() { return method; }

    public String getUrl() { return url; }

    public Response getResponse() { return response; }

    /**
     * The response of a transaction; its body is text in the JSON.
     */
    public static class Response {
        private int status;
        /**
         * Holds the UTF-8 bytes of the JSON text when read through CodeSvTypeFactory; null when
         * the JSON has no body.
         */
        private byte[] body;

        public int getStatus() { return status; }

        public byte[] getBody() { return body; }
    }
}
