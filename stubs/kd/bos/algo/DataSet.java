/*
 * Stand-in for the platform's data set: the rows a query returned.
 */
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterator<Row> {
    private final Iterator<Row> rows;

    public DataSet(List<Row> rows) {
        this.rows = rows.iterator();
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        return rows.next();
    }

    public void close() {
    }
}
