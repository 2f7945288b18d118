/*
 * Exposes one permission name as a string constant, grouped under a nested class.
 */
package com.dalnofen.running.gun.survival.pixelzombie;

public final class Manifest {
    public static final class permission {
        /**
         * The value begins with this class's own package name.
         */
        public static final String C2D_MESSAGE = "com.dalnofen.running.gun.survival.pixelzombie.permission.C2D_MESSAGE";
    }
}
