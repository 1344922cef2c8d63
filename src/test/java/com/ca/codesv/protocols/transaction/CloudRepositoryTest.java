/*
 * Runs the cloud flow against a server started from a JSON stub file. It checks connection
 * settings, loading workspaces into the store, selecting transactions by rule, virtualizing them
 * into HttpConnection, uploading and re-reading a transaction, and failing with
 * TransactionException. The server starts once for the class, and every config built here points
 * at its address. Store state is reached through static methods, so each test starts from a
 * cleared store.
 */
package com.ca.codesv.protocols.transaction;

import com.ca.codesv.protocols.http.HttpConnection;
import com.ca.codesv.protocols.util.CloudHttpUtils;
import com.ca.codesv.sdk.CloudRepositoryConfig;
import com.ca.codesv.sdk.transaction.Transaction;
import com.ca.codesv.sdk.transaction.TransactionRule;
import com.ca.codesv.stubs.CloudRepositoryServer;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The cloud jobs, against the cloud repository stand-in.
 */
class CloudRepositoryTest {
    /**
     * Shared by all tests; it is set once before any test runs and stopped after the last one.
     */
    static CloudRepositoryServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new CloudRepositoryServer("stubs/cloud-repository.json", 0);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @BeforeEach
    void reset() {
        // The store instance and its virtualized transactions are reached statically, so without
        // this clear a transaction used in one test would show up in the next test's exact list
        // checks.
        TxnRepoStore.getInstance().clear();
    }

    /**
     * Returns a config builder preset with the server address and working credentials; tests chain
     * more with* calls to override a setting, since each call replaces the stored value. With no
     * arguments the workspace list is empty.
     */
    static CloudRepositoryConfig.ConfigBuilder config(String... workspaces) {
        return new CloudRepositoryConfig.ConfigBuilder().withUri(server.getUri())
                .withApiKey("demo-key").withApiSecret("demo-secret").withWorkspaces(workspaces);
    }

    /**
     * Sorting makes the name checks independent of the order in which the store returns
     * transactions; each element must be a CloudRepoTransaction or the cast fails.
     */
    static List<String> names(List<? extends Transaction> transactions) {
        return transactions.stream().map(t -> ((CloudRepoTransaction) t).getName()).sorted().collect(Collectors.toList());
    }

    /**
     * Always selects from the Demo workspace.
     */
    static List<String> names(UseTransactionRule.RuleBuilder rule) {
        return names(TxnRepoStore.getTransactions(config("Demo").build(), rule.build()));
    }

