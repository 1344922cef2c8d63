package com.ca.codesv.sdk.transaction;

import java.util.List;

/**
 * A source of transactions that can virtualize those that a rule selects.
 */
public interface Repository {

    /**
     * @param virtualServiceName - the name of the virtual service
     * @return true when this repository serves that virtual service
     */
    boolean checkVirtualServiceName(String virtualServiceName);

    /**
     * Virtualizes the transactions that the rule selects.
     * @param rule - the rule selecting the transactions
     * @return the virtualized transactions
     */
    List<Transaction> invokeTransactions(TransactionRule rule);

    /**
     * Invokes the default transaction initializer.
     * @param className - the name of the class
     * @param method - the name of the method
     * @param url - the URL used for the transaction
     */
    void invokeDefaultInitTransaction(String className, String method, String url);
}
