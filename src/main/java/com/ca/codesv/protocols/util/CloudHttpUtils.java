/*
 * Talks to a cloud repository over an HTTP API: it checks credentials, lists the configured
 * workspaces with their services, fetches transactions and posts new ones. Each request method
 * builds a client over one shared static connection pool. Each request carries a Basic
 * authorization header made from the config's API key and secret key, and JSON replies are parsed
 * with one shared ObjectMapper. The workspace lookup calls the service lookup once for each
 * workspace it keeps, so services are attached before the list is returned. The fetch and post
 * methods retry up to the configured count and turn exhausted retries, I/O errors and
 * authentication errors into TransactionException.
 */
package com.ca.codesv.protocols.util;

import com.ca.codesv.protocols.transaction.CloudApiResponse;
import com.ca.codesv.protocols.transaction.CloudService;
import com.ca.codesv.protocols.transaction.CloudTransaction;
import com.ca.codesv.protocols.transaction.CloudTransactionWrapper;
import com.ca.codesv.protocols.transaction.CloudUserWrapper;
import com.ca.codesv.protocols.transaction.CloudWorkspace;
import com.ca.codesv.protocols.transaction.TransactionException;
import com.ca.codesv.sdk.CloudRepositoryConfig;
import com.ca.codesv.sdk.transaction.TransactionRule;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless static helpers; the only shared state is the pool, the logger and the mapper below,
 * all set once at class load.
 */
public class CloudHttpUtils {

    /**
     * Built once when the class loads and shared by every client from getClient, so the
     * 50-connection limits below bound all requests made through this class together.
     */
    private static PoolingHttpClientConnectionManager connectionManager = poolingHttpClientConnectionManager();
    private static Logger logger = LoggerFactory.getLogger(CloudHttpUtils.class);
    /**
     * One mapper serves every method; it is only used to read and write values here, never
     * reconfigured.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Each call builds a new client but reuses the shared pool, so connections are pooled across
     * calls; cookies are off, so no session state carries from one request to the next.
     */
    public static CloseableHttpClient getClient() {
        return HttpClientBuilder.create().setConnectionManager(connectionManager).disableCookieManagement().build();
    }

    /**
     * Makes a single attempt with no retries and reports the result as a boolean: true only for
     * status 200. Any other status, I/O error or authentication error gives false.
     */
    public static boolean connectionPropertiesAreValid(CloudRepositoryConfig config) {
        CloseableHttpClient client = getClient();

        try {
            String url = config.validateAndGetUri();
            // The API path is appended to the configured URI with no separator added, as in every
            // method here.
            HttpGet httpGet = new HttpGet(url + "api/v1/user");
            UsernamePasswordCredentials creds =
                    new UsernamePasswordCredentials(config.getApiKey(), config.getSecretKey());
            // Builds the Basic authorization header up front from the API key as user name and the
            // secret key as password, so no challenge round trip is needed.
            httpGet.addHeader(new BasicScheme().authenticate(creds, httpGet, null));
            CloseableHttpResponse response = client.execute(httpGet);
            if (response.getStatusLine().getStatusCode() == 200) {
                // The body is discarded on success so the pooled connection can be released.
                EntityUtils.consumeQuietly(response.getEntity());
                return true;
            } else {

                logger.error("Error connectiong to cloud repository: " + EntityUtils.toString(response.getEntity()));
                return false;
            }
        } catch (IOException e) {
            logger.error("Problem with getting workspace information from the cloud repository {}", e);
            return false;
        } catch (AuthenticationException e) {
            logger.error("Problem with getting workspace information from the cloud repository {}", e);
            return false;
        }
    }

