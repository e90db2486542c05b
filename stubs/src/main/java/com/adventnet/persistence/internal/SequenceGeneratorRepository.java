// Stand-in for the host persistence layer's sequence generator registry: one generator per
// auto-generated column ("TABLE.COLUMN"); Postgres uses the column's serial sequence, others MAX+1.
package com.adventnet.persistence.internal;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.SequenceGenerator;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.persistence.PersistenceException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class SequenceGeneratorRepository {
    private static final Map<String, SequenceGenerator> GENERATORS = new ConcurrentHashMap<>();

    private SequenceGeneratorRepository() {
    }

    public static SequenceGenerator get(String generatorName) {
        return GENERATORS.get(generatorName);
    }

    public static void initGeneratorValues(TableDefinition tableDefinition) throws PersistenceException {
        try {
            boolean postgres = "postgres".equals(RelationalAPI.getInstance().getDBAdapter().getDBType());
            for (ColumnDefinition cd : tableDefinition.getColumnList()) {
                if (cd.getUniqueValueGeneration() == null) {
                    continue;
                }
                String name = cd.getUniqueValueGeneration().getGeneratorName();
                String table = tableDefinition.getTableName();
                String column = cd.getColumnName();
                if (postgres) {
                    GENERATORS.putIfAbsent(name, () -> queryLong("SELECT nextval(pg_get_serial_sequence(?, ?))", table.toLowerCase(), column.toLowerCase()));
                } else {
                    AtomicLong last = new AtomicLong(queryLong("SELECT COALESCE(MAX(" + column + "), 0) FROM " + table));
                    GENERATORS.putIfAbsent(name, last::incrementAndGet);
                }
            }
        } catch (SQLException | RuntimeException e) {
            throw new PersistenceException("Cannot initialise the generators of " + tableDefinition.getTableName(), e);
        }
    }

    private static Long queryLong(String sql, String... args) {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setString(i + 1, args[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
