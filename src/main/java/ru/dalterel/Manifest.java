/*
 * Holds the app's custom permission name as a constant string.
 */
package ru.dalterel;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "ru.dalterel.permission.C2D_MESSAGE";
    }
}
