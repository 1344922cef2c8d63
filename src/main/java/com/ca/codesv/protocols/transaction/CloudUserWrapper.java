package com.ca.codesv.protocols.transaction;

import java.util.List;

/**
 * The cloud repository's user, with the workspaces it can reach.
 */
public class CloudUserWrapper {
    /**
     * The workspaces are nested under "user", so either level can be null when the reply leaves it
     * out.
     */
    private CloudUser user;

    public CloudUser getUser() { return user; }

    public static class CloudUser {
        private List<CloudWorkspace> cloudWorkspaces;

        public List<CloudWorkspace> getCloudWorkspaces() { return cloudWorkspaces; }
    }
}