    /**
     * Returns an empty list for a null config. Otherwise it fetches the user record, keeps only
     * the workspaces whose names appear in the config, and fills each kept workspace with its
     * services through getServiceInfo.
     */
    public static List<CloudWorkspace> getCloudWorkspacesInformation(CloudRepositoryConfig config) {
        if (config == null) {
            return Collections.emptyList();
        }

        CloseableHttpClient client = getClient();

        try {
            String url = config.validateAndGetUri();
            HttpGet httpGet = new HttpGet(url + "api/v1/user");
            UsernamePasswordCredentials creds =
                    new UsernamePasswordCredentials(config.getApiKey(), config.getSecretKey());
            httpGet.addHeader(new BasicScheme().authenticate(creds, httpGet, null));

            // A negative retry setting counts as 0. With a setting of 2 the loop tries i = 0, 1
            // and 2, which is three requests in all; with 0 it makes one request.
            int repeatCounter = (config.getRepeatOnConnectionFail() > 0) ? config.getRepeatOnConnectionFail() : 0;
            CloseableHttpResponse response = null;
            // The loop ends only by a break on status 200 or by a throw on the last attempt, so
            // after it the response is a 200 reply and is not null.
            for (int i = 0; i <= repeatCounter; i++) {
                try {
                    response = client.execute(httpGet);
                } catch (Exception e) {
                    if (i == repeatCounter) {
                        // TransactionException must be unchecked, since it is thrown without a
                        // throws clause; it is not caught by the IOException and
                        // AuthenticationException handlers below and reaches the caller unwrapped.
                        throw new TransactionException("Failed to get workspace information after " + repeatCounter + " retries.");
                    } else {
                        logger.warn("Fetching workspace information (retrying ... " + (i + 1) + ")");
                        continue;
                    }
                }
                // A non-200 reply is retried like a connection failure; its body is read and
                // dropped, so that its connection goes back to the pool.
                if (response.getStatusLine().getStatusCode() == 200) {
                    logger.info("Workspace information fetched successfully.");
                    break;
                }
                EntityUtils.consumeQuietly(response.getEntity());
                if (i == repeatCounter) {
                    throw new TransactionException("Failed to get workspace information after " + repeatCounter + " retries.");
                } else {
                    logger.warn("Fetching workspace information (retrying ... " + (i + 1) + ")");
                }
            }
            String responseBody = EntityUtils.toString(response.getEntity());
            CloudApiResponse<CloudUserWrapper> apiResponse =
                    mapper.readValue(responseBody, new TypeReference<CloudApiResponse<CloudUserWrapper>>() {
                    });
            // A 200 reply without a result or user is treated as an error rather than as an empty
            // list.
            if (apiResponse.getResult() == null || apiResponse.getResult().getUser() == null) {
                throw new TransactionException("Cloud server response doesnt have workspace information");
            }
            List<CloudWorkspace> cloudWorkspaces = apiResponse.getResult().getUser().getCloudWorkspaces();
            // Warns about the configured names before filtering, so missing workspaces are
            // reported even when the returned list is empty.
            showWarningIfWorkspaceNotExist(config, cloudWorkspaces);
            // The result follows the server's order, not the config's. A configured name that is
            // missing on the server simply yields no entry.
            List<CloudWorkspace> workspacesToUse = cloudWorkspaces.stream()
                    .filter(w -> w != null && config.getWorkspaces().contains(w.getName()))
                    .collect(Collectors.toList());

            for (CloudWorkspace workspace : workspacesToUse) {
                // Costs one more authenticated request per kept workspace; an exception here
                // aborts the whole lookup.
                workspace.setCloudServices(getServiceInfo(workspace, config));
            }
            return workspacesToUse;

        } catch (IOException e) {
            logger.error("Problem with getting workspace information from the cloud repository {}", e);
            throw new TransactionException("Problem with getting workspace information from the cloud repository", e);
        } catch (AuthenticationException e) {
            logger.error("Problem with getting workspace information from the cloud repository {}", e);
            throw new TransactionException("Problem with getting workspace information from the cloud repository", e);
        }

    }

