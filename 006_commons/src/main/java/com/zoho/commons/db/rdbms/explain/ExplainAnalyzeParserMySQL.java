package com.zoho.commons.db.rdbms.explain;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Flattens MySQL EXPLAIN ANALYZE tree text into rows, each nested iterator before its parent. A
 * row's actual time is its own time with nested child time taken out.
 */
public class ExplainAnalyzeParserMySQL implements ExplainAnalyzeParser {

    private enum QueryType {
        SELECT, UNION
    }

    ExplainAnalyzeParserMySQL() {
    }

    @Override
    public List<ExplainAnalyzeRow> parseAndFormatForSelectSQL(String mysqlString) {
        return parseAndFormat(mysqlString, QueryType.SELECT);
    }

    @Override
    public List<ExplainAnalyzeRow> parseAndFormatForUnionSQL(String mysqlString) {
        return parseAndFormat(mysqlString, QueryType.UNION);
    }

    /**
     * A final "Query Execution Completed" row carries the total time. Input must be non-empty text
     * in the indented "->" tree form.
     */
    private List<ExplainAnalyzeRow> parseAndFormat(String mysqlString, QueryType queryType) {
        double totTime = 0;
        ArrayList<ExplainAnalyzeRow> explainAnalyzeRows = new ArrayList<>();
        //Tokenise and prefix the first row with level 0
        String[] unFormattedRows = mysqlString.split("\n");
        unFormattedRows[0] = "0" + unFormattedRows[0];

        //Replace the leading spaces of each row with its nesting level (four spaces per level)
        for (int i = 1; i < unFormattedRows.length; i++) {
            // Four spaces make one level, e.g. a row with eight leading spaces, "        -> Table
            // scan", becomes "2-> Table scan". Only spaces are counted.
            int level = countLeadingSpaces(unFormattedRows[i]);
            unFormattedRows[i] = unFormattedRows[i].replaceAll("^\\s+", Integer.toString(level / 4));
        }

        if (queryType.equals(QueryType.UNION)) {
            int count = 1;
            int n = unFormattedRows.length;
            int firstSelectRow = getFirstSelectRowOfUnionResult(unFormattedRows);
            int selectLevel = getLevel(unFormattedRows[firstSelectRow]);
            ArrayList<String> selectQueryUnFormattedRows = new ArrayList<>();
            ArrayList<ExplainAnalyzeRow> selectQueryExplainAnalyzeRows = new ArrayList<>();
            ExplainAnalyzeRow explainAnalyzeRow = new ExplainAnalyzeRow();
            // Delimiter rows are numbered from 1 ("UNION SELECT1", "UNION SELECT2", ...) and only
            // appear between select blocks, never after the last.
            explainAnalyzeRow.setIteratorName("UNION SELECT" + count++);
            explainAnalyzeRows.add(explainAnalyzeRow);
            selectQueryUnFormattedRows.add(unFormattedRows[firstSelectRow]);

            //Looping through all the select statements inside the union statement, building the select statement string
            // and calling traverseAndFormatLevelOrder to convert it into ExplainAnalyzeRows
            for (int i = firstSelectRow + 1; i <= n; i++) {
                // A row back at the select level starts a new block; i == n flushes the last
                // block.
                if (i == n || getLevel(unFormattedRows[i]) == selectLevel) {
                    totTime += traverseAndFormatLevelOrder(0, selectQueryUnFormattedRows.toArray(new String[0]), selectQueryExplainAnalyzeRows);
                    explainAnalyzeRows.addAll(selectQueryExplainAnalyzeRows);
                    selectQueryUnFormattedRows = new ArrayList<>();
                    selectQueryExplainAnalyzeRows = new ArrayList<>();
                    if (i < n) {
                        ExplainAnalyzeRow delimiterRow = new ExplainAnalyzeRow();
                        delimiterRow.setIteratorName("UNION SELECT" + count++);
                        explainAnalyzeRows.add(delimiterRow);
                    }
                }
                if (i < n) {
                    selectQueryUnFormattedRows.add(unFormattedRows[i]);
                }
            }

            //Parse through the rest of the union predicate and supply total time of all the nested child nodes
            ExplainAnalyzeRow prevRow = null, currRow;
            // Walks upward from the "Union materialize" row to row 0. The first row gets the
            // union's total as nested time, and each later one gets the row below it, e.g. rawTime
            // 2.5 with 4 loops gives 10.0.
            for (int i = firstSelectRow - 1; i >= 0; i--) {
                if (prevRow == null) {
                    currRow = buildExplainAnalyzeRow(unFormattedRows[i], totTime);
                } else {
                    currRow = buildExplainAnalyzeRow(unFormattedRows[i], prevRow.getRawTime() * prevRow.getLoops());
                }
                explainAnalyzeRows.add(currRow);
                prevRow = currRow;
            }
        } else {
            //Call recursive traverseAndFormatLevelOrder to convert all the unFormattedRows into ExplainAnalyzeRows
            totTime = traverseAndFormatLevelOrder(0, unFormattedRows, explainAnalyzeRows);
        }

        //Add the execution complete row and its value
        ExplainAnalyzeRow explainAnalyzeRow = new ExplainAnalyzeRow();
        explainAnalyzeRow.setIteratorName("Query Execution Completed");
        explainAnalyzeRow.setActualTime(roundOff(totTime));
        //Set the noOfRows as same as the last iterator
        explainAnalyzeRow.setNoOfRows(explainAnalyzeRows.get(explainAnalyzeRows.size() - 1).getNoOfRows());
        explainAnalyzeRows.add(explainAnalyzeRow);

        return explainAnalyzeRows;

    }

