package com.zoho.commons.methodmonitor.client.insights;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Query whitelist filter for internal framework queries that should be excluded from insights.
 *
 * <p>Uses a single map for storing queries categorized by operation type (SELECT, UPDATE, etc.).
 * Each query is matched against its operation-specific patterns only, preventing irrelevant checks.</p>
 *
 * <p>Whitelisted queries (primarily cache system queries) are excluded from regular query insights.</p>
 *
 * <p><b>Performance Note:</b> Uses regex pattern matching against the whole query string.</p>
 *
 * <p><b>Usage:</b></p>
 * <pre>
 * String queryString = "update cacheVersion join cacheSegment ...";
 * String operationType = "UPDATE";
 * if (QueryWhitelistFilter.shouldSkip(queryString, operationType)) {
 *   // Skip regular processing but still track for transactions
 * }
 * </pre>
 */
public class QueryWhitelistFilter {

  /**
   * Single map of whitelisted patterns organized by operation type.
   * Key: operation type (SELECT, UPDATE, etc.)
   * Value: List of compiled patterns for that operation type
   */
  private static final Map<String, List<Pattern>> WHITELIST_BY_OPERATION;

  static {
    /*
     * Define whitelisted patterns organized by operation type.
     * Each operation type has an explicit list of patterns matched against that query type only.
     */
      WHITELIST_BY_OPERATION = Map.of(
              // Cache version update queries
              "UPDATE", List.of(
                      "^update cacheversion join cachesegments on cacheversion\\.segment_id = "
                              + "cachesegments\\.segment_id set version_no.*"
              ),

              // Cache version select queries and DB cluster driver select
              "SELECT", List.of(
                      "^select version_no from cacheversion join cachesegments on "
                              + "cacheversion\\.segment_id = cachesegments\\.segment_id.*",

                      "^select .* from `dbcluster` inner join `gridservices` on "
                              + "`dbcluster`\\.`dbclusterid`=`gridservices`\\.`serviceid` "
                              + "inner join `gridaccount` on `gridservices`\\.`accountid`=`gridaccount`\\.`accountid` "
                              + "inner join `gridaddress` on `gridaccount`\\.`addressid`=`gridaddress`\\.`addressid` "
                              + "inner join `gridvirtualnode` on `gridservices`\\.`accountid`=`gridvirtualnode`\\.`clusterid` "
                              + "inner join `gridresources` on `gridservices`\\.`serviceid`=`gridresources`\\.`resourceid` "
                              + "inner join `databasedrivers` on `dbcluster`\\.`dbdriverid`=`databasedrivers`\\.`dbdriverid` "
                              + "inner join `dbclusterconfiguration` on `dbcluster`\\.`dbclusterid`=`dbclusterconfiguration`\\.`clusterid`.*"
              )
      ).entrySet().stream()
              .collect(Collectors.toMap(
                      Map.Entry::getKey,
                      e -> e.getValue().stream()
                              .map(patternStr -> Pattern.compile(patternStr, Pattern.CASE_INSENSITIVE))
                              .collect(Collectors.toList())
              ));
   }

  /**
   * Checks if a query should be skipped from regular query insights processing.
   *
   * <p>Only checks patterns for the specific operation type to avoid unnecessary regex matching.
   * For example, a SELECT query is only matched against SELECT patterns.</p>
   *
   * <p>Handles null query strings and operation types gracefully by returning false.</p>
   *
   * @param queryString The SQL query string to check
   * @param operationType The operation type (SELECT, UPDATE, DELETE, INSERT, etc.)
   * @return true if the query matches a whitelisted pattern, false otherwise
   */
  public static boolean shouldSkip(String queryString, String operationType) {
    // Fast null checks first
    if (queryString == null || operationType == null) {
      return false;
    }

    List<Pattern> patterns = WHITELIST_BY_OPERATION.get(operationType);
    if (patterns == null) {
      return false;
    }

    for (Pattern pattern : patterns) {
      if (pattern.matcher(queryString).matches()) {
        return true;
      }
    }

    return false;
  }

}
