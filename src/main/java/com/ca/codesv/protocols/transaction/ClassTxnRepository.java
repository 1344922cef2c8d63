package com.ca.codesv.protocols.transaction;

import com.ca.codesv.sdk.ClassRepositoryConfig;
import com.ca.codesv.sdk.transaction.Transaction;
import com.ca.codesv.sdk.transaction.TransactionRule;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes transactions from class repositories: Java classes whose public methods each set up one
 * transaction. The class's simple name is the service name, the method's name the transaction name.
 */
public class ClassTxnRepository {
    private static final Logger logger = LoggerFactory.getLogger(ClassTxnRepository.class);

    /**
     * Selects the public methods of the configured classes by the rule's service names, when it
     * has services, and by its transaction name, when it names one.
     * @param config - the configuration naming the repository classes
     * @param rule - the rule selecting the transactions
     * @return a {@link ClassRepoTransaction} for each selected method
     */
    public static List<Transaction> getRepositoryTransactions(ClassRepositoryConfig config, TransactionRule rule) {
        List<Transaction> transactions = new ArrayList<>();

        for (Class<?> repositoryClass : config.getRepositoryClasses()) {
            // A cross-service rule takes every class. Otherwise a class is skipped unless its
            // simple name is one of the service names.
            if (rule.hasServices() && !rule.getServiceNames().contains(repositoryClass.getSimpleName())) {
                continue;
            }
            // getDeclaredMethods leaves out inherited methods and has no fixed order, so the order
            // of the result is not fixed either.
            for (Method method : repositoryClass.getDeclaredMethods()) {
                // Public static methods count too. A null transaction name selects every public
                // method. The rule's tags play no part here.
                if (Modifier.isPublic(method.getModifiers())
                        && (rule.getTxnName() == null || rule.getTxnName().equals(method.getName()))) {
                    transactions.add(new ClassRepoTransaction(repositoryClass, method));
                }
            }
        }

        logger.info("Selected {} transactions from class repositories.", transactions.size());
        return transactions;
    }
}
