/*
 * Stand-in for the object-store SDK's REST container-element resource.
 */
package com.zoho.zos.sdk.application.rest.resources;

public class ElementResource extends ContainerResource {

    private final String elementName;

    public ElementResource(String bucketName, String containerName, String containerVersion, String elementName) {
        super(bucketName, containerName, containerVersion);
        this.elementName = elementName;
    }

    public String getElementName() {
        return elementName;
    }
}
