package com.zoho.commons.db.rdbms.options;

/**
 * Options of a union read: lock type, data source and straight join, plus query hints.
 */
public class UnionQueryOptions extends ReadQueryOptions
{
}
