/*
 * Turns a resource name into its int id by reflection on a public static field of the R class it
 * is given.
 */
package com.zalsanix.milan.api.utils;

/**
 * Looks resource ids up by name in a generated R class (usually R$string), so library code can
 * read the host app's resources without compiling against its R.
 */
public class ResourceUtils {

    /**
     * Returns the value of the static int field called name in rClass. A missing name throws an
     * unchecked IllegalArgumentException, so callers need no checked-exception handling.
     */
    public static int getResourceByName(Class<?> rClass, String name) {
        try {
            // getField finds public fields only, and getInt(null) reads the field statically. A
            // field that is not an int or not static also ends in the catch.
            return rClass.getField(name).getInt(null);
        } catch (Exception e) {
            throw new IllegalArgumentException("No resource named " + name + " in " + rClass.getName(), e);
        }
    }
}
