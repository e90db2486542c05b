// Stand-in for the host persistence layer's query object: marker of every query (select, union).
package com.adventnet.ds.query;

public interface Query extends java.io.Serializable, Cloneable {
}
