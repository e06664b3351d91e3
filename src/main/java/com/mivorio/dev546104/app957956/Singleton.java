/*
 * The private constructor and nested holder give one instance, created when InstanceHolder is
 * first accessed.
 */
package com.mivorio.dev546104.app957956;

public final class Singleton {

    static final class InstanceHolder {
        public static final Singleton INSTANCE = new Singleton();
    }

    private Singleton() {
    }
}
