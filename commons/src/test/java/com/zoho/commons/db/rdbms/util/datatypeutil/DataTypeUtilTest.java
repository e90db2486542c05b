/*
 * Checks that, with setFunctionColumnDataType enabled, reads through DBAccessAPI return typed Java
 * values and leave SQL types on aggregate, function and operation columns. The types come from the
 * four mapping property files, which setUp copies from the classpath into the test home. The tests
 * read the types from the same Column instances after the query, so they expect the read to set
 * them there. The last test calls DataTypeUtil.setDataType directly, without running the query.
 */
package com.zoho.commons.db.rdbms.util.datatypeutil;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.zoho.commons.db.rdbms.DBAccessAPI;
import com.zoho.commons.db.rdbms.DBTestSupport;
import com.zoho.commons.db.rdbms.ZCDataSet;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * On PostgreSQL: with setFunctionColumnDataType=true and the four mapping files shipped in
 * conf/ZCL, reads type their function, aggregate and operation columns.
 */
public class DataTypeUtilTest {
    /**
     * T names the table created in setUp.
     */
    private static final String T = "DBT_TYPED";

    @BeforeClass
    public static void setUp() throws Exception {
        // setUp returns the test home path, and the extra argument switches column typing on.
        Path home = DBTestSupport.setUp(DBTestSupport.POSTGRES, "setFunctionColumnDataType=true");
        for (String file : new String[]{"functions_mapping", "independent_functions_result_type", "unary_functions_result_type", "binary_operations_result_type"}) {
            // Each file is copied to the same relative path under the home. Files.copy without
            // REPLACE_EXISTING throws if the target already exists.
            try (InputStream in = DataTypeUtil.class.getResourceAsStream("/conf/ZCL/" + file + ".properties")) {
                Files.copy(in, home.resolve("conf/ZCL/" + file + ".properties"));
            }
        }
        // Only three values are given, so AT stays NULL in both rows.
        DBTestSupport.sql("zcl", "DROP TABLE IF EXISTS DBT_TYPED", "CREATE TABLE DBT_TYPED (ID INT PRIMARY KEY, NAME VARCHAR(20), PRICE NUMERIC(10,2), AT TIMESTAMP)",
                "INSERT INTO DBT_TYPED VALUES (1, 'Ab', 2.50), (2, 'Cd', 4.00)");
    }

    /**
     * Asserts at least one row, then reads every column of only the first row, using 1-based
     * indexes.
     */
    private static List<Object> firstRow(SelectQuery query) throws Exception {
        List<Object> row = new ArrayList<>();
        try (ZCDataSet ds = DBAccessAPI.getNoModuleInstance().getDataSet(query)) {
            assertTrue(ds.next());
            for (int i = 1; i <= ds.getColumnCount(); i++) {
                row.add(ds.getValue(i));
            }
        }
        return row;
    }

    @Test
    public void aggregatesAreTypedFromTheMappingFiles() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(T));
        Column sum = Column.getColumn(T, "ID").summation();
        Column max = Column.getColumn(T, "NAME").maximum();
        Column count = Column.getColumn(T, "ID").count();
        query.addSelectColumns(Arrays.asList(sum, max, count));

        // SUM of IDs 1+2 comes back as BigDecimal 3. MAX of 'Ab' and 'Cd' is 'Cd'. COUNT of 2 rows
        // comes back as Integer 2.
        assertEquals(Arrays.asList(new BigDecimal(3), "Cd", 2), firstRow(query));
        assertEquals(Types.DECIMAL, sum.getType());
        // MAX over a VARCHAR column is expected to be typed CHAR.
        assertEquals("CHAR", max.getDataType());
        assertEquals("INTEGER", count.getDataType());
    }

    @Test
    public void functionsAndOperationsAreTypedFromTheirOperands() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(T));
        Column lower = new Function("LOWER", Column.getColumn(T, "NAME"));
        Column product = new Operation(Operation.operator.MULTIPLY, Column.getColumn(T, "ID"), 2);
        Column total = new Operation(Operation.operator.ADD, Column.getColumn(T, "PRICE"), 1);
        query.addSelectColumns(Arrays.asList(lower, product, total));
        // Restricting to ID 2 gives LOWER('Cd') = 'cd', 2*2 = 4 as a Long, and 4.00+1 = 5.00 with
        // the column's two decimal places.
        query.setCriteria(new Criteria(Column.getColumn(T, "ID"), 2, QueryConstants.EQUAL));

        assertEquals(Arrays.asList("cd", 4L, new BigDecimal("5.00")), firstRow(query));
        assertEquals(Types.VARCHAR, lower.getType());
        assertEquals("BIGINT", product.getDataType());
        assertEquals("DECIMAL", total.getDataType());
    }

    @Test
    public void timestampFunctionIsTypedFromItsFirstColumnArgument() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(T));
        // The result is expected to take its type from AT, the first column argument, which is a
        // TIMESTAMP.
        Column latest = new Function("MAX", 1, Column.getColumn(T, "AT"));
        query.addSelectColumn(latest);
        // No read happens here, so the NULL values in AT do not matter.
        DataTypeUtil.setDataType(query);
        assertEquals(Types.TIMESTAMP, latest.getType());
        assertEquals("TIMESTAMP", latest.getDataType());
    }
}