    @Test
    void connectionCheck() {
        // A config with no workspaces still passes, so the check needs only the address and
        // credentials.
        assertTrue(TxnRepoStore.connectionPropertiesAreValid(config().build()));
        assertTrue(new TxnRepoStore(config("Demo").build(), this).connectionPropertiesAreValid());
        assertFalse(CloudHttpUtils.connectionPropertiesAreValid(config().withApiSecret("wrong").build()));
        // The check answers false for an empty address; it does not throw.
        assertFalse(TxnRepoStore.connectionPropertiesAreValid(config().withUri("").build()));
        // A well-formed URL with a scheme other than http or https is refused too.
        assertFalse(TxnRepoStore.connectionPropertiesAreValid(config().withUri("ftp://host/").build()));
        // More checks than the pool holds connections still end, as each gives its connection back.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            for (int i = 0; i < 60; i++) {
                assertTrue(TxnRepoStore.connectionPropertiesAreValid(config().build()));
            }
        });
    }

    @Test
    void storeLoadsTheKnownWorkspacesWithTheirServices() {
        // Of the two requested workspaces only Demo is loaded, and the unknown name is dropped
        // without error; the new store also becomes the one getInstance returns.
        TxnRepoStore store = new TxnRepoStore(config("Demo", "Unknown").withWorkspaceForUpload("Demo").build(), this);

        assertSame(store, TxnRepoStore.getInstance());
        assertEquals(1, store.getWorkspaces().size());
        CloudWorkspace workspace = ((CloudTxnRepository) store.getWorkspaces().get(0)).getWorkspace();
        assertEquals("Demo", workspace.getName());
        // The list comparison requires the services to come back in exactly this order.
        assertEquals(Arrays.asList("UserService", "OrderService"),
                workspace.getCloudServices().stream().map(CloudService::getName).collect(Collectors.toList()));
        assertEquals("Demo", store.getWorkspaceForUpload());

        store.clear();
        assertTrue(store.getWorkspaces().isEmpty());
    }

    @Test
    void getTransactionsSelectsByRule() {
        // With no service, name or tag filter, every transaction of both services is selected.
        assertEquals(Arrays.asList("createOrder", "getOrder", "getUser", "listUsers"),
                names(UseTransactionRule.RuleBuilder.crossServiceBuilder()));
        assertEquals(Arrays.asList("createOrder", "getOrder"), names(new UseTransactionRule.RuleBuilder("OrderService")));
        assertEquals(Arrays.asList("listUsers"), names(UseTransactionRule.RuleBuilder.crossServiceBuilder().withTags("smoke", "regression")));
        assertEquals(Arrays.asList("getUser"), names(UseTransactionRule.RuleBuilder.crossServiceBuilder().forTransaction("getUser")));
    }

    @Test
    void useTransactionVirtualizesItOnce() {
        TxnRepoStore store = new TxnRepoStore(config("Demo").build(), this);
        HttpConnection.HttpsConfigurationBuilder https = new HttpConnection.HttpsConfigurationBuilder();

        // Without a service name the transaction is looked up across services. Once used, it is
        // listed as virtualized, and HttpConnection answers for its method and URL.
        store.useTransaction("getUser");
        assertEquals(Arrays.asList("getUser"), names(TxnRepoStore.getVirtualizedCloudTransactions()));
        assertEquals(200, HttpConnection.getResponse("GET", "http://users.test/users/1").getStatus());

        // Clearing drops the loaded workspaces, so a new store is built before more transactions
        // are used.
        store.clear();
        store = new TxnRepoStore(config("Demo").build(), this);
        store.useTransaction("getOrder", "OrderService");
        store.useTransaction("listUsers", https);
        store.useTransaction("createOrder", "OrderService", https);
        // The list holds exactly the transactions used since the last clear.
        assertEquals(Arrays.asList("createOrder", "getOrder", "listUsers"), names(TxnRepoStore.getVirtualizedCloudTransactions()));
        assertEquals("{\"id\": 7, \"total\": 12.5}", new String(HttpConnection.getResponse("GET", "http://orders.test/orders/7").getBody()));
        // assertSame proves that the https object given to useTransaction is the one
        // HttpConnection keeps for that method and URL.
        assertSame(https, HttpConnection.getHttpsConfig("GET", "http://users.test/users"));
        assertSame(https, HttpConnection.getHttpsConfig("POST", "http://orders.test/orders"));
    }

    @Test
    void useTransactionsVirtualizesGivenCloudTransactionsOnce() {
        HttpConnection.HttpsConfigurationBuilder https = new HttpConnection.HttpsConfigurationBuilder();
        List<Transaction> transactions = TxnRepoStore.getTransactions(config("Demo").build(),
                new UseTransactionRule.RuleBuilder("UserService").withHttps(https).build());

        // useTransactions takes no https argument; the configuration reaches HttpConnection from
        // the rule the transactions were selected with.
        TxnRepoStore.useTransactions(transactions);
        // The lists are equal: the same transactions in the same order as passed in.
        assertEquals(transactions, TxnRepoStore.getVirtualizedCloudTransactions());
        assertSame(https, HttpConnection.getHttpsConfig("GET", "http://users.test/users/1"));
    }

    @Test
    void uploadedTransactionIsFetchedLater() throws Exception {
        CloudRepositoryConfig config = config("Uploads").build();
        CloudWorkspace workspace = ((CloudTxnRepository) new TxnRepoStore(config, this).getWorkspaces().get(0)).getWorkspace();
        CloudTransaction transaction = new CloudTransaction();
        transaction.setName("getInvoice");
        // A minimal DSL with a method, a URL and a 404 response that has no body.
        transaction.setDsl(new ObjectMapper().readTree("{\"method\": \"GET\", \"url\": \"http://invoices.test/1\", \"response\": {\"status\": 404}}"));

        // Uploads to the first service of the workspace with the tag new, which the lookup below
        // filters on.
        CloudHttpUtils.sendTransaction(config, workspace, workspace.getCloudServices().get(0), transaction, new String[] {"new"});

        List<Transaction> found = TxnRepoStore.getTransactions(config, UseTransactionRule.RuleBuilder.crossServiceBuilder().withTags("new").build());
        assertEquals(1, found.size());
        CloudRepoTransaction fetched = (CloudRepoTransaction) found.get(0);
        assertEquals("getInvoice", fetched.getName());
        // The uploaded object had no service name; the fetched one carries the service it was
        // uploaded to.
        assertEquals("InvoiceService", fetched.getServiceName());
        assertEquals(Collections.singletonList("new"), fetched.getTags());
        // The stored DSL is read back as a CodeSvDsl, so the status survives the round trip.
        assertEquals(404, fetched.getDsl().getResponse().getStatus());
    }

    @Test
    void failedRequestsEndInTransactionException() {
        TransactionException retried = assertThrows(TransactionException.class,
                () -> new TxnRepoStore(config("Demo").withApiSecret("wrong").withRepeatOnConnectionFail(2).build(), this));
        // The message reports the retry count given to withRepeatOnConnectionFail.
        assertTrue(retried.getMessage().contains("after 2 retries"), retried.getMessage());
        // An empty address fails with TransactionException when transactions are requested.
        assertThrows(TransactionException.class, () -> names(TxnRepoStore.getTransactions(config("Demo").withUri("").build(),
                UseTransactionRule.RuleBuilder.crossServiceBuilder().build())));

        // Refused requests give their pooled connections back, so more of them than the pool holds still end.
        CloudRepositoryConfig wrong = config("Demo").withApiSecret("wrong").build();
        // The workspace is loaded with good credentials and then reused with the wrong ones, so
        // each call below reaches the server and is refused.
        CloudWorkspace workspace = ((CloudTxnRepository) new TxnRepoStore(config("Demo").build(), this).getWorkspaces().get(0)).getWorkspace();
        TransactionRule rule = UseTransactionRule.RuleBuilder.crossServiceBuilder().build();
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            for (int i = 0; i < 60; i++) {
                assertThrows(TransactionException.class, () -> CloudHttpUtils.getCloudWorkspacesInformation(wrong));
                assertThrows(TransactionException.class, () -> CloudHttpUtils.getServiceInfo(workspace, wrong));
                assertThrows(TransactionException.class,
                        () -> CloudHttpUtils.getTransactionsFromSingleRepoAndService(wrong, rule, workspace.getId(), null, "CODESV_DSL"));
                assertThrows(TransactionException.class, () -> CloudHttpUtils.sendTransaction(wrong, workspace,
                        workspace.getCloudServices().get(0), new CloudTransaction(), null));
            }
        });
    }
}
