/*
 * Nested maps reuse LogRecordImpl's keyed accessors over one JSONObject.
 */
package com.zoho.commons.logquery.data;

import org.json.JSONObject;

public class LQMapImpl extends LogRecordImpl implements LQMap {

    public LQMapImpl( JSONObject lqMap ) {
        super (lqMap);
    }
}
