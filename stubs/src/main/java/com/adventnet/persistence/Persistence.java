// Stand-in for the host persistence layer's Persistence service (DataObject reads and writes).
package com.adventnet.persistence;

import com.adventnet.ds.query.SelectQuery;

public interface Persistence {
    DataObject get(SelectQuery query) throws DataAccessException;

    DataObject update(DataObject dataObject) throws DataAccessException;
}
