package com.ca.codesv.protocols.transaction;

import com.ca.codesv.sdk.transaction.Transaction;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Class repository transaction: a public method of a repository class that sets up one transaction.
 */
public class ClassRepoTransaction implements Transaction {
    private final Class<?> repositoryClass;
    private final Method method;

    /**
     * @param repositoryClass - the repository class
     * @param method - its method that sets up the transaction
     */
    public ClassRepoTransaction(Class<?> repositoryClass, Method method) {
        this.repositoryClass = repositoryClass;
        this.method = method;
    }

    /**
     * Calls the method, on a new instance of the class unless the method is static.
     */
    @Override
    public void virtualize() {
        try {
            // A non-static method needs an accessible no-argument constructor. A new instance is
            // made for each call. An exception thrown by the method arrives wrapped in
            // InvocationTargetException, which is a ReflectiveOperationException.
            method.invoke(Modifier.isStatic(method.getModifiers()) ? null : repositoryClass.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            // The message names the class and method, e.g. "UserRepo.getUser", so a failing
            // repository method can be found.
            throw new TransactionException("Failed to set up transaction " + repositoryClass.getSimpleName() + "." + method.getName(), e);
        }
    }
}
