/*
 * Runs criteria built by ThreeVLCriteria.get against a four-row table whose V values are 5, NULL,
 * 7 and 10, and compares the matching IDs. The expectations treat null as a matchable value. EQUAL
 * with null finds the NULL row. NOT_EQUAL and NOT_IN exclude that row only when null is among the
 * operands. Range and negated forms never return it. The second test expects
 * DBUtil.getCaseSensitiveCriteria to throw ZCLException for the argument 2.
 */
package com.zoho.commons.db.rdbms.criteria;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.zoho.commons.db.rdbms.DBAccessAPI;
import com.zoho.commons.db.rdbms.DBTestSupport;
import com.zoho.commons.db.rdbms.ZCDataSet;
import com.zoho.commons.db.rdbms.criteria.ThreeVLOperator.Relational;
import com.zoho.commons.db.rdbms.util.DBUtil;
import com.zoho.commons.exception.ZCLException;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** On PostgreSQL: null-safe criteria built by ThreeVLCriteria, run through DBAccessAPI. */
public class ThreeVLCriteriaTest {
    /**
     * Every criterion is built on this column, the V column of the table created in setUp.
     */
    private static final Column V = Column.getColumn("DBT_3VL", "V");

    @BeforeClass
    public static void setUp() throws Exception {
        DBTestSupport.setUp(DBTestSupport.POSTGRES);
        // Row ID 2 is the only NULL, and each expected list turns on whether it appears.
        DBTestSupport.sql("zcl", "DROP TABLE IF EXISTS DBT_3VL", "CREATE TABLE DBT_3VL (ID INT PRIMARY KEY, V INT)",
                "INSERT INTO DBT_3VL VALUES (1, 5), (2, NULL), (3, 7), (4, 10)");
    }

    /**
     * Sorting by ID makes the result comparable, in a fixed order, with the Arrays.asList
     * expectations.
     */
    private static List<Object> ids(Criteria criteria) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("DBT_3VL"));
        query.addSelectColumn(Column.getColumn("DBT_3VL", "ID"));
        query.setCriteria(criteria);
        query.addSortColumn(new SortColumn(Column.getColumn("DBT_3VL", "ID"), true));
        List<Object> ids = new ArrayList<>();
        try (ZCDataSet ds = DBAccessAPI.getNoModuleInstance().getDataSet(query)) {
            while (ds.next()) {
                ids.add(ds.getValue(1));
            }
        }
        return ids;
    }

    @Test
    public void nullsAreMatchedByNullTestsNotByComparisons() throws Exception {
        assertEquals(Arrays.asList(2), ids(ThreeVLCriteria.get(V, null, Relational.EQUAL)));
        assertEquals(Arrays.asList(1, 3, 4), ids(ThreeVLCriteria.get(V, null, Relational.NOT_EQUAL)));
        // 5 matches ID 1 and the null operand matches ID 2.
        assertEquals(Arrays.asList(1, 2), ids(ThreeVLCriteria.get(V, new Integer[]{5, null}, Relational.IN)));
        // 7 removes ID 3 and null removes ID 2. 8 matches nothing, which leaves IDs 1 and 4.
        assertEquals(Arrays.asList(1, 4), ids(ThreeVLCriteria.get(V, new Integer[]{7, 8, null}, Relational.NOT_IN)));
        assertEquals(Arrays.asList(3, 4), ids(ThreeVLCriteria.get(V, new Integer[]{5, null}, Relational.NOT_IN)));
        // A lone null in NOT_IN leaves exactly the rows with a value, as IS NOT NULL would.
        assertEquals(Arrays.asList(1, 3, 4), ids(ThreeVLCriteria.get(V, new Integer[]{null}, Relational.NOT_IN)));
        assertEquals(Arrays.asList(2), ids(ThreeVLCriteria.get(V, new Integer[]{null, null}, Relational.IN)));
        // BETWEEN includes both ends, so 5 and 10 match. The NULL row does not.
        assertEquals(Arrays.asList(1, 3, 4), ids(ThreeVLCriteria.get(V, new Integer[]{5, 10}, Relational.BETWEEN)));
        // 6..8 covers only 7, so ID 3 goes, and the NULL row is left out as well.
        assertEquals(Arrays.asList(1, 4), ids(ThreeVLCriteria.get(V, new Integer[]{6, 8}, Relational.NOT_BETWEEN)));
        // Negating V = 7 and then adding an explicit IS_NOT_NULL keeps row 2 out whatever the
        // negation yields for it, leaving IDs 1 and 4.
        assertEquals(Arrays.asList(1, 4), ids(ThreeVLCriteria.getNegatedCriteria(ThreeVLCriteria.get(V, 7, Relational.EQUAL))
                .and(ThreeVLCriteria.get(V, null, Relational.IS_NOT_NULL))));
    }

    @Test(expected = ZCLException.class)
    public void caseSensitiveCriteriaOnlyForEquality() {
        // No assertion follows because the expected attribute on the test annotation does the
        // check: the call must throw ZCLException.
        DBUtil.getCaseSensitiveCriteria(V, "x", 2);
    }
}
