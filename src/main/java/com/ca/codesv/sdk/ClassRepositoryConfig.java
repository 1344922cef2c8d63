package com.ca.codesv.sdk;

import java.util.Arrays;
import java.util.List;

/**
 * Configuration of a class repository: the Java classes whose public methods each set up one
 * transaction.
 */
public class ClassRepositoryConfig implements RepositoryConfig {
    private final List<Class<?>> repositoryClasses;

    /**
     * @param repositoryClasses - the repository classes to take transactions from
     */
    public ClassRepositoryConfig(Class<?>... repositoryClasses) {
        // asList is backed by the varargs array and has a fixed size. With no classes the list is
        // empty and nothing is selected.
        this.repositoryClasses = Arrays.asList(repositoryClasses);
    }

    @Override
    public String getType() {
        // Must be one of the two types RepositoryConfig lists.
        return "CLASS";
    }

    public List<Class<?>> getRepositoryClasses() {
        return repositoryClasses;
    }
}
