package com.ca.codesv.protocols.transaction;

/**
 * A service of a cloud repository workspace.
 */
public class CloudService {
    /**
     * Read from the repository's JSON; null when the reply omits the field.
     */
    private Long id;
    private String name;

    public Long getId() { return id; }

    public String getName() { return name; }
}
