/*
 * Stand-in for the base module's hierarchy cache: for an id, each leaf at or under it (by the
 * entity's parent reference) with the path from that leaf up to its root, leaf first.
 */
package kd.occ.ocbase.business.handle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.store.DataStore;

/**
 * Results are cached per entity and id until removeAllCacheData, so records saved later are not
 * seen. Each call returns a new outer list, but the inner paths are shared with the cache.
 */
public final class HorizontChildCache {
    private static final HorizontChildCache INSTANCE = new HorizontChildCache();

    private final Map<String, List<List<Long>>> cache = new HashMap<>();

    private HorizontChildCache() {
    }

    public static HorizontChildCache getInstance() {
        return INSTANCE;
    }

    public synchronized List<List<Long>> getFromCache(String entity, Long id) {
        return new ArrayList<>(cache.computeIfAbsent(entity + "#" + id, key -> paths(entity, id)));
    }

    public synchronized void removeAllCacheData() {
        cache.clear();
    }

    private static List<List<Long>> paths(String entity, Long id) {
        Map<Long, Long> parents = new HashMap<>();
        Map<Long, List<Long>> children = new HashMap<>();
        for (Map<String, Object> record : DataStore.records(entity)) {
            Long node = ((Number) record.get("id")).longValue();
            Long parent = record.get("parent") == null ? null : ((Number) record.get("parent")).longValue();
            parents.put(node, parent);
            children.computeIfAbsent(parent, p -> new ArrayList<>()).add(node);
        }
        List<List<Long>> paths = new ArrayList<>();
        if (parents.containsKey(id)) {
            addLeafPaths(id, parents, children, paths);
        }
        return paths;
    }

    private static void addLeafPaths(Long node, Map<Long, Long> parents, Map<Long, List<Long>> children,
            List<List<Long>> paths) {
        if (children.containsKey(node)) {
            children.get(node).forEach(child -> addLeafPaths(child, parents, children, paths));
            return;
        }
        List<Long> path = new ArrayList<>();
        for (Long step = node; step != null && step != 0L && parents.containsKey(step); step = parents.get(step)) {
            path.add(step);
        }
        paths.add(path);
    }
}
