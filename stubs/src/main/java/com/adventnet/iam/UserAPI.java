/*
 * Stand-in for the host's IAM (sign-in service) client: user look-ups over an in-memory directory.
 */
package com.adventnet.iam;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserAPI {

    private final Map<Long, User> users = new ConcurrentHashMap<>();

    /** Adds a user that later look-ups find (for hosts and tests). */
    public void addUser(User user) {
        users.put(user.getZUID(), user);
    }

    public User getUserFromZUID(Long zuid) throws IAMException {
        User user = zuid != null ? users.get(zuid) : null;
        if (user == null) {
            throw new IAMException("No such user :: " + zuid);
        }
        return user;
    }
}
