// Stand-in for the host's non-transactional Persistence bean (e.g. "ZCLPersistence-NoTransaction"):
// reads and writes through DataAccess outside the thread's transaction.
package com.adventnet.persistence.internal;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceBean;

public class PersistenceBeanImpl implements PersistenceBean {
    @Override
    public DataObject get(SelectQuery query) throws DataAccessException {
        return DataAccess.get(query);
    }

    @Override
    public DataObject update(DataObject dataObject) throws DataAccessException {
        return DataAccess.update(dataObject);
    }
}