    /**
     * Handles every row at lineNo's level until a shallower row appears and returns the sum of
     * their times. Each nested subtree is added to the list before its parent row.
     */
    private double traverseAndFormatLevelOrder(int lineNo, String[] mysqlForm, ArrayList<ExplainAnalyzeRow> explainAnalyzeRows) {
        int n = mysqlForm.length;
        //Get and store level of current row
        String currLine = mysqlForm[lineNo];
        int operatingLevel = getLevel(currLine);
        double cumulativeTime = 0;

        // Start looping from the current row onwards
        for (int i = lineNo; i < n; i++) {
            // Deeper rows are skipped in this loop because the recursive call already handled
            // them.
            int currLevel = getLevel(mysqlForm[i]);

            //Break when going back to a parent level
            if (currLevel < operatingLevel) {
                break;
            }

            //On same level
            if (currLevel == operatingLevel) {
                double time = 0;

                //If not an leaf node and if the next node is an nested iterator, then recursively call traverseAndFormatLevelOrder to get the time for that nested iterator
                if (i == n - 1 || getLevel(mysqlForm[i + 1]) <= operatingLevel) {
                    //If it is as leaf node, then set time as 0
                    time = 0;
                } else if (getLevel(mysqlForm[i + 1]) > operatingLevel) {
                    //Recursively call to traverse the nested iterator and to get the cumulative actual time
                    time = traverseAndFormatLevelOrder(i + 1, mysqlForm, explainAnalyzeRows);
                }

                //Build ExplainAnalyzeRow to hold the properties of the iterators from each row
                ExplainAnalyzeRow explainAnalyzeRow = buildExplainAnalyzeRow(mysqlForm[i], time);

                //Add the time for the nested iterator or the  (not an iterator)
                if (explainAnalyzeRow.getIteratorName().contains("(not an iterator)")) {
                    //Add the time without multiplying with loops, for (not and iterator) if the child iterator have loops, then the (not an iterator) will pick from the child iterator.
                    //Since the child iterator is already multiplied with its loops, don't have to multiply it again
                    cumulativeTime = cumulativeTime + time;
                } else {
                    //If the iterator is an normal iterator, then the time to be added is the actual time * loops
                    cumulativeTime = cumulativeTime + (explainAnalyzeRow.getRawTime()) * explainAnalyzeRow.getLoops();
                }

                // Added after the recursion, so children always precede their parent in the list.
                explainAnalyzeRows.add(explainAnalyzeRow);
            }
        }

        return cumulativeTime;
    }

