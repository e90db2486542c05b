/*
 * Stand-in for the object-store SDK's REST operation kinds.
 */
package com.zoho.zos.sdk.application.rest;

public enum OperationType {
    HEAD_OBJECT,
    GET_OBJECT,
    PUT_OBJECT,
    DELETE_OBJECT,
    HEAD_BUCKET,
    ADD_ELEMENT,
    GET_ELEMENT,
    GET_CONTAINER,
    ZIP_OBJECTS
}
