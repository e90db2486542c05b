/*
 * Refreshes an OAuth access token by posting the stored refresh token, client id and secret to the
 * token endpoint on the accounts.internal.domain host. It copies the returned access token and
 * expiry into the client object, which OAuthTokenHandler's refresh function then writes back to
 * its table.
 */
package com.zoho.commons.token;

import com.zoho.conf.Configuration;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.json.JSONTokener;

public class IAMOAuthHandler extends OAuthTokenHandler {

    /**
     * The constructor is package-private, so instances are made only inside this package, as
     * TokenHandlerFactory does.
     */
    IAMOAuthHandler() {
    }

    @Override
    protected void refreshAccessToken(OAuthClient oAuthClient) {
        StringBuilder urlToExecuteBuilder
                = new StringBuilder("https://")
                .append(Configuration.getString("accounts.internal.domain"))
                .append("/oauth/v2/token?")
                .append("refresh_token=")
                .append(oAuthClient.getRefreshToken())
                .append("&client_id=")
                .append(oAuthClient.getClientId())
                .append("&client_secret=")
                .append(oAuthClient.getClientSecret())
                .append("&grant_type=refresh_token");
        try {
            URL url = new URL(urlToExecuteBuilder.toString());
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            // The try-with-resources closes the response stream; an error HTTP status makes
            // getInputStream throw IOException.
            try (InputStream inputStream = conn.getInputStream()) {
                JSONObject jsonObject = new JSONObject(new JSONTokener(inputStream));
                // A missing access_token or expires_in makes org.json throw; if only expires_in is
                // missing, the new access token is already set on the client.
                oAuthClient.setAccessToken(jsonObject.getString("access_token")); // NO I18N
                // expires_in is in seconds. For example, expires_in 3600 at time T (ms) gives an
                // expiry of T + 3550 s.
                oAuthClient.setExpiresAt(System.currentTimeMillis() + (jsonObject.getInt("expires_in") - 50) * 1000L); // NO I18N// 50 is a buffer in the expiry time
            }
        } catch (MalformedURLException ex) {
            // Both failures become unchecked so that the refresh Function handed to
            // MomentaryTokenHandler can propagate them.
            throw new RuntimeException(ex);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    protected OAuthClient generateOAuthClientToken(String clientID, String clientSecret, String scopes, String serviceName) {
        // ToDO add logic to generate client
        return null;
    }
}
