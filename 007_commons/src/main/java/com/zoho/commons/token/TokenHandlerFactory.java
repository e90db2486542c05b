/*
 * Hands out one shared TokenHandler per HandlerType; the IAM handler is built once when the enum
 * loads, so every caller shares that instance.
 */
package com.zoho.commons.token;

public class TokenHandlerFactory {

    public enum HandlerType {
        IAM(new IAMOAuthHandler());
        private final TokenHandler instance;

        HandlerType(TokenHandler instance) {
            this.instance = instance;
        }
    }

    private TokenHandlerFactory() {
    }

    public static TokenHandler getTokenHandlerInstance(HandlerType handlerType) {
        return handlerType.instance;
    }
}
