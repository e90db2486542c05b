// Stand-in for the host persistence layer's Range (row offset, 1-based start, and row count).
package com.adventnet.ds.query;

public class Range implements java.io.Serializable {
    private final int startIndex;
    private final int numberOfObjects;

    public Range(int startIndex, int numberOfObjects) {
        this.startIndex = startIndex;
        this.numberOfObjects = numberOfObjects;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getNumberOfObjects() {
        return numberOfObjects;
    }
}
