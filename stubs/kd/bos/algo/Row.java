/*
 * Stand-in for the platform's data set row; a SQL NULL reads as 0, as JDBC does.
 */
package kd.bos.algo;

import java.util.Map;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Long getLong(String column) {
        Object value = values.get(column.toUpperCase());
        return value == null ? 0L : ((Number) value).longValue();
    }
}
