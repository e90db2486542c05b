/*
 * Stand-in for the object-store SDK's encryption kinds.
 */
package com.zoho.zos.commons.entity.object;

public enum EncryptionType {
    NONE,
    SERVER_SIDE,
    CLIENT_SIDE
}
