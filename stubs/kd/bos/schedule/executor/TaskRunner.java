/*
 * Stand-in for the platform's scheduler, the start: runs one scheduled task on a JSON data file.
 * Usage: TaskRunner <task class> <data file>. The file is loaded into the store, the task runs,
 * and the store is written back into the same file.
 */
package kd.bos.schedule.executor;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.store.DataStore;

public final class TaskRunner {
    private TaskRunner() {
    }

    public static void main(String[] args) throws Exception {
        Path file = Paths.get(args[1]);
        DataStore.read(file);
        AbstractTask task = (AbstractTask) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        task.execute(new RequestContext(), new HashMap<>());
        DataStore.write(file);
    }
}
