// Stand-in for the host persistence layer's SequenceGenerator: hands out the next id of a sequence.
package com.adventnet.db.persistence;

public interface SequenceGenerator {
    Object nextValue();
}
