/*
 * Stand-in for the object-store SDK's bucket CORS configuration.
 */
package com.zoho.zos.sdk.application.pojo.cors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CORSConfiguration {

    private final List<CorsRule> corsRules;

    public CORSConfiguration(List<CorsRule> corsRules) {
        this.corsRules = Collections.unmodifiableList(new ArrayList<>(corsRules));
    }

    public List<CorsRule> corsRules() {
        return corsRules;
    }
}
