/*
 * Returns a valid token and refreshes only when needed, checking once without the lock and then
 * again with it.
 */
package com.zoho.commons.token;

import java.util.function.BiFunction;
import java.util.function.Function;

public class MomentaryTokenHandlerBeanImpl implements MomentaryTokenHandlerBean {

    @Override
    public <T, R> R checkValidityAndRefreshToken(BiFunction<T, Boolean, R> checkValidityAndGetTokenFunction, Function<T, R> refreshTokenFunction, T identifier) {

        R currentValue = checkValidityAndGetTokenFunction.apply(identifier, false);

        if (currentValue == null) {
            // With OAuthTokenHandler, true locks the row, so a caller that waited behind another's
            // refresh sees the stored new token and skips refreshing.
            currentValue = checkValidityAndGetTokenFunction.apply(identifier, true);
            if (currentValue == null) {
                currentValue = refreshTokenFunction.apply(identifier);
            }
        }

        return currentValue;
    }

}
