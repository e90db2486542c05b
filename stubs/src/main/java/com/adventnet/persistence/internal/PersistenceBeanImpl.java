// Stand-in for the host's non-transactional Persistence bean (e.g. "ZCLPersistence-NoTransaction"):
// reads and writes through DataAccess outside the thread's transaction.
package com.adventnet.persistence.internal;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceBean;

import javax.transaction.Transaction;

public class PersistenceBeanImpl implements PersistenceBean {
    @Override
    public DataObject get(SelectQuery query) throws DataAccessException {
        Transaction suspended = ThreadTransactionManager.INSTANCE.suspend();
        try {
            return DataAccess.get(query);
        } finally {
            resume(suspended);
        }
    }

    @Override
    public DataObject update(DataObject dataObject) throws DataAccessException {
        Transaction suspended = ThreadTransactionManager.INSTANCE.suspend();
        try {
            return DataAccess.update(dataObject);
        } finally {
            resume(suspended);
        }
    }

    private static void resume(Transaction suspended) {
        if (suspended != null) {
            try {
                ThreadTransactionManager.INSTANCE.resume(suspended);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
