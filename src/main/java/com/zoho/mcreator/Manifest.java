package com.zoho.mcreator;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        /** Needed to access the app's auth info */
public static final java.lang.String auth="com.zoho.mcreator.auth";
    }
}
