/*
 * Runs the cloud flow from the command line. It builds a config from four arguments and stops
 * early if the connection check fails. It then prints every transaction the workspace offers
 * across services and virtualizes two of them by name. Last, it prints the status and body that
 * HttpConnection now answers for each virtualized transaction.
 */
package com.ca.codesv.example;

import com.ca.codesv.protocols.http.HttpConnection;
import com.ca.codesv.protocols.http.dsl.CodeSvDsl;
import com.ca.codesv.protocols.transaction.CloudRepoTransaction;
import com.ca.codesv.protocols.transaction.TxnRepoStore;
import com.ca.codesv.protocols.transaction.UseTransactionRule;
import com.ca.codesv.sdk.CloudRepositoryConfig;
import com.ca.codesv.sdk.transaction.Transaction;

/**
 * Example: reads the transactions of a cloud repository workspace and virtualizes two of them.
 * Arguments: ADDRESS KEY SECRET WORKSPACE
 */
public class CloudRepositoryExample {

    public static void main(String[] args) {
        // Needs all four arguments; with fewer, indexing args throws before anything is checked.
        CloudRepositoryConfig config = new CloudRepositoryConfig.ConfigBuilder()
                .withUri(args[0])
                .withApiKey(args[1])
                .withApiSecret(args[2])
                .withWorkspaces(args[3])
                .build();

        if (!TxnRepoStore.connectionPropertiesAreValid(config)) {
            System.out.println("Can't connect to the cloud repository at " + args[0]);
            return;
        }

        TxnRepoStore store = new TxnRepoStore(config, new CloudRepositoryExample());
        // A cross-service rule with no name or tag filter selects every transaction.
        for (Transaction transaction : TxnRepoStore.getTransactions(config, UseTransactionRule.RuleBuilder.crossServiceBuilder().build())) {
            System.out.println(transaction + System.lineSeparator());
        }

        store.useTransaction("getUser");
        store.useTransaction("getOrder", "OrderService");

        for (CloudRepoTransaction transaction : TxnRepoStore.getVirtualizedCloudTransactions()) {
            CodeSvDsl dsl = transaction.getDsl();
            // The lookup uses the same method and URL the transaction was virtualized under; a
            // null answer here would make the print below throw.
            CodeSvDsl.Response response = HttpConnection.getResponse(dsl.getMethod(), dsl.getUrl());
            System.out.println("Virtualized " + transaction.getName() + ": " + dsl.getMethod() + " " + dsl.getUrl()
                    + " answers " + response.getStatus() + " " + new String(response.getBody()));
        }
    }
}
