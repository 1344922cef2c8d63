package com.ca.codesv.protocols.transaction;

import com.ca.codesv.protocols.transaction.invoker.InvokerFactory;
import com.ca.codesv.protocols.util.CloudHttpUtils;
import com.ca.codesv.sdk.CloudRepositoryConfig;
import com.ca.codesv.sdk.transaction.Transaction;
import com.ca.codesv.sdk.transaction.TransactionRule;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A repository backed by a single cloud workspace. The name check always passes, so any service
 * name reaches the rule-based search.
 */
public class CloudTxnRepository extends TxnRepository {
    private static final Logger logger = LoggerFactory.getLogger(CloudTxnRepository.class);
    private static final ObjectMapper mapper = new ObjectMapper();

    private CloudRepositoryConfig config;
    private CloudWorkspace workspace;

    public CloudTxnRepository(String virtualServiceName) {
        super(virtualServiceName);
    }

    public CloudTxnRepository(CloudWorkspace workspace, String uri, String apiKey, String secretKey) {
        // Cloud repositories are selected by workspace and rule, so the virtual service name is
        // left empty.
        super("");
        config = new CloudRepositoryConfig.ConfigBuilder()
                         .withUri(uri)
                         .withApiKey(apiKey)
                         .withApiSecret(secretKey)
                         .build();
        this.workspace = workspace;
    }

    public CloudTxnRepository(CloudWorkspace workspace, CloudRepositoryConfig config) {
        super("");
        this.config = config;
        this.workspace = workspace;
    }

    /**
     * Collects transactions from every configured workspace that matches by name, ignoring case.
     * Configured names with no matching workspace are skipped silently.
     */
    public static List<Transaction> getRepositoryTransactions(CloudRepositoryConfig config, TransactionRule rule) {
        List<Transaction> transactions = new ArrayList<>();

        try {
            List<CloudWorkspace> workspaceInformation = CloudHttpUtils.getCloudWorkspacesInformation(config);

            for (String workspaceName : config.getWorkspaces()) {
                // Null workspaces are skipped; when several share a name, only the first is used.
                Optional<CloudWorkspace> workspaceToUse = workspaceInformation.stream().filter(w -> w != null && w.getName().equalsIgnoreCase(workspaceName)).findFirst();

                if (workspaceToUse.isPresent()) {
                    List<CloudTransaction> cloudTransactions = getTransactionsFromRepos(config, workspaceToUse.get(), rule);
                    for (CloudTransaction txn : cloudTransactions) {
                        // The rule must be a UseTransactionRule, or this cast throws
                        // ClassCastException; its https config goes with every transaction.
                        transactions.add(new CloudRepoTransaction(txn, ((UseTransactionRule) rule).getHttpsConfig()));
                    }
                }
            }

            return transactions;
        } catch (JSONException e) {
            logger.error("Problem with parsing transactions from the cloud repository {}", e);
            throw new TransactionException("Problem with parsing transactions from the cloud repository, check your cloud repository connection configuration and ensure that there are transaction in cloud repository that match your rule.", e);
        }
    }

