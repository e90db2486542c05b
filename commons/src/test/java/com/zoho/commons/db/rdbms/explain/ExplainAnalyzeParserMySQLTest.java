/*
 * Feeds indented MySQL EXPLAIN ANALYZE text to ExplainAnalyzeParserMySQL and checks the row list
 * it returns. Rows come deepest child first, each with its own time rather than the cumulative
 * one, and end with a "Query Execution Completed" row. The names helper flattens each row to
 * iterator|table, so the whole order is checked in one string comparison. For a union plan the
 * parser inserts a UNION SELECTn marker row before each branch under the materialize node.
 */
package com.zoho.commons.db.rdbms.explain;

import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;

/** The EXPLAIN ANALYZE parser on MySQL 8 plan text. */
public class ExplainAnalyzeParserMySQLTest {

    /**
     * A row without a table is expected to show "-", as the join and completion rows do.
     */
    private static List<String> names(List<ExplainAnalyzeRow> rows) {
        return rows.stream().map(r -> r.getIteratorName() + "|" + r.getTableName()).collect(Collectors.toList());
    }

    @Test
    public void selectPlanRowsComeChildFirstWithOwnTimes() {
        String plan = "-> Table scan on <temporary>  (actual time=0.080..0.081 rows=2 loops=1)\n"
                + "    -> Nested loop inner join  (cost=1.10 rows=2) (actual time=0.050..0.070 rows=2 loops=1)\n"
                + "        -> Table scan on o  (cost=0.45 rows=2) (actual time=0.020..0.030 rows=2 loops=1)\n"
                + "        -> Index lookup on i using ORDER_ID (ORDER_ID=o.ID)  (cost=0.30 rows=1) (actual time=0.010..0.015 rows=1 loops=2)\n"
                + "        -> Table scan on c  (cost=0.25 rows=1) (never executed)\n";

        List<ExplainAnalyzeRow> rows = new ExplainAnalyzeParserMySQL().parseAndFormatForSelectSQL(plan);

        // The never-executed scan keeps "(never executed)" as part of its iterator name.
        assertEquals("[Table scan|o, Index lookup|i, Table scan  (never executed)|c, Nested loop inner join|-, Table scan|<temporary>, Query Execution Completed|-]", names(rows).toString());
        // The index name is the word after "using" on the lookup line.
        assertEquals("ORDER_ID", rows.get(1).getIndexName());
        // Own time of the join: its 0.070 end time, less scan o's 0.030, less the lookup's 0.015
        // over 2 loops (0.030), leaves 0.010.
        assertEquals(0.01, rows.get(3).getActualTime(), 1e-9);
        // The temporary scan ends at 0.081, less the join's 0.070, which gives 0.011.
        assertEquals(0.011, rows.get(4).getActualTime(), 1e-9);
        // The completion row carries the top iterator's end time, 0.081, which is the whole query.
        assertEquals(0.081, rows.get(5).getActualTime(), 1e-9);
    }

    @Test
    public void unionPlanStartsAtTheFirstSelectUnderTheMaterialization() {
        String plan = "-> Nested loop inner join  (cost=3.00 rows=4) (actual time=0.200..0.250 rows=3 loops=1)\n"
                + "    -> Table scan on x  (cost=0.35 rows=1) (actual time=0.010..0.012 rows=1 loops=1)\n"
                + "    -> Table scan on <union temporary>  (cost=2.52..5.06 rows=4) (actual time=0.100..0.110 rows=3 loops=1)\n"
                + "        -> Union materialize with deduplication  (cost=2.40..2.40 rows=4) (actual time=0.090..0.090 rows=3 loops=1)\n"
                + "            -> Table scan on a  (cost=0.45 rows=2) (actual time=0.020..0.025 rows=2 loops=1)\n"
                + "            -> Table scan on b  (cost=0.45 rows=2) (actual time=0.015..0.020 rows=2 loops=1)\n";

        List<ExplainAnalyzeRow> rows = new ExplainAnalyzeParserMySQL().parseAndFormatForUnionSQL(plan);

        // Each branch, a then b, follows its marker row. Then come the materialize, the union
        // temporary scan, x and the join. x comes after the union temporary although it appears
        // earlier in the text.
        assertEquals("[UNION SELECT1|-, Table scan|a, UNION SELECT2|-, Table scan|b, Union materialize with deduplication|-, "
                + "Table scan|<union temporary>, Table scan|x, Nested loop inner join|-, Query Execution Completed|-]", names(rows).toString());
    }
}
