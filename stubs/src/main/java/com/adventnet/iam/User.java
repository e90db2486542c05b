/*
 * Stand-in for the host's IAM (sign-in service) client: a signed-in user.
 */
package com.adventnet.iam;

public class User {

    private final long zuid;
    private final String loginName;

    public User(long zuid, String loginName) {
        this.zuid = zuid;
        this.loginName = loginName;
    }

    public long getZUID() {
        return zuid;
    }

    public String getLoginName() {
        return loginName;
    }

    @Override
    public String toString() {
        return "User{zuid=" + zuid + ", loginName=" + loginName + '}';
    }
}