    /** Get a list of cloud transactions from the given workspace based on the rule's services
     * @param config - the configuration
     * @param workspace - the workspace to pull from
     * @param rule - the rule containing the service names
     * @return a {@link List} of CloudTransaction
     */
    private static List<CloudTransaction> getTransactionsFromRepos(CloudRepositoryConfig config, CloudWorkspace workspace, TransactionRule rule) {
        // A missing argument yields an empty list rather than an error.
        if(config == null || workspace == null || rule == null) {
            return Collections.emptyList();
        }

        // validate rule against services and give messages when services have no cloud info
        for (String serviceName : rule.getServiceNames()) {
            // Unknown service names are only logged, never rejected; service names must match
            // exactly, case included.
            if (workspace.getCloudServices().stream().noneMatch(s -> s.getName().equals(serviceName))) {
                logger.warn(String.format("Service %s not found", serviceName));
            }
        }

        // if no services were given then do cross-service search ; else search by each service if configured
        List<CloudService> ruleServices = null;
        // ruleServices stays null when the rule names no services, and that null selects the
        // cross-service search below. An empty filtered list instead means no requests are made at
        // all.
        if (rule.hasServices()) ruleServices = workspace.getCloudServices().stream().filter(s -> rule.getServiceNames().contains(s.getName())).collect(Collectors.toList());

        List<CloudTransaction> cloudRepoTransactions = new ArrayList<>();

        if(ruleServices == null) {
            // no rule services configured, do cross-service search
            CloudApiResponse<List<CloudTransaction>> apiResponse = CloudHttpUtils.getTransactionsFromSingleRepoAndService(config, rule, workspace.getId(), null, "CODESV_DSL");

            // keep only transactions that carry a dsl
            if(apiResponse.getResult() != null) {
                // Null entries and transactions without a dsl are dropped, because
                // CloudRepoTransaction needs the dsl text.
                cloudRepoTransactions.addAll(apiResponse.getResult().stream()
                                                     .filter(ct -> ct != null && ct.getDsl() != null)
                                                     .collect(Collectors.toList()));
            }
        } else {
            // search per service
            for (CloudService service : ruleServices) {
                CloudApiResponse<List<CloudTransaction>> apiResponse = CloudHttpUtils.getTransactionsFromSingleRepoAndService(config, rule, workspace.getId(), service.getId(), "CODESV_DSL");

                // keep only transactions that carry a dsl
                if(apiResponse.getResult() != null) {
                    cloudRepoTransactions.addAll(apiResponse.getResult().stream()
                                                         .filter(ct -> ct != null && ct.getDsl() != null)
                                                         .collect(Collectors.toList()));
                }
            }
        }

        // An empty result is logged as a warning, not raised as an error.
        if(cloudRepoTransactions.isEmpty()) {
            logger.warn("No transactions found for rule: " + rule);
        } else {
            logger.info("Fetched {} transactions.", cloudRepoTransactions.size());
        }

        return cloudRepoTransactions;
    }

    /** Get a list of cloud transactions from this repository's workspace based on the rule's services
     * @param rule - the rule containing the service names
     * @return a {@link List} of CloudTransaction
     */
    private List<CloudTransaction> getTransactionsFromRepos(TransactionRule rule) { return getTransactionsFromRepos(config, workspace, rule); }

    /** Checks the name of the virtual service
     * @param virtualServiceName the name of the virtual service
     * @return always true
     */
    @Override
    public boolean checkVirtualServiceName(String virtualServiceName) {
        return true;
    }

    @Override
    public List<Transaction> invokeTransactions(TransactionRule rule) {
        List<CloudTransaction> cloudTransactions = getTransactionsFromRepos(rule);

        for (CloudTransaction txn : cloudTransactions) {
            // Every transaction is invoked before the wrappers are built, so a dsl parse failure
            // in a wrapper shows up only after all invocations have run.
            InvokerFactory.getInstance().invokeWithHttps(txn.getDsl().toString(), ((UseTransactionRule)rule).getHttpsConfig());
        }

        return cloudTransactions.stream()
                       .map(txn -> new CloudRepoTransaction(txn, ((UseTransactionRule) rule).getHttpsConfig()))
                       .collect(Collectors.toList());
    }

    /**
     * Invokes the default transaction initializer.
     * @param className the name of the class
     * @param method    the name of the method
     * @param url       the URL used for the transaction
     */
    @Override
    public void invokeDefaultInitTransaction(String className, String method, String url) {
        InvokerFactory.getInstance().invokeDefault(className, method, url);
    }

    public CloudRepositoryConfig getConfig() {
        return config;
    }

    public CloudWorkspace getWorkspace() {
        return workspace;
    }
}
