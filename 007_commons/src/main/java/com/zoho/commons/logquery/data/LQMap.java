/*
 * Factory returns a map view over a fresh, empty JSONObject.
 */
package com.zoho.commons.logquery.data;

import org.json.JSONObject;

public interface LQMap extends LogRecord, LogRecordBuilder {

    static LQMap instance() {
        return new LQMapImpl(new JSONObject());
    }

}
