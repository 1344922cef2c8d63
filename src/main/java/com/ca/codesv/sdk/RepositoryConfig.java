package com.ca.codesv.sdk;

/**
 * Configuration of a transaction repository; its type, "CLOUD" or "CLASS", tells which kind.
 */
public interface RepositoryConfig {

    /**
     * @return the repository type, "CLOUD" or "CLASS"
     */
    String getType();
}
