/*
 * Holds a compile-time debug switch, fixed off for this build.
 */
package com.garneren.util;

public interface VariantConfig {
    boolean DEBUG = false;
}
