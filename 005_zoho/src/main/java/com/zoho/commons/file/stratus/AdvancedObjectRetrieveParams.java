/*
 * Builder for optional object-listing parameters, created through instance() and then set with
 * chained calls. getParamsAsJson emits only the values that are usable, so an unset builder
 * produces an empty JSON object.
 */
package com.zoho.commons.file.stratus;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class AdvancedObjectRetrieveParams {

    private String prefix;
    private Integer numberOfKeys;

    private AdvancedObjectRetrieveParams() {
    }

    public static AdvancedObjectRetrieveParams instance() {
        return new AdvancedObjectRetrieveParams();
    }

    public AdvancedObjectRetrieveParams prefix(String prefix) {
        this.prefix = prefix;
        return this;
    }

    public AdvancedObjectRetrieveParams numberOfKeys(Integer numberOfKeys) {
        this.numberOfKeys = numberOfKeys;
        return this;
    }

    JSONObject getParamsAsJson() {
        JSONObject jsonObject = new JSONObject();
        // A null, empty or whitespace-only prefix is left out of the JSON.
        if (StringUtils.isNotBlank(prefix)) {
            jsonObject.put("prefix", prefix);
        }
        // A null, zero or negative count is left out; for example, numberOfKeys(0) adds nothing.
        if (numberOfKeys != null && numberOfKeys > 0) {
            jsonObject.put("numberOfKeys", numberOfKeys);
        }
        return jsonObject;
    }
}
