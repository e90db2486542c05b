/*
 * Base class for the package's prepared statements. It owns one connection and one
 * PreparedStatement, which subclasses must assign before setValue or execution, and it releases
 * both on close.
 */
package com.zoho.commons.db.rdbms;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.zoho.commons.db.rdbms.util.ColumnDataType;
import com.zoho.commons.exception.ZCLException;
import com.zoho.commons.exception.ZCLSQLException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Statement implements AutoCloseable {

  private static final Logger LOGGER = Logger.getLogger(Statement.class.getName());

  protected Connection conn;
  /**
   * Set by subclass constructors. It stays null if preparing the statement failed, which close
   * tolerates.
   */
  protected PreparedStatement ps;
  protected DBAccessAPI dbAccessInstance;

  protected Statement(DataSource dataSource, DBAccessAPI dbAccessInstance) throws ZCLSQLException {
    try {
      // A failure here also runs close, which still copes with the null fields.
      this.conn = Connection.getConnection(dataSource, dbAccessInstance);
      this.dbAccessInstance = dbAccessInstance;
    } catch (SQLException | RuntimeException ex) {
      close();
      throw new ZCLSQLException(ex);
    }
  }

  public void setValue(int index, ColumnDataType columnDataType, Object value) throws ZCLSQLException {
    try {
      // The enum constant's name is mapped through MetaDataUtil to a java.sql type code before
      // binding.
      QueryConstructionUtil.REL_API.setValue(ps, index, MetaDataUtil.getJavaSQLType(columnDataType.name()), value);
    } catch (SQLException ex) {
      throw new ZCLSQLException(ex);
    }
  }

  @Override
  public void close() throws ZCLSQLException {
    // Both resources are always attempted. If both fail, the connection's exception is the one
    // rethrown, wrapped in ZCLException, after both have been logged.
    Exception ex = null;

    if (ps != null) {
      try {
        ps.close();
      } catch (Exception e) {
        LOGGER.log(Level.SEVERE, "Exception while closing PreparedStatement", e);
        ex = e;
      }
    }
    if (conn != null) {
      try {
        conn.close();
      } catch (Exception e) {
        LOGGER.log(Level.SEVERE, "Exception while closing Connection", e);
        ex = e;
      }
    }

    if (ex != null) {
      throw new ZCLException(ex);
    }
  }
}
