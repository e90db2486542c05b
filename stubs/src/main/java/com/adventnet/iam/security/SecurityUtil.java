/*
 * Stand-in for the host's security utilities: the inter-service call signature (an HMAC-SHA256
 * over the current time with a per-process key).
 */
package com.adventnet.iam.security;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtil {

    private static final byte[] KEY = new byte[32];

    static {
        new SecureRandom().nextBytes(KEY);
    }

    private SecurityUtil() {
    }

    public static String sign() throws Exception {
        String time = Long.toString(System.currentTimeMillis());
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
        return time + "-" + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(mac.doFinal(time.getBytes(StandardCharsets.UTF_8)));
    }
}
