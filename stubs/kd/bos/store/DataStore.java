/*
 * The platform stand-in's in-memory store of business objects, read from and written back to a
 * JSON data file: { "entity": [ {"id": 1, "field": value, "ref": 5, "entry": [ {...} ],
 * "multi": [7, 8]} ] }. Whole numbers read as Long, other numbers as BigDecimal, strings like
 * 2026-01-31 or 2026-01-31 10:00:00 as dates. References and multi-selects are stored as ids.
 */
package kd.bos.store;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Keeps each entity's records as plain maps keyed by Long id, loaded from JSON by read and written
 * back by write. find rebuilds fresh DynamicObjects from the records on every call, so edits to
 * returned objects reach the store only through save. One lastId counter serves all entities and
 * entry rows, and read seeds it with the largest id found anywhere in the file. snapshot and
 * restore deep-copy the whole state so that a run can be rolled back.
 */
public final class DataStore {
    private static final String MULTI_VALUE = "fbasedataid";

    /** entity -> id -> stored record (references and multi-selects as ids, entries as row lists) */
    private static Map<String, Map<Long, Map<String, Object>>> records = new LinkedHashMap<>();
    private static Map<String, Long> numbers = new HashMap<>();
    private static long lastId;

    private DataStore() {
    }

    private static void clear() {
        records = new LinkedHashMap<>();
        numbers = new HashMap<>();
        lastId = 0;
    }

