/*
 * Collects the settings for reaching a cloud transaction repository and for exporting and
 * uploading DSLs. ConfigBuilder fills one instance field by field, and build() hands out that same
 * instance. The address, credentials and names stay null until set, while the lists and counters
 * start with usable defaults. validateAndGetUri is the only check; every other getter returns the
 * value exactly as the builder stored it.
 */
package com.ca.codesv.sdk;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Configuration of a cloud transaction repository: its address and credentials, the workspaces to
 * use, and the export and upload settings. Made with {@link ConfigBuilder}.
 */
public class CloudRepositoryConfig implements RepositoryConfig {
    private String uri;
    private String apiKey;
    private String secretKey;
    /**
     * Starts empty rather than null, so a config built without withWorkspaces has no workspaces.
     */
    private List<String> workspaces = new ArrayList<>();
    /**
     * Defaults to 0 and is stored without any range check.
     */
    private int repeatOnConnectionFail;
    private boolean enableDslExportAsFile;
    private String dslExportDir;
    private boolean enableDslUploadToTransactionRepository;
    private String serviceForUpload;
    private String workspaceForUpload;
    /**
     * Defaults to an empty array, so it is null only if null is passed to withTagsForUpload.
     */
    private String[] tagsForUpload = new String[0];

    @Override
    public String getType() {
        return "CLOUD";
    }

    /**
     * @return the configured address, ending in "/"
     * @throws MalformedURLException when the address is missing or is not an absolute http or https URL
     */
    public String validateAndGetUri() throws MalformedURLException {
        // Null and empty are rejected first, with their own message, before any parsing.
        if (uri == null || uri.isEmpty()) {
            throw new MalformedURLException("The cloud repository address is missing.");
        }
        URL url = new URL(uri);
        if (!(url.getProtocol().equals("http") || url.getProtocol().equals("https")) || url.getHost().isEmpty()) {
            throw new MalformedURLException("The cloud repository address is not an absolute http or https URL: " + uri);
        }
        return uri.endsWith("/") ? uri : uri + "/";
    }

    public String getApiKey() { return apiKey; }

    public String getSecretKey() { return secretKey; }

    public List<String> getWorkspaces() { return workspaces; }

    public int getRepeatOnConnectionFail() { return repeatOnConnectionFail; }

    public boolean isEnableDslExportAsFile() { return enableDslExportAsFile; }

    public String getDslExportDir() { return dslExportDir; }

    public boolean isEnableDslUploadToTransactionRepository() { return enableDslUploadToTransactionRepository; }

    public String getServiceForUpload() { return serviceForUpload; }

    public String getWorkspaceForUpload() { return workspaceForUpload; }

    public String[] getTagsForUpload() { return tagsForUpload; }

    /**
     * Builds a {@link CloudRepositoryConfig}.
     */
    public static class ConfigBuilder {
        /**
         * build() returns this very object, so with* calls made after build still change the built
         * config, and two build() calls return the same config.
         */
        private final CloudRepositoryConfig config = new CloudRepositoryConfig();

        public ConfigBuilder withUri(String uri) {
            config.uri = uri;
            return this;
        }

        public ConfigBuilder withApiKey(String apiKey) {
            config.apiKey = apiKey;
            return this;
        }

        public ConfigBuilder withApiSecret(String secretKey) {
            config.secretKey = secretKey;
            return this;
        }

        /**
         * @param workspaces - the names of the workspaces to use
         * @return this builder
         */
        public ConfigBuilder withWorkspaces(String... workspaces) {
            // Copies the arguments into a new growable list, so later changes to the caller's
            // array do not reach the config.
            config.workspaces = new ArrayList<>(Arrays.asList(workspaces));
            return this;
        }

        /**
         * @param repeatOnConnectionFail - how many more times a failed request is tried
         * @return this builder
         */
        public ConfigBuilder withRepeatOnConnectionFail(int repeatOnConnectionFail) {
            config.repeatOnConnectionFail = repeatOnConnectionFail;
            return this;
        }

        public ConfigBuilder withDslExportAsFile(boolean enableDslExportAsFile) {
            config.enableDslExportAsFile = enableDslExportAsFile;
            return this;
        }

        public ConfigBuilder withDslExportDir(String dslExportDir) {
            config.dslExportDir = dslExportDir;
            return this;
        }

        public ConfigBuilder withDslUploadToTransactionRepository(boolean enableDslUploadToTransactionRepository) {
            config.enableDslUploadToTransactionRepository = enableDslUploadToTransactionRepository;
            return this;
        }

        public ConfigBuilder withServiceForUpload(String serviceForUpload) {
            config.serviceForUpload = serviceForUpload;
            return this;
        }

        public ConfigBuilder withWorkspaceForUpload(String workspaceForUpload) {
            config.workspaceForUpload = workspaceForUpload;
            return this;
        }

        public ConfigBuilder withTagsForUpload(String... tagsForUpload) {
            // Unlike workspaces, the array is kept as passed, so a caller who passes an array and
            // then changes it changes the config too.
            config.tagsForUpload = tagsForUpload;
            return this;
        }

        public CloudRepositoryConfig build() {
            return config;
        }
    }
}
