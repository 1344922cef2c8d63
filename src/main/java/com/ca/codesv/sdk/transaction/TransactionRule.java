package com.ca.codesv.sdk.transaction;

import java.util.List;

/**
 * Selects transactions by service names, tags and transaction name.
 */
public interface TransactionRule {

    /**
     * Only meaningful when hasServices() returns true.
     */
    List<String> getServiceNames();

    /**
     * @return true when the rule names particular services
     */
    boolean hasServices();

    List<String> getTags();

    /**
     * @return the name of the transaction, or null for any name
     */
    String getTxnName();
}