    private ExplainAnalyzeRow buildExplainAnalyzeRow(String rawExplainAnalyzeString, double nestedLevelTime) {
        ExplainAnalyzeRow explainAnalyzeRow = new ExplainAnalyzeRow();
        String iteratorDetail;

        //Regex to check normal iterator and capture required details
        Pattern normalIteratorPattern = Pattern.compile("\\d+->\\s*(.*?)\\s+\\(cost=.*?\\)\\s+\\(actual time=(.*)\\.\\.(.*)\\s+rows=(.*)\\s+loops=(\\d+)\\)");
        Matcher normalIterator = normalIteratorPattern.matcher(rawExplainAnalyzeString);

        //Regex to check normal iterator without cost and capture required details
        Pattern normalIteratorWithOutCostPattern = Pattern.compile("\\d+->\\s*(.*?)\\s+\\(actual time=(.*)\\.\\.(.*)\\s+rows=(.*)\\s+loops=(\\d+)\\)");
        Matcher normalIteratorWithOutCost = normalIteratorWithOutCostPattern.matcher(rawExplainAnalyzeString);

        //Regex to check not executed iterator and capture required details
        Pattern neverExecutedIteratorPattern = Pattern.compile("\\d+->\\s*(.*?)\\s+\\(cost=.*?\\)\\s\\(never executed\\)");
        Matcher neverExecutedIterator = neverExecutedIteratorPattern.matcher(rawExplainAnalyzeString);

        //Regex to check not an iterator and capture required details
        Pattern notAnIteratorPattern = Pattern.compile("\\d+->\\s*(.*)");
        Matcher notAnIterator = notAnIteratorPattern.matcher(rawExplainAnalyzeString);

        // Patterns are tried from most to least specific; the catch-all "\d+->" pattern must stay
        // last.
        if (normalIterator.find()) {
            iteratorDetail = normalIterator.group(1);
            // Own time = time per loop * loops - nested time, e.g. 2.0 * 3 - 4.0 = 2.0. A negative
            // result is clamped to 0 by roundOff.
            explainAnalyzeRow.setActualTime(roundOff(((Double.parseDouble(normalIterator.group(3))) * (Double.parseDouble(normalIterator.group(5))) - nestedLevelTime)));
            explainAnalyzeRow.setRawTime(Double.parseDouble(normalIterator.group(3)));
            explainAnalyzeRow.setNoOfRows(Double.parseDouble(normalIterator.group(4)));
            explainAnalyzeRow.setLoops(Integer.parseInt(normalIterator.group(5)));
            parseAndPopulateIteratorProperties(iteratorDetail, explainAnalyzeRow);
        } else if (normalIteratorWithOutCost.find()) {
            iteratorDetail = normalIteratorWithOutCost.group(1);
            explainAnalyzeRow.setActualTime(roundOff(((Double.parseDouble(normalIteratorWithOutCost.group(3))) * (Double.parseDouble(normalIteratorWithOutCost.group(5))) - nestedLevelTime)));
            explainAnalyzeRow.setRawTime(Double.parseDouble(normalIteratorWithOutCost.group(3)));
            explainAnalyzeRow.setNoOfRows(Double.parseDouble(normalIteratorWithOutCost.group(4)));
            explainAnalyzeRow.setLoops(Integer.parseInt(normalIteratorWithOutCost.group(5)));
            parseAndPopulateIteratorProperties(iteratorDetail, explainAnalyzeRow);
        } else if (neverExecutedIterator.find()) {
            iteratorDetail = neverExecutedIterator.group(1);
            explainAnalyzeRow.setActualTime(0);
            explainAnalyzeRow.setNoOfRows(0);
            explainAnalyzeRow.setLoops(0);
            parseAndPopulateIteratorProperties(iteratorDetail, explainAnalyzeRow);
            explainAnalyzeRow.setIteratorName(explainAnalyzeRow.getIteratorName() + "  (never executed)");
        } else if (notAnIterator.find()) {
            iteratorDetail = notAnIterator.group(1);
            explainAnalyzeRow.setActualTime(0);
            explainAnalyzeRow.setNoOfRows(0);
            explainAnalyzeRow.setLoops(0);
            parseAndPopulateIteratorProperties(iteratorDetail, explainAnalyzeRow);
            explainAnalyzeRow.setIteratorName(explainAnalyzeRow.getIteratorName() + " (not an iterator)");
        }
        // A string matching none of the patterns keeps the defaults of "-" and zero.
        return explainAnalyzeRow;
    }

