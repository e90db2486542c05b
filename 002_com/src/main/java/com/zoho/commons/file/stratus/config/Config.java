/*
 * Marker supertype that bounds the self-returning type parameter of each config mixin.
 */
package com.zoho.commons.file.stratus.config;

public interface Config {
}
