/*
 * Exposes one container element as a name and a readable content stream.
 */
package com.zoho.commons.file.stratus;

import java.io.InputStream;

public interface Element {
    String getElementName();

    InputStream getElementContent();
}
