package com.ca.codesv.protocols.transaction;

import com.ca.codesv.sdk.transaction.Repository;

/**
 * A repository of transactions for one virtual service.
 */
public abstract class TxnRepository implements Repository {
    protected final String virtualServiceName;

    /**
     * @param virtualServiceName - the name of the virtual service
     */
    public TxnRepository(String virtualServiceName) {
        // Fixed at construction and visible to subclasses; null is not rejected.
        this.virtualServiceName = virtualServiceName;
    }
}
