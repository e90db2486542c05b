// Stand-in for the host persistence layer's UniqueValueGeneration: the sequence generator behind an
// auto-generated column.
package com.adventnet.db.persistence.metadata;

public class UniqueValueGeneration {
    private final String generatorName;

    public UniqueValueGeneration(String generatorName) {
        this.generatorName = generatorName;
    }

    public String getGeneratorName() {
        return generatorName;
    }
}
