/*
 * Exercises TxnRepoStore, CloudRepoTransaction and CloudTxnRepository without any cloud
 * repository, using small nested classes whose methods append their own names to the shared calls
 * list. Each test then checks calls to see which methods a transaction actually invoked. The store
 * is a singleton, so reset empties both calls and the store before each test. This keeps
 * transactions and export settings from one test from leaking into the next.
 */
package com.ca.codesv.protocols.transaction;

import com.ca.codesv.sdk.ClassRepositoryConfig;
import com.ca.codesv.sdk.transaction.Transaction;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The jobs that need no cloud repository.
 */
class TxnRepoStoreTest {
    /**
     * Static so that the nested repository classes can record calls without holding a reference to
     * the test; assertions depend on it holding only the calls made by the current test.
     */
    static final List<String> calls = new ArrayList<>();

    public static class UserRepo {
        public void getUser() { calls.add("getUser"); }
        public void listUsers() { calls.add("listUsers"); }
    }

    public static class OrderRepo {
        public void getOrder() { calls.add("getOrder"); }
    }

    public static class Initializer {
        public static void init(String url) { calls.add("init " + url); }
    }

    /**
     * Runs before every test because TxnRepoStore.getInstance() returns the same store each time
     * and keeps its state between tests.
     */
    @BeforeEach
    void reset() {
        calls.clear();
        TxnRepoStore.getInstance().clear();
    }

    @Test
    void cloudRepoTransactionPrintsSummaryAndRejectsBadDsl() throws Exception {
        // Times are epoch seconds, and updated is 3600 seconds after created, so the summary's two
        // timestamps are exactly one hour apart; the body is 25 characters long.
        CloudTransaction txn = new ObjectMapper().readValue("{\"id\": 5, \"name\": \"getUser\", \"serviceName\": \"UserService\","
                + " \"created\": 1700000000, \"updated\": 1700003600, \"dsl\": {\"method\": \"GET\", \"url\": \"http://users.test/u\","
                + " \"response\": {\"status\": 200, \"body\": \"0123456789abcdefghijKLMNO\"}}}", CloudTransaction.class);

        String summary = new CloudRepoTransaction(txn, null).toString();
        assertTrue(summary.contains("Created: 2023-11-14T22:13:20Z UTC"), summary);
        assertTrue(summary.contains("Last updated: 2023-11-14T23:13:20Z UTC"), summary);
        assertTrue(summary.contains("Request: GET http://users.test/u"), summary);
        // The summary keeps only the first 20 of the body's 25 characters and appends "...", so
        // "KLMNO" must not appear.
        assertTrue(summary.endsWith("Response: 200 0123456789abcdefghij..."), summary);

        // A JSON string node in place of an object makes the constructor throw
        // TransactionException rather than build a summary.
        txn.setDsl(TextNode.valueOf("not json"));
        assertThrows(TransactionException.class, () -> new CloudRepoTransaction(txn, null));
    }

    @Test
    void classRepositoryTransactionsAreSelectedUsedAndListedOnce() {
        ClassRepositoryConfig config = new ClassRepositoryConfig(UserRepo.class, OrderRepo.class);

        // A rule built from "UserRepo" selects both methods of UserRepo, while the cross-service
        // rule for "getOrder" selects exactly one transaction.
        List<Transaction> userTxns = TxnRepoStore.getTransactions(config, new UseTransactionRule.RuleBuilder("UserRepo").build());
        List<Transaction> named = TxnRepoStore.getTransactions(config,
                UseTransactionRule.RuleBuilder.crossServiceBuilder().forTransaction("getOrder").build());
        assertEquals(1, named.size());
        // Virtualizing the single selected transaction invokes only OrderRepo.getOrder.
        named.get(0).virtualize();
        assertEquals(Arrays.asList("getOrder"), calls);
        calls.clear();

        TxnRepoStore.useTransactions(userTxns);
        assertEquals(2, calls.size());
        // containsAll is used because the test does not fix the order in which useTransactions
        // invokes the two methods.
        assertTrue(calls.containsAll(Arrays.asList("getUser", "listUsers")));
        // Only the transactions passed to useTransactions are listed; the getOrder transaction,
        // virtualized directly, does not appear.
        assertEquals(userTxns, new ArrayList<>(TxnRepoStore.getVirtualizedClassTransactions()));
    }

    @Test
    void defaultInitTransactionCallsTheMethodWithTheUrl() {
        CloudTxnRepository repository = new CloudTxnRepository("UserService");

        // The init method is looked up by class name and method name and called with the URL as
        // its single argument.
        repository.invokeDefaultInitTransaction(Initializer.class.getName(), "init", "http://users.test/");
        assertEquals(Arrays.asList("init http://users.test/"), calls);
        // An unknown method name is reported as a TransactionException.
        assertThrows(TransactionException.class,
                () -> repository.invokeDefaultInitTransaction(Initializer.class.getName(), "missing", "http://users.test/"));
    }

    @Test
    void exportDslWritesOneFilePerDslOnlyWhenOn(@TempDir Path dir) {
        TxnRepoStore store = TxnRepoStore.getInstance();
        store.setExportDir(dir.resolve("stubs").toString());
        // While export is off, nothing is written, not even the export directory.
        store.exportDsl("off.json", "{}");
        assertFalse(Files.exists(dir.resolve("stubs")));

        store.setEnableExportToFile(true);
        store.exportDsl("first.json", "{\"a\": 1}");
        store.exportDsl("second.json", "{\"a\": 1}");
        // After two exports of identical DSL under different names, the directory holds only the
        // second file.
        assertArrayEquals(new String[] {"second.json"}, dir.resolve("stubs").toFile().list());

        // The file.dsl.export property takes precedence over the configured export directory. It
        // is cleared in finally so that other tests do not see it.
        System.setProperty("file.dsl.export", dir.toString());
        try {
            store.exportDsl("third.json", "{}");
        } finally {
            System.clearProperty("file.dsl.export");
        }
        assertTrue(new File(dir.toFile(), "third.json").isFile());
    }

    @Test
    void getTransactionsRejectsOtherConfigTypes() {
        // A config whose lambda returns "OTHER" is not a class-repository config, so
        // getTransactions rejects it with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> TxnRepoStore.getTransactions(() -> "OTHER", UseTransactionRule.RuleBuilder.crossServiceBuilder().build()));
    }
}