    /**
     * Returns an empty list when either argument is null; otherwise it uses the same retry loop
     * and error handling as the workspace lookup.
     */
    public static List<CloudService> getServiceInfo(CloudWorkspace workspace, CloudRepositoryConfig config) {
        if (config != null && workspace != null) {
            CloseableHttpClient client = getClient();
            try {
                String url = config.validateAndGetUri();
                StringBuilder requestUrl = new StringBuilder(url);

                // Requests page 0 with the limit set as shown, keyed by the workspace id.
                requestUrl.append(String.format("api/v1/workspaces/%s/services?page=0&limit=-1", workspace.getId()));

                HttpGet httpGet = new HttpGet(requestUrl.toString());
                UsernamePasswordCredentials creds =
                        new UsernamePasswordCredentials(config.getApiKey(), config.getSecretKey());
                httpGet.addHeader(new BasicScheme().authenticate(creds, httpGet, null));

                int repeatCounter = (config.getRepeatOnConnectionFail() > 0) ? config.getRepeatOnConnectionFail() : 0;
                CloseableHttpResponse response = null;
                for (int i = 0; i <= repeatCounter; i++) {
                    try {
                        response = client.execute(httpGet);
                    } catch (Exception e) {
                        if (i == repeatCounter) {
                            throw new TransactionException("Failed to get service information after " + repeatCounter + " retries.");
                        } else {
                            logger.warn("Fetching service information (retrying ... " + (i + 1) + ")");
                            continue;
                        }
                    }
                    if (response.getStatusLine().getStatusCode() == 200) {
                        logger.info("Service information fetched successfully.");
                        break;
                    }
                    EntityUtils.consumeQuietly(response.getEntity());
                    if (i == repeatCounter) {
                        throw new TransactionException("Failed to get service information after " + repeatCounter + " retries.");
                    } else {
                        logger.warn("Fetching service information (retrying ... " + (i + 1) + ")");
                    }
                }
                String responseBody = EntityUtils.toString(response.getEntity());
                CloudApiResponse<List<CloudService>> apiResponse =
                        mapper.readValue(responseBody, new TypeReference<CloudApiResponse<List<CloudService>>>() {
                        });
                // Only a missing result is an error; an empty result list is returned as is.
                if (apiResponse.getResult() == null) {
                    throw new TransactionException("Cloud server response doesnt have service information");
                }
                return apiResponse.getResult();

            } catch (IOException e) {
                logger.error("Problem with getting services information from the cloud repository {}", e);
                throw new TransactionException("Problem with getting services information from the cloud repository", e);
            } catch (AuthenticationException e) {
                logger.error("Problem with getting services information from the cloud repository {}", e);
                throw new TransactionException("Problem with getting services information from the cloud repository", e);
            }
        }
        return Collections.emptyList();
    }


