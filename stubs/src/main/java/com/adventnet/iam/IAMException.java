/*
 * Stand-in for the host's IAM (sign-in service) client: the checked error of IAM calls.
 */
package com.adventnet.iam;

public class IAMException extends Exception {

    public IAMException(String message) {
        super(message);
    }

    public IAMException(String message, Throwable cause) {
        super(message, cause);
    }
}