    private void parseAndPopulateIteratorProperties(String rawIteratorString, ExplainAnalyzeRow explainAnalyzeRow) {
        //Regex to check and extract index look up based iterator
        Pattern indexLookUpIteratorPattern = Pattern.compile("((.*)[Ii]ndex\\s+lookup)\\s+on\\s+(.*)\\s+using\\s+(.*)\\s+\\((.*)\\)");
        Matcher indexLookUpIterator = indexLookUpIteratorPattern.matcher(rawIteratorString);

        //Regex to check and extract index range scan based iterator
        Pattern indexRangeScanIteratorPattern = Pattern.compile("((.*)[Ii]ndex\\s+range\\s+scan)\\s+on\\s+(.*)\\s+using\\s+(.*)\\s+over\\s+\\((.*)\\)");
        Matcher indexRangeScanIterator = indexRangeScanIteratorPattern.matcher(rawIteratorString);

        //Regex to check and extract table scan based iterator
        Pattern tableScanIteratorPattern = Pattern.compile("(Table scan)\\s+on\\s+(.*)");
        Matcher tableScanIterator = tableScanIteratorPattern.matcher(rawIteratorString);

        //Regex to check and return filter iterator
        Pattern filterIteratorPattern = Pattern.compile("Filter:\\s+\\((.*)\\)");
        Matcher filterIterator = filterIteratorPattern.matcher(rawIteratorString);

        // The first matching pattern wins. For example, "Index lookup on t using idx (a=1)" gives
        // name "Index lookup", table "t", index "idx" and condition "a=1". Group 1 keeps any
        // prefix before "index lookup".
        if (indexLookUpIterator.find()) {
            explainAnalyzeRow.setIteratorName(indexLookUpIterator.group(1));
            explainAnalyzeRow.setTableName(indexLookUpIterator.group(3));
            explainAnalyzeRow.setIndexName(indexLookUpIterator.group(4));
            explainAnalyzeRow.setCondition(indexLookUpIterator.group(5));
        } else if (indexRangeScanIterator.find()) {
            explainAnalyzeRow.setIteratorName(indexRangeScanIterator.group(1));
            explainAnalyzeRow.setTableName(indexRangeScanIterator.group(3));
            explainAnalyzeRow.setIndexName(indexRangeScanIterator.group(4));
            explainAnalyzeRow.setCondition(indexRangeScanIterator.group(5));
        } else if (tableScanIterator.find()) {
            explainAnalyzeRow.setIteratorName(tableScanIterator.group(1));
            explainAnalyzeRow.setTableName(tableScanIterator.group(2));
        } else if (filterIterator.find()) {
            explainAnalyzeRow.setIteratorName("Filter");
            explainAnalyzeRow.setCondition(filterIterator.group(1));
        } else {
            explainAnalyzeRow.setIteratorName(rawIteratorString);
        }
    }

    /**
     * Precondition: some row contains "Union materialize". Otherwise the index runs past the array
     * and throws ArrayIndexOutOfBoundsException.
     */
    private int getFirstSelectRowOfUnionResult(String[] unFormattedRows) {
        //To get the index of the first select pointed after the union predicate
        int i = 0;
        while (!unFormattedRows[i].contains("Union materialize")) {
            i++;
        }
        return i + 1;
    }

    /**
     * Three decimals, e.g. 1.23456 gives 1.235. Locale.ROOT keeps '.' as the decimal separator,
     * which Double.parseDouble needs.
     */
    private double roundOff(Double val) {
        if (val < 0) {
            //No time can be negative, so clamp it to zero
            return 0;
        } else {
            return Double.parseDouble(String.format(Locale.ROOT, "%.3f", val));
        }
    }

    private int countLeadingSpaces(String str) {
        int count = 0;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == ' ') {
                count++;
            } else {
                break;
            }
        }
        return count;
    }

    /**
     * Expects the "<level>->" prefix written by parseAndFormat. A row without "->" throws
     * StringIndexOutOfBoundsException.
     */
    private int getLevel(String str) {
        int end = str.indexOf("->");
        return Integer.parseInt(str.substring(0, end));
    }

}