    /**
     * Unlike the other lookups, it returns the whole response envelope rather than its result, and
     * it returns null, not an empty value, for a null config. The rule must not be null, since its
     * tags and name are read without a check.
     */
    public static CloudApiResponse<List<CloudTransaction>> getTransactionsFromSingleRepoAndService(
            CloudRepositoryConfig config, TransactionRule rule, Long workspaceId, Long serviceId, String type) {

        if (config == null) {
            return null;
        }
        CloseableHttpClient client = getClient();

        try {
            String url = config.validateAndGetUri();
            StringBuilder requestUrl = new StringBuilder(url);

            // With a service id the transactions are filtered by that service; without one, the
            // whole workspace is queried. The type is appended as given, unencoded.
            if (serviceId != null) {
                requestUrl.append(String.format(
                        "api/v1/workspaces/%s/transactions?serviceId=%s&page=0&limit=-1&type=" + type,
                        workspaceId, serviceId));
            } else {
                requestUrl.append(String.format(
                        "api/v1/workspaces/%s/transactions?page=0&limit=-1&type=" + type, workspaceId));
            }
            // Tags are joined with commas and then URL-encoded as one value: tags a and b c give
            // a,b c, which becomes a%2Cb+c.
            if (rule.getTags() != null && !rule.getTags().isEmpty()) {
                requestUrl.append("&tags=");
                requestUrl.append(URLEncoder.encode(StringUtils.join(rule.getTags(), ","), "UTF-8"));
            }
            // The transaction name goes out as the query parameter, URL-encoded.
            if (rule.getTxnName() != null) {
                requestUrl.append("&query=");
                requestUrl.append(URLEncoder.encode(rule.getTxnName(), "UTF-8"));
            }

            // The header is computed once and reused on every retry of the same request object.
            HttpGet httpGet = new HttpGet(requestUrl.toString());
            UsernamePasswordCredentials creds =
                    new UsernamePasswordCredentials(config.getApiKey(), config.getSecretKey());
            httpGet.addHeader(new BasicScheme().authenticate(creds, httpGet, null));

            int repeatCounter = (config.getRepeatOnConnectionFail() > 0) ? config.getRepeatOnConnectionFail() : 0;
            CloseableHttpResponse response = null;
            for (int i = 0; i <= repeatCounter; i++) {

                try {
                    response = client.execute(httpGet);
                } catch (Exception e) {
                    if (i == repeatCounter) {
                        throw new TransactionException("Failed to get transaction information after " + repeatCounter + " retries.");
                    } else {
                        logger.warn("Fetching transaction information (retrying ... " + (i + 1) + ")");
                        continue;
                    }
                }
                if (response.getStatusLine().getStatusCode() == 200) {
                    logger.info("Transaction information fetched successfully.");
                    break;
                }
                EntityUtils.consumeQuietly(response.getEntity());
                if (i == repeatCounter) {
                    throw new TransactionException("Failed to get transaction information after " + repeatCounter + " retries.");
                } else {
                    logger.warn("Fetching transaction information (retrying ... " + (i + 1) + ")");
                }
            }
            // Reached only with a 200 reply, per the loop above; reading the body fully also frees
            // its connection.
            String responseBody = EntityUtils.toString(response.getEntity());
            return mapper.readValue(responseBody,
                    new TypeReference<CloudApiResponse<List<CloudTransaction>>>(){});
        } catch (IOException e) {
            logger.error("Problem with getting transactions from the cloud repository {}", e);
            throw new TransactionException("Problem with getting transactions from the cloud repository", e);
        } catch (AuthenticationException e) {
            logger.error("Problem with getting transactions from the cloud repository {}", e);
            throw new TransactionException("Problem with getting transactions from the cloud repository", e);
        }
    }

