/*
 * Holds the package's C2D_MESSAGE permission name as a constant.
 */
package ru.nortetia.dara;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="ru.nortetia.dara.permission.C2D_MESSAGE";
    }
}
