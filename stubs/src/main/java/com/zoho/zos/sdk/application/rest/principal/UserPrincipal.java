/*
 * Stand-in for the object-store SDK's signed-in-user REST principal.
 */
package com.zoho.zos.sdk.application.rest.principal;

import java.util.Optional;

import com.adventnet.iam.User;

public class UserPrincipal extends Principal {

    private final Long zuid;
    private final User iamUser;

    public UserPrincipal(Long zuid, User iamUser) {
        this.zuid = zuid;
        this.iamUser = iamUser;
    }

    @Override
    public PrincipalType getType() {
        return PrincipalType.USER;
    }

    public Optional<User> getIamUser() {
        return Optional.ofNullable(iamUser);
    }

    public Long getZuid() {
        return zuid;
    }
}
