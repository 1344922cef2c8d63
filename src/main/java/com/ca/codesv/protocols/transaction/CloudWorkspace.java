/*
 * Holds one workspace's id, name and services; only the service list can also be set after the
 * object is built.
 */
package com.ca.codesv.protocols.transaction;

import java.util.List;

/**
 * A workspace of the cloud repository and its services.
 */
public class CloudWorkspace {
    private Long id;
    private String name;
    private List<CloudService> cloudServices;

    public Long getId() { return id; }

    public String getName() { return name; }

    public List<CloudService> getCloudServices() { return cloudServices; }

    public void setCloudServices(List<CloudService> cloudServices) { this.cloudServices = cloudServices; }
}
