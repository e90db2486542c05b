/*
 * Represents a named, versioned container inside a bucket that holds separately written elements,
 * filled through putElement or replaceElement streams and combined by mergeElements into one
 * object.
 */
package com.zoho.commons.file.stratus;

import com.zoho.zos.sdk.application.exception.ZOSException;

import java.io.OutputStream;
import java.util.List;

import org.json.JSONObject;

public interface Container {
  
  String getContainerName();

  String getVersion();

  JSONObject getMetaData();

  List<Element> getElements() throws ZOSException;

  Element getElement(String elementName) throws ZOSException;

  OutputStream putElement(String elementName) throws ZOSException;

  OutputStream replaceElement(String elementName) throws ZOSException;

  void deleteElement(String elementName) throws ZOSException;

  ObjectInfoWithContent mergeElements(String mergedFileName) throws ZOSException;

  /**
   * doUploadPartDelete is a caller choice that the single-argument overload leaves to the
   * implementation.
   */
  ObjectInfoWithContent mergeElements(String mergedFileName, boolean doUploadPartDelete) throws ZOSException;
}
