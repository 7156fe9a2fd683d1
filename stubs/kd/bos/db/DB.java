/*
 * Stand-in for the platform's database access: runs the given SQL in an in-memory H2 database
 * that holds the stored objects of every entity whose metadata declares a table, one column per
 * declared field column.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.store.DataStore;

public final class DB {
    private DB() {
    }

    /**
     * algoKey and route are ignored: every query runs on a fresh in-memory H2 database built from
     * the stored records, whereas the platform runs the SQL on the database that the route names.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:")) {
            for (Map.Entry<String, DynamicObjectType> entity : DynamicObjectType.all().entrySet()) {
                if (entity.getValue().getTable() != null) {
                    fill(connection, entity.getValue(), DataStore.records(entity.getKey()));
                }
            }
            List<Row> rows = new ArrayList<>();
            try (ResultSet result = connection.createStatement().executeQuery(sql)) {
                while (result.next()) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
                        values.put(result.getMetaData().getColumnLabel(i).toUpperCase(), result.getObject(i));
                    }
                    rows.add(new Row(values));
                }
            }
            return new DataSet(rows);
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    private static void fill(Connection connection, DynamicObjectType type, Collection<Map<String, Object>> records)
            throws SQLException {
        Map<String, String> columns = type.getColumns();
        List<String> definitions = new ArrayList<>();
        for (Map.Entry<String, String> column : columns.entrySet()) {
            definitions.add(column.getValue() + " " + sqlType(column.getKey(), records));
        }
        connection.createStatement().execute("CREATE TABLE " + type.getTable() + " (" + String.join(", ", definitions) + ")");
        String marks = String.join(", ", Collections.nCopies(columns.size(), "?"));
        try (PreparedStatement insert = connection.prepareStatement("INSERT INTO " + type.getTable() + " ("
                + String.join(", ", columns.values()) + ") VALUES (" + marks + ")")) {
            for (Map<String, Object> record : records) {
                int i = 0;
                for (String field : columns.keySet()) {
                    Object value = record.get(field);
                    insert.setObject(++i, value instanceof Date ? new Timestamp(((Date) value).getTime()) : value);
                }
                insert.executeUpdate();
            }
        }
    }

    private static String sqlType(String field, Collection<Map<String, Object>> records) {
        for (Map<String, Object> record : records) {
            Object value = record.get(field);
            if (value instanceof Long || value instanceof Integer) {
                return "BIGINT";
            } else if (value instanceof Number) {
                return "DECIMAL(38, 10)";
            } else if (value instanceof Date) {
                return "TIMESTAMP";
            } else if (value instanceof Boolean) {
                return "BOOLEAN";
            } else if (value != null) {
                return "VARCHAR";
            }
        }
        return "BIGINT";
    }
}
