/*
 * Stand-in for the object-store SDK's container element: its content (reads) or the stream that
 * becomes its content on close (writes).
 */
package com.zoho.zos.commons.entity.element;

import java.io.InputStream;
import java.io.OutputStream;

public class ZOSElement {

    private final String elementName;
    private InputStream elementContent;
    private OutputStream elementData;

    public ZOSElement(String elementName) {
        this.elementName = elementName;
    }

    public String getElementName() {
        return elementName;
    }

    public InputStream getElementContent() {
        return elementContent;
    }

    public void setElementContent(InputStream elementContent) {
        this.elementContent = elementContent;
    }

    public OutputStream getElementData() {
        return elementData;
    }

    public void setElementData(OutputStream elementData) {
        this.elementData = elementData;
    }
}
