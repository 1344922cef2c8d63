package com.ca.codesv.protocols.transaction;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

/**
 * A transaction as the cloud repository stores it; its DSL is a JSON object. To upload one, set
 * its name and DSL.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CloudTransaction {
    /**
     * Reply fields with no matching field here are ignored instead of failing the read, because
     * ignoreUnknown is set.
     */
    private Long id;
    private String name;
    private String serviceName;
    private List<String> tags;
    /**
     * Epoch seconds, not milliseconds; null when the reply omits it.
     */
    private Long created;
    private Long updated;
    private String createdBy;
    private String updatedBy;
    private String link;
    /**
     * Kept as a raw JSON tree, not as a CodeSvDsl. Turning it into a transaction takes a separate
     * parse of its text.
     */
    private JsonNode dsl;

    public Long getId() { return id; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getServiceName() { return serviceName; }

    public List<String> getTags() { return tags; }

    /**
     * @return the time of creation in epoch seconds
     */
    public Long getCreated() { return created; }

    /**
     * @return the time of the last update in epoch seconds
     */
    public Long getUpdated() { return updated; }

    public String getCreatedBy() { return createdBy; }

    public String getUpdatedBy() { return updatedBy; }

    public String getLink() { return link; }

    /**
     * @return the DSL, whose toString() gives its JSON text
     */
    public JsonNode getDsl() { return dsl; }

    public void setDsl(JsonNode dsl) { this.dsl = dsl; }
}
