package com.zoho.commons.methodmonitor.client.dataholder;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ImportData is a data holder class that represents the result of an import study operation.
 * It tracks which requests were successfully imported and which were skipped.
 * 
 * ImportData is serialized to JSON via toJSON().
 * 
 * Not thread safe.
 */
public class ImportData {

    private final Set<String> importedRequests;
    private final Set<String> skippedRequests;

    /**
     * Creates an ImportData instance with import results.
     * 
     * @param importedRequests Set of request URIs successfully imported (maybe null)
     * @param skippedRequests Set of request URIs skipped during import (maybe null)
     */
    public ImportData(Collection<String> importedRequests, Collection<String> skippedRequests) {
        // Inputs are copied into new sets, so later changes to the caller's collections do not
        // reach this object; duplicates collapse and null becomes an empty set.
        this.importedRequests = importedRequests != null ? new HashSet<>(importedRequests) : new HashSet<>();
        this.skippedRequests = skippedRequests != null ? new HashSet<>(skippedRequests) : new HashSet<>();
    }

    /**
     * Returns the set of successfully imported request URIs.
     * 
     * @return Set of imported request URIs
     */
    public Set<String> getImportedRequests() {
        // This returns the internal set itself, so changes to it alter the counts and the toJSON
        // output.
        return importedRequests;
    }

    /**
     * Returns the set of skipped request URIs.
     * 
     * @return Set of skipped request URIs
     */
    public Set<String> getSkippedRequests() {
        return skippedRequests;
    }

    /**
     * Returns count of successfully imported requests.
     * 
     * @return Number of imported requests
     */
    public int getImportedCount() {
        return importedRequests.size();
    }

    /**
     * Returns count of skipped requests.
     * 
     * @return Number of skipped requests
     */
    public int getSkippedCount() {
        return skippedRequests.size();
    }

    /**
     * Serializes this ImportData to a JSONObject.
     * 
     * @return JSONObject with importedRequests and skippedRequests JSON arrays
     */
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        // HashSet order is unspecified, so the order of the JSON arrays is arbitrary and may
        // differ between runs.
        result.put("importedRequests", new JSONArray(importedRequests));
        result.put("skippedRequests", new JSONArray(skippedRequests));
        return result;
    }
}
