package com.zoho.commons.token;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

public abstract class OAuthTokenHandler implements TokenHandler {

    private static final String TABLE = "ZCL_OAuthToken";

    /**
     * A stored token is valid until its expiry; an expired one is refreshed once, under the row lock, by the bean's new
     * transaction, which stores the new access token and expiry.
     */
    private MomentaryTokenHandler<Long, OAuthClient> momentaryTokenHandler = new MomentaryTokenHandler<>(
            (tokenId, fetchWithLock) -> fetchFromDB(tokenId, fetchWithLock, true),
            tokenId -> {
                try {
                    DataObject tokenDO = fetchRow(tokenId, true);
                    OAuthClient oAuthClient = toClient(tokenDO.getRow(TABLE));
                    refreshAccessToken(oAuthClient);
                    Row row = tokenDO.getRow(TABLE);
                    row.set("ACCESS_TOKEN", oAuthClient.getAccessToken());
                    row.set("EXPIRES_AT", oAuthClient.getExpiresAt());
                    DataAccess.update(tokenDO);
                    return oAuthClient;
                } catch (DataAccessException e) {
                    throw new RuntimeException(e);
                }
            });

    OAuthTokenHandler() {
    }

    private OAuthClient fetchFromDB(long tokenId, boolean fetchWithLock, boolean rejectIfExpired) {
        try {
            OAuthClient oAuthClient = toClient(fetchRow(tokenId, fetchWithLock).getRow(TABLE));
            return rejectIfExpired && oAuthClient.getExpiresAt() <= System.currentTimeMillis() ? null : oAuthClient;
        } catch (DataAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static DataObject fetchRow(long tokenId, boolean fetchWithLock) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(new Table(TABLE));
        selectQuery.addSelectColumn(new Column(TABLE, "*"));
        selectQuery.setCriteria(new Criteria(new Column(TABLE, "TOKEN_ID"), tokenId, QueryConstants.EQUAL));
        selectQuery.setLock(fetchWithLock);
        DataObject tokenDO = DataAccess.get(selectQuery);
        if (tokenDO.getRow(TABLE) == null) {
            throw new IllegalArgumentException("No token stored with id " + tokenId);
        }
        return tokenDO;
    }

    private static OAuthClient toClient(Row row) {
        return new OAuthClient(row.getLong("TOKEN_ID"), row.getString("CLIENT_ID"), row.getString("CLIENT_SECRET"))
                .setRefreshToken(row.getString("REFRESH_TOKEN"))
                .setAccessToken(row.getString("ACCESS_TOKEN"))
                .setExpiresAt(row.getLong("EXPIRES_AT"));
    }

    protected abstract void refreshAccessToken(OAuthClient oAuthClient);

    protected abstract OAuthClient generateOAuthClientToken(String clientID, String clientSecret, String scopes, String serviceName);

    @Override
    public long createNewToken(TokenClient tokenClient) throws DataAccessException {
        OAuthClient oAuthClient = (OAuthClient) tokenClient;
        Row row = new Row(TABLE);
        row.set("CLIENT_ID", oAuthClient.getClientId());
        row.set("CLIENT_SECRET", oAuthClient.getClientSecret());
        row.set("REFRESH_TOKEN", oAuthClient.getRefreshToken());
        row.set("ACCESS_TOKEN", oAuthClient.getAccessToken());
        row.set("EXPIRES_AT", oAuthClient.getExpiresAt());
        WritableDataObject tokenDO = new WritableDataObject();
        tokenDO.addRow(row);
        DataAccess.update(tokenDO);
        oAuthClient.tokenId = row.getLong("TOKEN_ID");
        return oAuthClient.tokenId;
    }

    @Override
    public String getAccessToken(long tokenId) throws Exception {
        // tokenId is boxed to Long here. An unknown id throws IllegalArgumentException.
        OAuthClient oAuthClient = momentaryTokenHandler.checkValidityAndGetToken(tokenId);
        return oAuthClient.getAccessToken();
    }

    /**
     * Client id and secret are fixed at construction. Access token, refresh token and expiry can
     * change, and their setters return this for chaining.
     */
    public static class OAuthClient implements TokenHandler.TokenClient {

        /**
         * The public constructor leaves this null until createNewToken stores the client. getTokenId
         * unboxes it, so calling getTokenId before that throws NullPointerException.
         */
        private Long tokenId;
        private final String clientId;
        private final String clientSecret;
        private String accessToken;

        private String refreshToken;

        /**
         * Stays 0 until setExpiresAt is called.
         */
        private long expiresAt;

        /**
         * The only constructor that sets tokenId.
         */
        private OAuthClient(long tokenId, String clientId, String clientSecret) {
            this.tokenId = tokenId;
            this.clientId = clientId;
            this.clientSecret = clientSecret;
        }

        /**
         * Creates an OAuth Client with the given Client Id and Client Secret
         *
         * @param clientId ClientId generated from OAuth Dashboard
         * @param clientSecret ClientSecret generated from OAuth Dashboard
         */
        public OAuthClient(String clientId, String clientSecret) {
            this.clientId = clientId;
            this.clientSecret = clientSecret;
        }

        @Override
        public long getTokenId() {
            return tokenId;
        }

        /**
         * Returns the ClientId generated from OAuth Dashboard
         *
         * @return Client Id generated from OAuth Dashboard
         */
        public String getClientId() {
            return clientId;
        }

        /**
         * Returns the Client Secret generated from OAuth Dashboard
         *
         * @return Client Secret generated from OAuth Dashboard
         */
        public String getClientSecret() {
            return clientSecret;
        }

        /**
         * Returns the Access Token generated from IAM
         *
         * @return Access Token generated from IAM
         */
        public String getAccessToken() {
            return accessToken;
        }

        /**
         * Sets the access token and returns the OAuth Client with the set token
         *
         * @param accessToken AccessToken generated from IAM
         * @return OAuth Client with the set AccessToken
         */
        public OAuthClient setAccessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        /**
         * Returns the Refresh Token generated from IAM
         *
         * @return Refresh Token generated from IAM
         */
        public String getRefreshToken() {
            return refreshToken;
        }

        /**
         * Sets the Refresh Token generated from IAM
         *
         * @param refreshToken RefreshToken generated from IAM
         * @return OAuth Client with the set RefreshToken
         */
        public OAuthClient setRefreshToken(String refreshToken) {
            this.refreshToken = refreshToken;
            return this;
        }

        /**
         * @return time in milliseconds at which the access token expires
         */
        public long getExpiresAt() {
            return expiresAt;
        }

        public OAuthClient setExpiresAt(long expiresAt) {
            this.expiresAt = expiresAt;
            return this;
        }

    }

}
