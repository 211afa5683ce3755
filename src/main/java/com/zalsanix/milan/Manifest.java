/*
 * Holds the app's custom cloud-to-device message permission name as a constant.
 */
package com.zalsanix.milan;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.zalsanix.milan.permission.C2D_MESSAGE";
    }
}
