package com.ca.codesv.protocols.transaction;

import com.ca.codesv.protocols.http.HttpConnection;
import com.ca.codesv.sdk.transaction.TransactionRule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Selects the transactions to use: of one service, or across services when the service name is
 * empty, optionally by transaction name and tags, with the https configuration to invoke them with.
 */
public class UseTransactionRule implements TransactionRule {
    private List<String> serviceNames;
    private String txnName;
    /**
     * Empty by default, so a rule built without withTags filters by no tag.
     */
    private List<String> tags = Collections.emptyList();
    private HttpConnection.HttpsConfigurationBuilder httpsConfig;

    private UseTransactionRule(String serviceName) {
        // singletonList cannot grow. A rule therefore names exactly one service, or "" for
        // cross-service.
        this.serviceNames = Collections.singletonList(serviceName);
    }

    @Override
    public List<String> getServiceNames() { return serviceNames; }

    /**
     * @return false for a cross-service rule, whose one service name is empty
     */
    @Override
    public boolean hasServices() { return !serviceNames.contains(""); }

    @Override
    public List<String> getTags() { return tags; }

    @Override
    public String getTxnName() { return txnName; }

    public HttpConnection.HttpsConfigurationBuilder getHttpsConfig() { return httpsConfig; }

    /**
     * Builds a {@link UseTransactionRule}.
     */
    public static class RuleBuilder {
        private final UseTransactionRule rule;

        /**
         * @param serviceName - the name of the service whose transactions are selected
         */
        public RuleBuilder(String serviceName) {
            rule = new UseTransactionRule(serviceName);
        }

        /**
         * @return a builder of a rule that selects transactions across services
         */
        public static RuleBuilder crossServiceBuilder() {
            // The empty name is the cross-service marker that hasServices checks for.
            return new RuleBuilder("");
        }

        public RuleBuilder forTransaction(String txnName) {
            rule.txnName = txnName;
            return this;
        }

        /**
         * @param tags - the tags that each selected transaction carries
         * @return this builder
         */
        public RuleBuilder withTags(String... tags) {
            // asList is backed by the given array, so a later change to that array changes the
            // rule's tags. With no arguments the list is empty.
            rule.tags = Arrays.asList(tags);
            return this;
        }

        public RuleBuilder withHttps(HttpConnection.HttpsConfigurationBuilder httpsConfig) {
            rule.httpsConfig = httpsConfig;
            return this;
        }

        public UseTransactionRule build() {
            // Returns the same rule object every time, so setters called after build also change
            // rules already built.
            return rule;
        }
    }
}
