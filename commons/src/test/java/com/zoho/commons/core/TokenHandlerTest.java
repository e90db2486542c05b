/*
 * Checks that a token handler hands back a stored access token while it is unexpired and fetches a
 * new one over HTTPS once it has expired. startAccounts makes a fresh key pair with keytool and
 * serves it from an in-process HttpsServer. It makes the JVM's default HTTPS socket factory trust
 * that key and publishes the server's port in the accounts.internal.domain system property. The
 * endpoint and the test share an AtomicInteger that counts successful refreshes. Expiry is forced
 * by rewriting EXPIRES_AT in the token table, and the @After hook stops the server.
 */
package com.zoho.commons.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zoho.commons.token.OAuthTokenHandler;
import com.zoho.commons.token.TokenHandler;
import com.zoho.commons.token.TokenHandlerFactory;
import com.zoho.commons.token.TokenHandlerFactory.HandlerType;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Test;

/** A token stored for a client comes back while valid and is refreshed through the accounts server once expired. */
public class TokenHandlerTest {

    /**
     * Kept in a field, not a local, so stopAccounts can stop the server even after a failed
     * assertion; it stays null if the test fails before the server starts.
     */
    private HttpsServer accounts;

    /** Local stand-in of the accounts server's token endpoint, over HTTPS with a throw-away certificate the JVM trusts. */
    private HttpsServer startAccounts(AtomicInteger refreshes) throws Exception {
        File dir = Files.createTempDirectory("zcl-accounts").toFile();
        File keyStoreFile = new File(dir, "accounts.p12");
        // Uses the keytool of the running JDK. The SAN entry for localhost lets hostname checks
        // pass for requests to localhost.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "accounts",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                .redirectErrorStream(true).start();
        // A non-zero exit means no keystore was written, so the test stops here instead of failing
        // later in KeyStore.load.
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The trust manager is built from the same keystore, so the self-signed certificate served
        // below is accepted by clients.
        tmf.init(keyStore);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // This replaces the default for every HttpsURLConnection created afterwards in this JVM,
        // not only the ones this test makes.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

        // Port 0 lets the system choose a free port, so the real port must be read back from
        // getAddress.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/oauth/v2/token", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            // Only a POST with exactly this query string, in this parameter order, succeeds. Any
            // other method or order gets a 400 invalid_client reply, so the test also checks how
            // the refresh request is built.
            boolean ok = "POST".equals(exchange.getRequestMethod())
                    && query.equals("refresh_token=rt-1&client_id=cid&client_secret=csecret&grant_type=refresh_token");
            // The counter goes up only on success, so the first refresh returns fresh-1 and a
            // second one would return fresh-2.
            byte[] body = (ok ? "{\"access_token\":\"fresh-" + refreshes.incrementAndGet() + "\",\"expires_in\":3600}" : "{\"error\":\"invalid_client\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(ok ? 200 : 400, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("accounts.internal.domain", "localhost:" + server.getAddress().getPort());
        return server;
    }

    @After
    public void stopAccounts() {
        if (accounts != null) {
            accounts.stop(0);
        }
    }

    @Test
    public void returnsValidTokenAndRefreshesExpiredOne() throws Exception {
        new CoreTestHome().install();
        CoreTestHome.schema("schema/core-postgres.sql");
        AtomicInteger refreshes = new AtomicInteger();
        accounts = startAccounts(refreshes);

        TokenHandler handler = TokenHandlerFactory.getTokenHandlerInstance(HandlerType.IAM);
        OAuthTokenHandler.OAuthClient client = new OAuthTokenHandler.OAuthClient("cid", "csecret")
                .setRefreshToken("rt-1").setAccessToken("stored").setExpiresAt(System.currentTimeMillis() + 600_000);
        long tokenId = handler.createNewToken(client);
        assertEquals(tokenId, client.getTokenId());
        assertEquals("stored", handler.getAccessToken(tokenId));
        assertEquals(0, refreshes.get());

        // Setting EXPIRES_AT to 0 puts the expiry in the past, which forces the next read to
        // refresh.
        CoreTestHome.sql("UPDATE ZCL_OAuthToken SET EXPIRES_AT = 0 WHERE TOKEN_ID = " + tokenId);
        // Taken before the refresh so that the stored expiry can be bounded on both sides: the
        // refresh happens between before and the later currentTimeMillis.
        long before = System.currentTimeMillis();
        assertEquals("fresh-1", handler.getAccessToken(tokenId));
        assertEquals(1, refreshes.get());
        // Both values are joined into one string so that a single-column query returns them. The
        // split on a space relies on the token holding no spaces.
        List<Object> stored = CoreTestHome.column("SELECT ACCESS_TOKEN || ' ' || EXPIRES_AT FROM ZCL_OAuthToken WHERE TOKEN_ID = " + tokenId);
        long expiresAt = Long.parseLong(((String) stored.get(0)).split(" ")[1]);
        assertEquals("fresh-1", ((String) stored.get(0)).split(" ")[0]);
        // expires_in 3600 s, less the 50 s buffer
        assertTrue(expiresAt >= before + 3_550_000L && expiresAt <= System.currentTimeMillis() + 3_550_000L);
        // The refreshed token is now valid, so this read must be served from storage and the
        // counter must stay at 1.
        assertEquals("fresh-1", handler.getAccessToken(tokenId));
        assertEquals(1, refreshes.get());
        // Cleanup runs only when every assertion above has passed.
        CoreTestHome.sql("DELETE FROM ZCL_OAuthToken WHERE TOKEN_ID = " + tokenId);
    }
}
