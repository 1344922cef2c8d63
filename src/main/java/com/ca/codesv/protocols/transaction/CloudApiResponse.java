package com.ca.codesv.protocols.transaction;

/**
 * A reply of the cloud repository's REST API: {"result": ...}.
 * @param <T> the type of the result
 */
public class CloudApiResponse<T> {
    /**
     * Read from the reply's "result" field; null when the reply has none.
     */
    private T result;

    public T getResult() { return result; }
}
