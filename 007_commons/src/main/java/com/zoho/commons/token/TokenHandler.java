package com.zoho.commons.token;

import com.adventnet.persistence.DataAccessException;

public interface TokenHandler {
    /**
     * <p>
     * Creates a token entry for the given client
     * </p>
     *
     * @param tokenClient information regarding the client being stored
     * @return tokenId
     * @throws DataAccessException if some error while adding the client
     */
    long createNewToken(TokenClient tokenClient) throws DataAccessException;

    /**
     * Looks up the access token by the id that createNewToken returned.
     */
    String getAccessToken(long tokenId) throws Exception;

    interface TokenClient {
        /**
         * Id returned by createNewToken for this client.
         */
        long getTokenId();
    }
}
