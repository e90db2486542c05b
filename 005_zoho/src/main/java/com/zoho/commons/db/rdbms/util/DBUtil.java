/*
 * Builds query Criteria and reads the next sequence-generated id for a column. getNextGeneratedId
 * walks from the table definition to the column definition, then to its unique value generation
 * and generator name. It throws ZCLException at the first missing link, and loads the table's
 * generators when none is yet registered under that name.
 */
package com.zoho.commons.db.rdbms.util;

import com.adventnet.db.persistence.SequenceGenerator;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.PersistenceException;
import com.adventnet.persistence.internal.SequenceGeneratorRepository;
import com.zoho.commons.exception.ZCLException;

public class DBUtil {

    public static Criteria getCriteria(Column column, Object value, int comparator) {
        // The final false argument is the only difference from getCaseSensitiveCriteria, which
        // passes true.
        return new Criteria(column, value, comparator, false);
    }

    // comparator 0 : EQUAL, 1 : NOT_EQUAL
    public static Criteria getCaseSensitiveCriteria(Column column, Object value, int comparator) {
        // Only comparator codes 0 and 1 pass; for example, 2 throws ZCLException before any
        // Criteria is built.
        if (comparator == 0 || comparator == 1) {
            return new Criteria(column, value, comparator, true);
        }
        throw new ZCLException("Case Sensitive criteria is applicable only for EQUAL and NOT_EQUAL operator alone");
    }

    /**
     * Use this to get the NextGeneratedId from Sequence generator without inserting anything into db.
     *
     * @param tableName
     * @param columnName
     * @return nextGeneratedId
     */
    public static long getNextGeneratedId(String tableName, String columnName) {
        try {
            TableDefinition tabledef = MetaDataUtil.getTableDefinitionByName(tableName);
            if (tabledef == null) {
                throw new ZCLException("TableDefinition not available for table " + tableName);
            }
            ColumnDefinition columndef = tabledef.getColumnDefinitionByName(columnName);
            if (columndef == null) {
                throw new ZCLException("Column " + columnName + " not found in table " + tableName);
            }
            UniqueValueGeneration uniqueValueGeneration = columndef.getUniqueValueGeneration();
            if (uniqueValueGeneration == null) {
                throw new ZCLException("UniqueValueGeneration not available for column " + columnName + " in table " + tableName);
            }
            // Generators are looked up by the generator name declared on the column, not by table
            // or column name.
            SequenceGenerator sg = SequenceGeneratorRepository.get(uniqueValueGeneration.getGeneratorName());
            if (sg == null) {
                // On a first lookup miss, the generators for the whole table are initialized and
                // the lookup is repeated once; a PersistenceException from that step is wrapped as
                // ZCLException.
                try {
                    SequenceGeneratorRepository.initGeneratorValues(tabledef);
                    sg = SequenceGeneratorRepository.get(uniqueValueGeneration.getGeneratorName());
                } catch (PersistenceException e) {
                    throw new ZCLException(e);
                }
            }
            // nextValue returns an Object, which is cast to Long and unboxed into the long result.
            return (Long) sg.nextValue();
        } catch (MetaDataException e) {
            // Failures in the metadata lookups above surface as the unchecked ZCLException.
            throw new ZCLException(e);
        }
    }

}
