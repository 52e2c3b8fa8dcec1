package com.telvator.relicracegoog;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permission name scoped to this package, used for push message delivery.
         */
        public static final String C2D_MESSAGE="com.telvator.relicracegoog.permission.C2D_MESSAGE";
    }
}
