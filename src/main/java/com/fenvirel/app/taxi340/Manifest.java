/*
 * Holds the app's custom permission name as a string constant.
 */
package com.fenvirel.app.taxi340;

 public final class Manifest {
    public static final class permission {
         public static final String C2D_MESSAGE = "com.fenvirel.app.taxi340.permission.C2D_MESSAGE";
    }
}
