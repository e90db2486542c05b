package com.zoho.commons.token;

import com.adventnet.persistence.DataAccessException;

public abstract class OAuthTokenHandler implements TokenHandler {

    private MomentaryTokenHandler<Long, OAuthClient> momentaryTokenHandler;

    OAuthTokenHandler() {
    }

    private OAuthClient fetchFromDB(long tokenId, boolean fetchWithLock, boolean rejectIfExpired) {
        return null;
    }

    protected abstract void refreshAccessToken(OAuthClient oAuthClient);

    protected abstract OAuthClient generateOAuthClientToken(String clientID, String clientSecret, String scopes, String serviceName);

    @Override
    public long createNewToken(TokenClient tokenClient) throws DataAccessException {
        return 0L;
    }

    @Override
    public String getAccessToken(long tokenId) throws Exception {
        // tokenId is boxed to Long here. A null client from the handler shows up as a
        // NullPointerException on the next line.
        OAuthClient oAuthClient = momentaryTokenHandler.checkValidityAndGetToken(tokenId);
        return oAuthClient.getAccessToken();
    }

    /**
     * Client id and secret are fixed at construction. Access token, refresh token and expiry can
     * change, and their setters return this for chaining.
     */
    public static class OAuthClient implements TokenHandler.TokenClient {

        /**
         * The public constructor leaves this null. getTokenId unboxes it, so calling getTokenId
         * before an id is set throws NullPointerException.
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
