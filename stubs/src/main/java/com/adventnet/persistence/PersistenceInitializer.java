// Stand-in for the host persistence layer's PersistenceInitializer: only the cold-start flag
// (system property "persistence.coldstart", default false).
package com.adventnet.persistence;

public class PersistenceInitializer {
    public static boolean isColdStart() {
        return Boolean.getBoolean("persistence.coldstart");
    }
}