    /**
     * Posts one transaction to the given workspace and service and logs the link of each
     * transaction the server returns. It does nothing if any of the first four arguments is null;
     * tags may be null or empty.
     */
    public static void sendTransaction(CloudRepositoryConfig config, CloudWorkspace workspace,
                                       CloudService service, CloudTransaction transaction, String[] tags) {
        if (config != null && workspace != null && service != null && transaction != null) {


            CloseableHttpClient client = getClient();

            try {
                String url = config.validateAndGetUri();
                StringBuilder requestUrl = new StringBuilder(url);

                // Unlike the transaction lookup, no type parameter is sent; optional tags are
                // encoded the same way as there.
                requestUrl.append(String.format(
                        "api/v1/workspaces/%s/transactions?serviceId=%s&page=0&limit=-1",
                        workspace.getId(), service.getId()));
                if (tags != null && tags.length > 0) {
                    requestUrl.append("&tags=");
                    requestUrl.append(URLEncoder.encode(StringUtils.join(tags, ","), "UTF-8"));
                }
                HttpPost httpPost = new HttpPost(requestUrl.toString());
                UsernamePasswordCredentials creds =
                        new UsernamePasswordCredentials(config.getApiKey(), config.getSecretKey());
                httpPost.addHeader(new BasicScheme().authenticate(creds, httpPost, null));

                // The server expects a list, so the single transaction is wrapped in a singleton
                // list inside the wrapper object.
                httpPost.setEntity(new StringEntity(mapper.writeValueAsString(new CloudTransactionWrapper(
                        Collections.singletonList(transaction)))));
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                // Each retry sends the same request with the same body again, so the server may
                // see the transaction more than once.
                int repeatCounter = (config.getRepeatOnConnectionFail() > 0) ? config.getRepeatOnConnectionFail() : 0;
                for (int i = 0; i <= repeatCounter; i++) {
                    // Declared inside the loop, since only a 200 reply is used and it is fully
                    // handled before the break.
                    CloseableHttpResponse response;
                    try {
                        response = client.execute(httpPost);
                    } catch (Exception e) {
                        if (i == repeatCounter) {
                            throw new TransactionException("Failed to create transaction after " + repeatCounter + " retries.");
                        } else {
                            logger.warn("Creating transaction (retrying ... " + (i + 1) + ")");
                            continue;
                        }
                    }
                    // On 200 the body is parsed only for logging; a null result still counts as
                    // success and ends the loop.
                    if (response.getStatusLine().getStatusCode() == 200) {
                        String responseBody = EntityUtils.toString(response.getEntity());
                        CloudApiResponse<List<CloudTransaction>> apiResponse = mapper.readValue(responseBody,
                                new TypeReference<CloudApiResponse<List<CloudTransaction>>>() {});
                        if (apiResponse.getResult() != null) {
                            for (int k = 0; k < apiResponse.getResult().size(); k++) {
                                String link = apiResponse.getResult().get(k).getLink();
                                logger.info("Transaction created successfully: {}", link);
                            }
                        }
                        break;
                    }
                    // As in the lookups, a non-200 reply has its body dropped so its connection
                    // returns to the pool before the next attempt.
                    EntityUtils.consumeQuietly(response.getEntity());
                    if (i == repeatCounter) {
                        throw new TransactionException("Failed to create transaction after " + repeatCounter + " retries.");
                    } else {
                        logger.warn("Creating transaction (retrying ... " + (i + 1) + ")");
                    }
                }


            } catch (IOException e) {
                logger.error("Problem with sending transaction to the cloud repository {}", e);
                throw new TransactionException("Problem with sending transaction to the cloud repository:", e);
            } catch (AuthenticationException e) {
                logger.error("Problem with sending transaction to the cloud repository {}", e);
                throw new TransactionException("Problem with sending transaction to the cloud repository:", e);
            }
        }
    }

    /**
     * Only logs; it never throws for missing workspaces and has no effect on which workspaces are
     * returned. A null config or list is ignored.
     */
    private static void showWarningIfWorkspaceNotExist(CloudRepositoryConfig config, List<CloudWorkspace> allWorkspaces) {
        if (config == null || allWorkspaces == null) {
            return;
        }
        // Each configured name is checked against the full server list, so the cost grows with
        // configured names times server workspaces.
        for (String workspaceName : config.getWorkspaces()) {
            // Names are compared exactly, case included, which matches the filter in the workspace
            // lookup. Null entries are skipped as there; a workspace with a null name would throw.
            if (!allWorkspaces.stream().anyMatch(w -> w != null && w.getName().equals(workspaceName))) {
                logger.warn("Workspace {} not found.", workspaceName);
            }
        }
    }

    /**
     * Builds the pool shared by all clients of this class.
     */
    private static PoolingHttpClientConnectionManager poolingHttpClientConnectionManager() {
        PoolingHttpClientConnectionManager result = new PoolingHttpClientConnectionManager();
        // Both limits are 50, so one route can take the whole pool; the 51st concurrent request
        // waits for a connection to be released.
        result.setDefaultMaxPerRoute(50);
        result.setMaxTotal(50);
        return result;
    }
}
