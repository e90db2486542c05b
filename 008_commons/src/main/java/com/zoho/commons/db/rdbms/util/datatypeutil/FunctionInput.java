package com.zoho.commons.db.rdbms.util.datatypeutil;

/**
 * Represent the input for a function
 */

abstract class FunctionInput
{
}
