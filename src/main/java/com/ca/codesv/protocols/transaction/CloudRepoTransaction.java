/*
 * Wraps a transaction fetched from the cloud repository, copying its metadata and parsing its DSL
 * text once, in the constructor, into a CodeSvDsl. The parsed DSL and the HTTPS settings are later
 * handed to the invoker by virtualize(). toString prints a short summary from the parsed DSL, or
 * the raw text when no parsed DSL is held.
 */
package com.ca.codesv.protocols.transaction;

import com.ca.codesv.protocols.http.HttpConnection;
import com.ca.codesv.protocols.http.dsl.CodeSvDsl;
import com.ca.codesv.protocols.http.dsl.marshaller.CodeSvTypeFactory;
import com.ca.codesv.protocols.transaction.invoker.InvokerFactory;
import com.ca.codesv.sdk.transaction.Transaction;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.time.Instant;
import java.util.List;

/*
 * Cloud Repository transaction.
 */
public class CloudRepoTransaction implements Transaction {
    /**
     * One Gson instance with the CodeSv type factory registered is shared by all instances; Gson
     * instances can be used from several threads.
     */
    private static final Gson gson = new GsonBuilder()
                                           .registerTypeAdapterFactory(new CodeSvTypeFactory())
                                           .create();
    /**
     * Kept next to the parsed form so toString can fall back to it and callers can read the exact
     * text that was parsed.
     */
    private String rawDsl;
    private CodeSvDsl dsl;
    private Long id;
    private String name;
    private String serviceName;
    private List<String> tags;
    private Long created;
    private Long updated;
    private String createdBy;
    private String updatedBy;
    /**
     * Not used here except to be passed on to the invoker in virtualize().
     */
    private HttpConnection.HttpsConfigurationBuilder httpsConfig;

    public Long getId() { return id; }

    public String getName() { return name; }

    public String getServiceName() { return serviceName; }

    public List<String> getTags() { return tags; }

    public String getRawDsl() {
        return rawDsl;
    }

    public CodeSvDsl getDsl() {
        return dsl;
    }

    public Long getCreated() { return created; }

    public Long getUpdated() { return updated; }

    public String getCreatedBy() { return createdBy; }

    public String getUpdatedBy() { return updatedBy; }

    public HttpConnection.HttpsConfigurationBuilder getHttpsConfig() {
        return httpsConfig;
    }

    /**
     * Constructs a CloudRepoTransaction object.
     * @param cloudTransaction - cloud transaction object
     * @param httpsConfig - https configuration for calling http invoker
     */
    public CloudRepoTransaction(CloudTransaction cloudTransaction, HttpConnection.HttpsConfigurationBuilder httpsConfig) {
        // The raw text is captured before parsing, so it is set even when parsing then fails and
        // the constructor throws.
        this.rawDsl = cloudTransaction.getDsl().toString();
        this.httpsConfig = httpsConfig;
        this.id = cloudTransaction.getId();
        this.name = cloudTransaction.getName();
        this.serviceName = cloudTransaction.getServiceName();
        this.created = cloudTransaction.getCreated();
        this.updated = cloudTransaction.getUpdated();
        this.createdBy = cloudTransaction.getCreatedBy();
        this.updatedBy = cloudTransaction.getUpdatedBy();
        this.tags = cloudTransaction.getTags();

        // A JsonParseException becomes a TransactionException that carries only the parser's
        // message text, not the exception itself.
        try {
            this.dsl = gson.fromJson(this.rawDsl, CodeSvDsl.class);
        } catch (JsonParseException ex) {
            throw new TransactionException("Failed to parse transaction dsl: " + ex.getMessage());
        }
    }

    @Override
    public void virtualize() {
        // Hands the parsed DSL and this transaction's HTTPS settings to the shared invoker.
        InvokerFactory.getInstance().invokeWithHttps(dsl, httpsConfig);
    }

    @Override
    public String toString() {
        // A null dsl makes toString return the raw DSL text instead of the summary.
        if (dsl != null) {
            StringBuilder sb = new StringBuilder("Transaction: ")
                                       .append(name).append(System.lineSeparator())
                                       .append("id: ").append(id).append(System.lineSeparator())
                                       .append("Service name: ").append(serviceName).append(System.lineSeparator());

            // created and updated hold seconds since the epoch; Instant's text is already in UTC,
            // and " UTC" is appended after it. A null timestamp drops its line.
            if (created != null) sb.append("Created: ").append(Instant.ofEpochSecond(created)).append(" UTC").append(System.lineSeparator());
            if (updated != null) sb.append("Last updated: ").append(Instant.ofEpochSecond(updated)).append(" UTC").append(System.lineSeparator());
            
            sb.append("Request: ").append(dsl.getMethod()).append(" ").append(dsl.getUrl()).append(System.lineSeparator())
              .append("Response: ");
            if (dsl.getResponse() != null) {
                sb.append(dsl.getResponse().getStatus()).append(" ");
                if (dsl.getResponse().getBody() != null) {
                    String responseBody = new String(dsl.getResponse().getBody());
                    // Long bodies are cut for display: a 25-character body prints as its first 20
                    // characters plus "...", 23 characters in all, while a body of exactly 20
                    // stays whole.
                    if (responseBody.length() > 20) {
                        responseBody = responseBody.substring(0, 20) + "...";
                    }
                    sb.append(responseBody);
                }
            }

            return sb.toString();
        } else {
            return this.rawDsl;
        }
    }
}
