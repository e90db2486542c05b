/*
 * The check-then-refresh step that MomentaryTokenHandler delegates to when its first unlocked
 * check finds no valid token.
 */
package com.zoho.commons.token;

import java.util.function.BiFunction;
import java.util.function.Function;

public interface MomentaryTokenHandlerBean {
    <T, R> R checkValidityAndRefreshToken(BiFunction<T, Boolean, R> checkValidityAndGetTokenFunction, Function<T, R> refreshTokenFunction, T identifier);

}