    public static synchronized void read(Path file) throws IOException {
        clear();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            for (Map.Entry<String, JsonElement> entity : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                Map<Long, Map<String, Object>> stored = table(entity.getKey());
                for (JsonElement element : entity.getValue().getAsJsonArray()) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> record = (Map<String, Object>) fromJson(element);
                    stored.put(toLong(record.get("id")), record);
                    lastId = Math.max(lastId, maxId(record));
                }
            }
        }
    }

    public static synchronized void write(Path file) throws IOException {
        JsonObject root = new JsonObject();
        records.forEach((entity, stored) -> {
            JsonArray array = new JsonArray();
            stored.values().forEach(record -> array.add(toJson(record)));
            root.add(entity, array);
        });
        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            new GsonBuilder().setPrettyPrinting().create().toJson(root, writer);
        }
    }

    /** Copies of the stored objects of the entity that pass every filter, references resolved. */
    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
        DynamicObjectType type = DynamicObjectType.of(entity);
        // Shared across one find call, so each referenced object is built only once. A reference
        // cycle ends at the object already being filled, because reference registers the object
        // before filling it.
        Map<String, DynamicObject> resolved = new HashMap<>();
        List<DynamicObject> result = new ArrayList<>();
        for (Map<String, Object> record : table(entity).values()) {
            DynamicObject object = toObject(new DynamicObject(type), record, resolved);
            boolean matches = true;
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                matches = matches && filter.matches(object);
            }
            if (matches) {
                result.add(object);
            }
        }
        return result;
    }

    /** Stores the object, giving it and its new entry rows fresh Long ids. */
    public static synchronized void save(DynamicObject object) {
        Map<String, Object> record = toRecord(object);
        table(object.getDataEntityType().getName()).put((Long) object.getPkValue(), record);
    }

    /** The rows of a multi-select holding the stored objects of the entity with these ids. */
    public static synchronized DynamicObjectCollection multiSelect(String field, String entity, Object[] ids) {
        return multiSelect(field, entity, ids, new HashMap<>());
    }

    private static DynamicObjectCollection multiSelect(String field, String entity, Object[] ids,
            Map<String, DynamicObject> resolved) {
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(field));
        for (Object id : ids) {
            DynamicObject row = rows.addNew();
            row.set("pkid", null);
            row.set(MULTI_VALUE, reference(entity, id, resolved));
        }
        return rows;
    }

    /** The stored records of the entity, as kept (references as ids). */
    public static synchronized Collection<Map<String, Object>> records(String entity) {
        return table(entity).values();
    }

    /** The next bill number of the entity, above every stored one. */
    public static synchronized String nextNumber(String entity) {
        // Takes the larger of the last number handed out and every all-digit billno stored. With
        // 00000007 stored and nothing handed out yet, it returns 00000008.
        long last = numbers.getOrDefault(entity, 0L);
        for (Map<String, Object> record : table(entity).values()) {
            Object billno = record.get("billno");
            if (billno != null && billno.toString().matches("\\d+")) {
                last = Math.max(last, Long.parseLong(billno.toString()));
            }
        }
        numbers.put(entity, last + 1);
        return String.format("%08d", last + 1);
    }

    public static synchronized Object snapshot() {
        return new Object[] {copy(records), new HashMap<>(numbers), lastId};
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        Object[] state = (Object[]) snapshot;
        records = (Map<String, Map<Long, Map<String, Object>>>) copy(state[0]);
        numbers = new HashMap<>((Map<String, Long>) state[1]);
        lastId = (Long) state[2];
    }

    private static Map<Long, Map<String, Object>> table(String entity) {
        return records.computeIfAbsent(entity, e -> new LinkedHashMap<>());
    }

    private static DynamicObject reference(String entity, Object id, Map<String, DynamicObject> resolved) {
        String key = entity + "#" + id;
        DynamicObject object = resolved.get(key);
        if (object == null) {
            object = new DynamicObject(DynamicObjectType.of(entity));
            resolved.put(key, object);
            Map<String, Object> record = table(entity).get(toLong(id));
            if (record == null) {
                object.set("id", id);
            } else {
                toObject(object, record, resolved);
            }
        }
        return object;
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject toObject(DynamicObject object, Map<String, Object> record,
            Map<String, DynamicObject> resolved) {
        DynamicObjectType type = object.getDataEntityType();
        record.forEach((field, value) -> {
            DynamicObjectType entryType = type.getEntryType(field);
            String multiEntity = type.getMultiEntity(field);
            String refEntity = type.getRefEntity(field);
            if (value != null && entryType != null) {
                DynamicObjectCollection rows = new DynamicObjectCollection(entryType);
                for (Object row : (List<Object>) value) {
                    rows.add(toObject(new DynamicObject(entryType), (Map<String, Object>) row, resolved));
                }
                object.set(field, rows);
            } else if (value != null && multiEntity != null) {
                object.set(field, multiSelect(field, multiEntity, ((List<Object>) value).toArray(), resolved));
            } else if (value != null && refEntity != null) {
                object.set(field, reference(refEntity, value, resolved));
            } else {
                object.set(field, value);
            }
        });
        return object;
    }

    private static Map<String, Object> toRecord(DynamicObject object) {
        // An id of 0 marks a new object or entry row, which takes the next id from the counter
        // shared by all entities.
        if (toLong(object.getPkValue()) == 0L) {
            object.set("id", ++lastId);
        }
        DynamicObjectType type = object.getDataEntityType();
        Map<String, Object> record = new LinkedHashMap<>();
        object.getValues().forEach((field, value) -> {
            if (value instanceof DynamicObjectCollection && type.getMultiEntity(field) != null) {
                List<Object> ids = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    Object selected = row.get(MULTI_VALUE);
                    ids.add(selected instanceof DynamicObject ? ((DynamicObject) selected).getPkValue() : selected);
                }
                record.put(field, ids);
            } else if (value instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(toRecord(row));
                }
                record.put(field, rows);
            } else if (value instanceof DynamicObject) {
                record.put(field, ((DynamicObject) value).getPkValue());
            } else {
                record.put(field, value);
            }
        });
        return record;
    }

    @SuppressWarnings("unchecked")
    private static long maxId(Map<String, Object> record) {
        long max = record.get("id") instanceof Number ? toLong(record.get("id")) : 0L;
        for (Object value : record.values()) {
            if (value instanceof List) {
                for (Object row : (List<Object>) value) {
                    max = row instanceof Map ? Math.max(max, maxId((Map<String, Object>) row)) : max;
                }
            }
        }
        return max;
    }

    private static Long toLong(Object id) {
        return id == null ? null : ((Number) id).longValue();
    }

    @SuppressWarnings("unchecked")
    private static Object copy(Object value) {
        if (value instanceof Map) {
            Map<Object, Object> copy = new LinkedHashMap<>();
            ((Map<Object, Object>) value).forEach((k, v) -> copy.put(k, copy(v)));
            return copy;
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            ((List<Object>) value).forEach(v -> copy.add(copy(v)));
            return copy;
        }
        return value instanceof Date ? new Date(((Date) value).getTime()) : value;
    }

    private static Object fromJson(JsonElement element) {
        if (element.isJsonNull()) {
            return null;
        }
        if (element.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            element.getAsJsonObject().entrySet().forEach(e -> map.put(e.getKey(), fromJson(e.getValue())));
            return map;
        }
        if (element.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            element.getAsJsonArray().forEach(e -> list.add(fromJson(e)));
            return list;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            String text = primitive.getAsString();
            return text.matches("-?\\d+") ? (Object) Long.valueOf(text) : new BigDecimal(text);
        }
        String text = primitive.getAsString();
        try {
            if (text.matches("\\d{4}-\\d{2}-\\d{2}")) {
                return new SimpleDateFormat("yyyy-MM-dd").parse(text);
            }
            if (text.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
            }
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
        return text;
    }

    @SuppressWarnings("unchecked")
    private static JsonElement toJson(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        if (value instanceof Map) {
            JsonObject object = new JsonObject();
            ((Map<String, Object>) value).forEach((k, v) -> object.add(k, toJson(v)));
            return object;
        }
        if (value instanceof List) {
            JsonArray array = new JsonArray();
            ((List<Object>) value).forEach(v -> array.add(toJson(v)));
            return array;
        }
        if (value instanceof Date) {
            String time = new SimpleDateFormat("HH:mm:ss").format((Date) value);
            // A date whose time is 00:00:00 is written as yyyy-MM-dd and any other date with its
            // time, so a date read from the file is written back in the same form.
            return new JsonPrimitive(new SimpleDateFormat("00:00:00".equals(time) ? "yyyy-MM-dd"
                    : "yyyy-MM-dd HH:mm:ss").format((Date) value));
        }
        if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        }
        return new JsonPrimitive(value.toString());
    }
}
