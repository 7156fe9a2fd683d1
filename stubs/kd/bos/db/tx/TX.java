/*
 * Stand-in for the platform's transactions: a handle taken while another is open joins it; the
 * store is restored as it was when the outer handle began when a marked handle closes.
 */
package kd.bos.db.tx;

import kd.bos.store.DataStore;

public final class TX {
    private static int depth;
    private static Object snapshot;

    private TX() {
    }

    public static synchronized TXHandle required() {
        if (depth++ == 0) {
            snapshot = DataStore.snapshot();
        }
        return new TXHandle();
    }

    static synchronized void close(boolean rollback) {
        if (rollback) {
            DataStore.restore(snapshot);
        }
        if (--depth == 0) {
            snapshot = null;
        }
    }
}
