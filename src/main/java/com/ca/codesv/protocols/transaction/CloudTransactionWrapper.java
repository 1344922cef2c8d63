package com.ca.codesv.protocols.transaction;

import java.util.List;

/**
 * The body of an upload to the cloud repository: the transactions to create.
 */
public class CloudTransactionWrapper {
    /**
     * The list is stored as given, not copied. It serializes as {"transactions": [...]}.
     */
    private final List<CloudTransaction> transactions;

    public CloudTransactionWrapper(List<CloudTransaction> transactions) {
        this.transactions = transactions;
    }

    public List<CloudTransaction> getTransactions() { return transactions; }
}
