/*
 * Holds the transaction repositories for a test run, a static list of every transaction
 * virtualized so far, and the settings for exporting DSL to files. The CLOUD-config constructor
 * resets that state, copies the export and upload settings, looks up the configured workspaces and
 * wraps each match in a CloudTxnRepository, then installs itself as the instance that getInstance
 * returns. The useTransaction overloads that take names build a UseTransactionRule and pass it
 * through useTransactionWithRule to applyUseTransactionRule, which asks each repository to invoke
 * its matching transactions and records what they return. exportDsl writes DSL files only while
 * export is enabled. The export and upload getters switch their flag off once no frame of the
 * calling stack belongs to the recorded test class.
 */
package com.ca.codesv.protocols.transaction;

import com.ca.codesv.protocols.http.HttpConnection;
import com.ca.codesv.protocols.transaction.export.ExportUtils;
import com.ca.codesv.protocols.util.CloudHttpUtils;
import com.ca.codesv.sdk.ClassRepositoryConfig;
import com.ca.codesv.sdk.CloudRepositoryConfig;
import com.ca.codesv.sdk.RepositoryConfig;
import com.ca.codesv.sdk.transaction.Repository;
import com.ca.codesv.sdk.transaction.RepositoryStore;
import com.ca.codesv.sdk.transaction.Transaction;
import com.ca.codesv.sdk.transaction.TransactionRule;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TxnRepoStore implements RepositoryStore {
    private static Logger logger = LoggerFactory.getLogger(TxnRepoStore.class);
    /**
     * Singleton object
     */
    private static TxnRepoStore instance;
    /**
     * Filled only by the CLOUD-config constructor, one entry per configured workspace name that
     * matched, and emptied by clear().
     */
    private List<Repository> workspaces = new ArrayList<>();
    /**
     * exportDsl returns at once while this is false; isEnableExportToFile and checkClassNotChanged
     * can switch it off.
     */
    private boolean enableExportToFile = false;
    private boolean enableUploadToBlazeSv = false;
    private String exportDir;
    private String workspaceForUpload;
    private String testClassName;
    private String serviceForUpload;
    private String[] tagsForUpload;
    /**
     * Only stored and returned here.
     */
    private int repeatOnConnectionFail;

    /**
     * Keeps track of all the transactions that have been virtualized
     */
    private static List<Transaction> virtualizedTransactions = new ArrayList<>();

    /**
     * Private constructor to avoid calling it outside of this Singleton
     */
    private TxnRepoStore() {}

    /**
     * A null type throws; any type other than "CLOUD" leaves this store empty and does not make it
     * the instance.
     */
    public TxnRepoStore(CloudRepositoryConfig config, Object testInstance) {
        if(config.getType() == null) {
            throw new IllegalArgumentException("RepositoryConfig of unknown type provider.");
        }
        
        if (config.getType().equals("CLOUD")) {
            // clear() also empties the static virtualized list, so transactions recorded through
            // an earlier store are dropped.
            clear();

            if (testInstance != null) {
                // The simple class name, such as "OrderTest", is what checkClassNotChanged later
                // searches for in stack frames.
                setTestClassName(testInstance.getClass().getSimpleName());
            }

            setEnableExportToFile(config.isEnableDslExportAsFile());
            setExportDir(config.getDslExportDir());
            setEnableUploadToTransactionRepository(config.isEnableDslUploadToTransactionRepository());
            setServiceForUpload(config.getServiceForUpload());
            setWorkspaceForUpload(config.getWorkspaceForUpload());
            setTagsForUpload(config.getTagsForUpload());

            // All workspace information is fetched in one call, then matched against each
            // configured name below.
            List<CloudWorkspace> workspaceInformation = CloudHttpUtils.getCloudWorkspacesInformation(config);

            for (String workspaceName : config.getWorkspaces()) {
                // Names match ignoring case and the first match wins; a configured name with no
                // match is skipped without a message, and a name listed twice adds two
                // repositories.
                Optional<CloudWorkspace> workspaceToUse = workspaceInformation.stream().filter(w -> w != null && w.getName().equalsIgnoreCase(workspaceName)).findFirst();

                if (workspaceToUse.isPresent()) {
                    this.workspaces.add(new CloudTxnRepository(workspaceToUse.get(), config));
                }
            }

            // Set only after the workspaces are loaded, so getInstance never returns this store
            // half built.
            instance = this;
        }
    }

    public static boolean connectionPropertiesAreValid(CloudRepositoryConfig config) {
        return CloudHttpUtils.connectionPropertiesAreValid(config);
    }

    /**
     * No repositories counts as valid. Otherwise the result is that of the first
     * CloudTxnRepository's config alone, and false when no repository is a CloudTxnRepository.
     */
    public boolean connectionPropertiesAreValid() {
        if(workspaces.isEmpty()) return true;

        for (Repository workspace : workspaces) {
            if(workspace instanceof CloudTxnRepository) {
                return CloudHttpUtils.connectionPropertiesAreValid(((CloudTxnRepository) workspace).getConfig());
            }
        }

        return false;
    }

    /**
     * With no CLOUD store constructed, this lazily creates an empty store with all settings at
     * their defaults.
     */
    public static TxnRepoStore getInstance() {
        if (instance == null) {
            instance = new TxnRepoStore();
        }
        return instance;
    }

    /**
     * Records the given transactions as virtualized and virtualizes each of them.
     * @param transactions transactions to use
     */
    public static void useTransactions(List<Transaction> transactions) {
        // A null list is ignored. Each transaction is recorded before it is virtualized, so it
        // stays recorded even if virtualize() throws.
        if(transactions != null) {
            transactions.forEach(t -> useTransaction(t));
        }
    }

    public static void useTransaction(Transaction transaction) {
        virtualizedTransactions.add(transaction);
        transaction.virtualize();
    }

    /**
     * Use a specific transaction in the repository by giving its name.
     * @param transactionName Name of the transaction
     */
    public void useTransaction(String transactionName) {
        // A cross-service rule carries only the transaction name, without a service to narrow the
        // search.
        UseTransactionRule rule =
            UseTransactionRule.RuleBuilder
                              .crossServiceBuilder()
                              .forTransaction(transactionName)
                              .build();
        useTransactionWithRule(rule);
    }

    /**
     * Use a specific transaction in the repository by giving its name
     * and the name of its virtual service.
     * @param transactionName Name of the transaction
     * @param serviceName Name of the virtual service
     */
    public void useTransaction(String transactionName, String serviceName) {
        UseTransactionRule rule =
            new UseTransactionRule.RuleBuilder(serviceName)
                                  .forTransaction(transactionName)
                                  .build();
        useTransactionWithRule(rule);
    }

    /**
     * Use a specific transaction in the repository by giving its name.
     * Transaction will be invoked with Https support using
     * {@code HttpConnection.HttpsConfigurationBuilder}.
     * @param transactionName Name of the transaction
     * @param httpsConfig Https configuration
     */
    public void useTransaction(String transactionName, HttpConnection.HttpsConfigurationBuilder httpsConfig) {
        UseTransactionRule rule =
                UseTransactionRule.RuleBuilder
                        .crossServiceBuilder()
                        .forTransaction(transactionName)
                        .withHttps(httpsConfig)
                        .build();
        useTransactionWithRule(rule);
    }

    /**
     * Use a specific transaction in the repository by giving its name
     * and the name of its virtual service.
     * Transaction will be invoked with Https support using
     * {@code HttpConnection.HttpsConfigurationBuilder}.
     * @param transactionName Name of the transaction
     * @param serviceName Name of the virtual service
     * @param httpsConfig Https configuration
     */
    public void useTransaction(String transactionName, String serviceName, HttpConnection.HttpsConfigurationBuilder httpsConfig) {
        UseTransactionRule rule =
                new UseTransactionRule.RuleBuilder(serviceName)
                        .forTransaction(transactionName)
                        .withHttps(httpsConfig)
                        .build();
        useTransactionWithRule(rule);
    }

    /**
     * Retrieves the Transactions from the provider according to the {@link RepositoryConfig}.
     * @param config Repository config to be used
     * @param rule Rule to be used for selecting transactions
     * @return List of selected transactions
     */
    public static List<Transaction> getTransactions(RepositoryConfig config, TransactionRule rule) {
        // Types are compared by exact, case-sensitive equality with "CLOUD" and "CLASS"; a null
        // type throws before any comparison.
        if(config.getType() == null) {
            throw new IllegalArgumentException("RepositoryConfig of unknown type provider.");
        }
        
        if (config.getType().equals("CLOUD")) {
            // The cast means a config reporting "CLOUD" must also be a CloudRepositoryConfig, or a
            // ClassCastException is thrown.
            return CloudTxnRepository.getRepositoryTransactions((CloudRepositoryConfig) config, rule);
        } else if (config.getType().equals("CLASS")) {
            return ClassTxnRepository.getRepositoryTransactions((ClassRepositoryConfig) config, rule);
        } else {
            throw new IllegalArgumentException("Provided configuration not supported.");
        }
    }

    public List<Repository> getWorkspaces() {
        return workspaces;
    }

    @Override
    public void applyUseTransactionRule(TransactionRule rule) {
        // pulling transactions from each workspace that matches the target service

        for (Repository workspace : this.workspaces) {
            // invokeTransactions runs once for each service name the repository accepts, so a rule
            // naming two services a repository accepts invokes and records that repository's
            // matches twice.
            for (String vsName : rule.getServiceNames()) {
                if (workspace.checkVirtualServiceName(vsName)) {
                    virtualizedTransactions.addAll(workspace.invokeTransactions(rule));
                }
            }
        }
    }

    /**
     * Builds a new list on each call, filtered by runtime type, in the order the transactions were
     * recorded.
     */
    public static List<CloudRepoTransaction> getVirtualizedCloudTransactions() {
        List<CloudRepoTransaction> cloudRepoTransactions = new ArrayList<>();
        for(Transaction transaction : virtualizedTransactions) {
            if(transaction instanceof CloudRepoTransaction) {
                cloudRepoTransactions.add((CloudRepoTransaction)transaction);
            }
        }
        return cloudRepoTransactions;
    }

    public static List<ClassRepoTransaction> getVirtualizedClassTransactions() {
        List<ClassRepoTransaction> classRepoTransactions = new ArrayList<>();
        for(Transaction transaction : virtualizedTransactions) {
            if(transaction instanceof ClassRepoTransaction) {
                classRepoTransactions.add((ClassRepoTransaction)transaction);
            }
        }
        return classRepoTransactions;
    }

    /**
     * Clear the internal list of already read transactions.
     */
    public void clear() {
        // tagsForUpload and the repeat count are not reset here.
        workspaces.clear();
        virtualizedTransactions.clear();
        exportDir = null;
        enableExportToFile = false;
        enableUploadToBlazeSv = false;
        workspaceForUpload = null;
        serviceForUpload = null;
        testClassName = null;
    }

    public void useTransactionWithRule(UseTransactionRule rule) {
        logger.info("Invoking transactions from workspaces");
        applyUseTransactionRule(rule);
    }

    public void exportDsl(String filename, String dsl) {
        if(!enableExportToFile) return;

        // The export directory is chosen in order: the "file.dsl.export" system property, then
        // exportDir from the config, then "out" combined with the working directory.
        String exportPath = System.getProperty("file.dsl.export");

        if (exportPath == null) {
            if (exportDir != null) {
                exportPath = exportDir;
            } else {
                exportPath = ExportUtils.combinePaths(System.getProperty("user.dir"), File.separator,"out");
            }
        }

        logger.info("Exporting dsl with name {} to {}", filename, exportPath);

        // The stub directory is prepared first, and any duplicate stubs are removed before the new
        // file is written.
        String stubRootPath = ExportUtils.createStubDirectory(exportPath, false);

        ExportUtils.deleteDuplicateStubs(stubRootPath, dsl);

        Runnable task = new ExportRunnable(ExportUtils.combinePaths(stubRootPath, File.separator, filename), dsl);
        // run() is called directly on the current thread, so the file is written, or the failure
        // thrown, before exportDsl returns.
        task.run();
    }

    public String getServiceForUpload() {
        return serviceForUpload;
    }

    public void setServiceForUpload(String serviceForUpload) {
        this.serviceForUpload = serviceForUpload;
    }

    public String[] getTagsForUpload() {
        return tagsForUpload;
    }

    public void setTagsForUpload(String... tagsForUpload) {
        this.tagsForUpload = tagsForUpload;
    }

    public String getWorkspaceForUpload() {
        return workspaceForUpload;
    }

    public void setWorkspaceForUpload(String workspaceForUpload) {
        this.workspaceForUpload = workspaceForUpload;
    }

    public String getTestClassName() {
        return testClassName;
    }

    public void setTestClassName(String testClassName) {
        this.testClassName = testClassName;
    }

    public boolean isEnableExportToFile() {
        // The call stack is checked on every call; once the flag is cleared it stays false until
        // setEnableExportToFile sets it again.
        if(!checkClassNotChanged()) {
            enableExportToFile = false;
        }

        return enableExportToFile;
    }

    public void setEnableExportToFile(boolean enableExportToFile) { this.enableExportToFile = enableExportToFile; }

    public boolean isEnableUploadToBlazeSv() {
        // Same stack check as export; a failed check clears the upload flag, and it stays false
        // until it is set again.
        if(!checkClassNotChanged()) {
            enableUploadToBlazeSv = false;
        }
        return enableUploadToBlazeSv;
    }

    public void setEnableUploadToTransactionRepository(boolean enableUploadToBlazeSv) { this.enableUploadToBlazeSv = enableUploadToBlazeSv; }

    public void setExportDir(String exportDir) {
        this.exportDir = exportDir;
    }

    public int getRepeatOnConnectionFailCount() {
        return repeatOnConnectionFail;
    }

    public void setRepeatOnConnectionFailCount(int count) {
        this.repeatOnConnectionFail = count;
    }

    /**
     * Returns true when some frame's class name contains testClassName or is the bundler class
     * named below. Containment matches inner and longer names too: with "OrderTest", a frame
     * "pkg.OrderTest$1" matches. With no test class recorded, export is switched off and the
     * result is false.
     */
    private boolean checkClassNotChanged() {
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();

        if(testClassName == null) {
            enableExportToFile = false;
        } else {
            // check full call stack
            for (StackTraceElement stackTraceElement : stackTrace) {
                if (stackTraceElement != null && stackTraceElement.getClassName().contains(testClassName) || stackTraceElement.getClassName().equals("com.ca.codesv.protocols.transaction.bundler.CloudBundler")) {
                    return true;
                }
            }
        }

        // Logs only when export was still on, that is, the first time a check fails after it was
        // enabled.
        if(enableExportToFile) {
            logger.info("Disabling dsl export, export for test class complete.");
        }

        return false;
    }

    /**
     * Writes a dsl into the given file.
     */
    static class ExportRunnable implements Runnable {

        private String filename;
        private String dsl;

        public ExportRunnable(String filename, String dsl) {
            this.filename = filename;
            this.dsl = dsl;
        }

        @Override
        public void run() {
            try {
                logger.debug("Exporting stub into " + filename);
                File file = new File(filename);
                // Writes the whole DSL as UTF-8 with Guava, replacing any existing contents of the
                // file.
                com.google.common.io.Files.write(dsl, file, Charset.forName("UTF-8"));
            } catch (Exception e) {
                // Any failure becomes a RuntimeException naming only the file; the original
                // exception is not attached.
                throw new RuntimeException("Failed to write stub " + filename);
            }
        }
    }
}
