// Stand-in for the host persistence layer's PersistenceBean (a Persistence with its own
// transaction policy, looked up through BeanUtil).
package com.adventnet.persistence;

public interface PersistenceBean extends Persistence {
}
