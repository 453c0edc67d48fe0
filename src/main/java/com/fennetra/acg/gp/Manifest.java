/*
 * Holds the package's C2D_MESSAGE permission name as a compile-time constant.
 */
package com.fennetra.acg.gp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.fennetra.acg.gp.permission.C2D_MESSAGE";
    }
}
