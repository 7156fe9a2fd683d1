/*
 * Stand-in for the platform's entity type: the name of an entity or entry and, from the entity
 * metadata file (src/main/resources/entity-metadata.txt), which of its fields reference other
 * entities, hold entry rows or hold multi-selects, and the table and columns that given SQL reads.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds entity types from the metadata resource on the first call to of or all, under the class
 * lock, and keeps them in one shared map. Each metadata line's dotted path walks down through
 * entry types, and its kind word records a reference, multi-select, entry, table or column there.
 * An entity not in the metadata gets a new type, which is also kept.
 */
public class DynamicObjectType {
    private static final String METADATA = "/entity-metadata.txt";
    private static Map<String, DynamicObjectType> entities;

    private final String name;
    private final Map<String, String> refs = new HashMap<>();
    private final Map<String, String> multis = new HashMap<>();
    private final Map<String, DynamicObjectType> entries = new HashMap<>();
    private final Map<String, String> columns = new LinkedHashMap<>();
    private String table;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The type of an entity; an entity the metadata does not list has plain fields only. */
    public static synchronized DynamicObjectType of(String entity) {
        if (entities == null) {
            entities = readMetadata();
        }
        return entities.computeIfAbsent(entity, DynamicObjectType::new);
    }

    public static synchronized Map<String, DynamicObjectType> all() {
        of("");
        return entities;
    }

    public String getRefEntity(String field) {
        return refs.get(field);
    }

    public String getMultiEntity(String field) {
        return multis.get(field);
    }

    public DynamicObjectType getEntryType(String field) {
        return entries.get(field);
    }

    public String getTable() {
        return table;
    }

    public Map<String, String> getColumns() {
        return columns;
    }

    private static Map<String, DynamicObjectType> readMetadata() {
        Map<String, DynamicObjectType> types = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                DynamicObjectType.class.getResourceAsStream(METADATA), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] words = line.trim().split("\\s+");
                if (words[0].isEmpty() || words[0].startsWith("#")) {
                    continue;
                }
                String[] path = words[0].split("\\.");
                DynamicObjectType type = types.computeIfAbsent(path[0], DynamicObjectType::new);
                for (int i = 1; i < path.length - 1; i++) {
                    type = type.entries.computeIfAbsent(path[i], DynamicObjectType::new);
                }
                String field = path[path.length - 1];
                String kind = words.length > 1 ? words[1] : "";
                String target = words.length > 2 ? words[2] : null;
                switch (kind) {
                    case "ref":
                        type.refs.put(field, target);
                        break;
                    case "multi":
                        type.multis.put(field, target);
                        break;
                    case "entry":
                        type.entries.computeIfAbsent(field, DynamicObjectType::new);
                        break;
                    case "table":
                        type.table = target;
                        break;
                    case "column":
                        type.columns.put(field, target);
                        break;
                    default:
                        break;
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + METADATA, e);
        }
        return types;
    }
}
