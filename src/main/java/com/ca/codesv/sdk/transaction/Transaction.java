package com.ca.codesv.sdk.transaction;

/**
 * A recorded transaction that can be virtualized, so that the code under test is answered with it.
 */
public interface Transaction {

    /**
     * Failures can only be reported as unchecked exceptions, since none are declared.
     */
    void virtualize();
}
