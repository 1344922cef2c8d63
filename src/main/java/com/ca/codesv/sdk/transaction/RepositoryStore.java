package com.ca.codesv.sdk.transaction;

/**
 * Holds repositories and applies rules to them.
 */
public interface RepositoryStore {

    /**
     * Virtualizes the transactions that the rule selects in the held repositories.
     * @param rule - the rule selecting the transactions
     */
    void applyUseTransactionRule(TransactionRule rule);
}
