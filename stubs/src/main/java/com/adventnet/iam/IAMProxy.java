/*
 * Stand-in for the host's IAM (sign-in service) client: entry point to its APIs.
 */
package com.adventnet.iam;

public class IAMProxy {

    private static final IAMProxy INSTANCE = new IAMProxy();

    private final UserAPI userAPI = new UserAPI();

    public static IAMProxy getInstance() {
        return INSTANCE;
    }

    public UserAPI getUserAPI() {
        return userAPI;
    }
}
