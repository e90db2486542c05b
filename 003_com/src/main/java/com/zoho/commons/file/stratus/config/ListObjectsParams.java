package com.zoho.commons.file.stratus.config;

import zoho.internal.commons.file.startus.config.ListObjectsParamsImpl;

/**
 * The <code>ListObjectsParams</code> interface represents a configuration for listing objects in a bucket.
 * It provides methods to specify various parameters such as prefix, max keys, continuation token, etc.
 */
public interface ListObjectsParams {

    /**
     * Sets the prefix for filtering objects in a bucket.
     *
     * @param prefix the prefix for filtering objects
     * @return the updated <code>ListObjectsParams</code> instance
     */
    ListObjectsParams prefix(String prefix);

    /**
     * Sets the maximum number of keys to be returned in the object listing.
     *
     * @param maxKeys the maximum number of keys to be returned
     * @return the updated <code>ListObjectsParams</code> instance
     */
    ListObjectsParams numberOfKeys(int maxKeys);

    /**
     * Sets the starting point for listing objects in a bucket.
     *
     * @param index the index to start listing objects from
     * @return the updated <code>ListObjectsParams</code> instance
     */
    ListObjectsParams startAt(int index);

    /**
     * Sets whether the objects should be sorted in ascending order.
     *
     * @param ascendingOrder true for ascending order, false otherwise
     * @return the updated <code>ListObjectsParams</code> instance
     */
    ListObjectsParams ascendingSort(boolean ascendingOrder);

    /**
     * Sets whether metadata associated with each object should be retrieved.
     *
     * @param retrieveMetaData true to retrieve metadata, false otherwise
     * @return the updated <code>ListObjectsParams</code> instance
     */
    ListObjectsParams retrieveMeta(boolean retrieveMetaData);

    /**
     * Sets the continuation token for resuming object listing.
     *
     * @param continuationToken the continuation token for resuming object listing
     * @return the updated <code>ListObjectsParams</code> instance
     */
    ListObjectsParams continuationToken(String continuationToken);

    /**
     * Creates a new instance of the <code>ListObjectsParams</code> interface.
     *
     * @return a new <code>ListObjectsParams</code> instance
     */
    static ListObjectsParams newInstance() {
        // Each call returns a new ListObjectsParamsImpl, so options set on one listing request are
        // not carried into the next. Every setter is typed to return ListObjectsParams, so a
        // request can be built as one chain, for example
        // newInstance().prefix(p).numberOfKeys(100).startAt(0). The implementation sits in an
        // internal package, so callers go through this factory.
        return new ListObjectsParamsImpl();
    }
}
