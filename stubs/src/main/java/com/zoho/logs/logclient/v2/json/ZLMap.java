/*
 * Stand-in for the host log client's record map (ZLMap): field name to value, in insertion order.
 */
package com.zoho.logs.logclient.v2.json;

import java.util.LinkedHashMap;

public class ZLMap extends LinkedHashMap<String, Object> {
}
