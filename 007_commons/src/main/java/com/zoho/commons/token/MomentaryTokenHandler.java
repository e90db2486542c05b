package com.zoho.commons.token;

import com.adventnet.mfw.bean.BeanUtil;

import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * <p>
 * Utility to make an token valid even if it is expired by refreshing it
 * </p>
 *
 * @param <T> token identifier type (entity id or any identifier)
 * @param <R> return type of the token
 *
 * @see #checkValidityAndGetToken(Object)
 */
public class MomentaryTokenHandler<T, R> {

    /**
     * Shared by all instances and looked up by the first constructor that finds it null. A failed
     * lookup leaves it null, so the next constructor tries again.
     */
    private static MomentaryTokenHandlerBean momentaryTokenHandlerBean;

    private final BiFunction<T, Boolean, R> checkValidityAndGetTokenFunction;
    private final Function<T, R> refreshTokenFunction;

    /**
     * Constructing a MomentaryTokenHandler object using the function
     * <code>checkValidityAndGetTokenFunction</code> and
     * <code>refreshTokenFunction</code> passed into the arguments.
     *
     * @param checkValidityAndGetTokenFunction returns the token if it is valid, otherwise <code>null</code>
     *
     * @param refreshTokenFunction refreshes the token and returns it
     */
    public MomentaryTokenHandler(BiFunction<T, Boolean, R> checkValidityAndGetTokenFunction, Function<T, R> refreshTokenFunction) {

        this.checkValidityAndGetTokenFunction = Objects.requireNonNull(checkValidityAndGetTokenFunction);
        this.refreshTokenFunction = Objects.requireNonNull(refreshTokenFunction);

        if (momentaryTokenHandlerBean == null) {

            try {
                momentaryTokenHandlerBean = (MomentaryTokenHandlerBean) BeanUtil.lookup("MomentaryTokenHandlerBean-NewTransaction");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Checks the validity of the token and refresh it if it's expired
     * <p>
     * Procedure :
     * validity of the token is checked by the function
     * <code>checkValidityAndGetTokenFunction</code> with its boolean argument
     * set to <code>false</code>
     * <p>
     * If no valid token is returned, the bean checks the validity again with
     * the boolean argument set to <code>false</code> and then <code>true</code>,
     * and calls <code>refreshTokenFunction</code> if the token is still not valid.
     *
     * @param identifier Either entity id or identifier for the token
     * @return Token of type R
     */
    public R checkValidityAndGetToken(T identifier) {
        // A null identifier throws NullPointerException here. A non-null result is returned
        // without going through the bean.
        R currentValue = checkValidityAndGetTokenFunction.apply(Objects.requireNonNull(identifier), false);
        if (currentValue == null) {
            // Only a miss reaches the bean, which checks with false, then true, and refreshes as a
            // last resort.
            currentValue = momentaryTokenHandlerBean.checkValidityAndRefreshToken(checkValidityAndGetTokenFunction, refreshTokenFunction, identifier);
        }
        return currentValue;
    }
}
