/*
 * Provides one permission name as a constant nested under Manifest.permission.
 */
package com.evdatra.coffee;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "com.evdatra.coffee.permission.MAPS_RECEIVE";
    }
}
