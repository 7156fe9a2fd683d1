/*
 * Test helper over DataStore: load fills the store from a classpath resource, and the readers
 * return stored records as plain maps for assertions.
 */
package kd.occ.occpibc;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

import kd.bos.store.DataStore;
import kd.occ.ocbase.business.handle.HorizontChildCache;

/**
 * Loads a test data file (src/test/resources) into the store, "${today}" standing for the current
 * time, and reads back what was stored.
 */
public final class TestData {
    private TestData() {
    }

    public static void load(String resource) throws IOException {
        // A missing resource gives a null stream, so readAllBytes throws NullPointerException.
        try (InputStream in = TestData.class.getResourceAsStream("/" + resource)) {
            // The text is decoded as UTF-8, and every placeholder gets one timestamp, to the
            // second, in the default time zone.
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("${today}", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            // DataStore.read takes a path, so the substituted text passes through a temporary
            // file.
            Path file = Files.createTempFile("data", ".json");
            Files.writeString(file, text);
            DataStore.read(file);
            Files.delete(file);
        }
        // The cache is cleared after loading so that entries cached from earlier data are not
        // served.
        HorizontChildCache.getInstance().removeAllCacheData();
    }

    public static List<Map<String, Object>> records(String entity) {
        // Returns a copy of the list, so callers may sort or filter it without changing the
        // store's list.
        return new ArrayList<>(DataStore.records(entity));
    }

    public static Map<String, Object> record(String entity, long id) {
        return records(entity).stream().filter(r -> ((Number) r.get("id")).longValue() == id).findFirst().orElse(null);
    }

    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> rows(Map<String, Object> record, String entry) {
        return (List<Map<String, Object>>) record.get(entry);
    }

    public static Map<String, Object> row(List<Map<String, Object>> rows, String field, Object value) {
        // Throws NoSuchElementException when no row matches; value must not be null.
        return rows.stream().filter(r -> value.equals(r.get(field))).findFirst().orElseThrow();
    }

    public static void assertDecimal(String expected, Object actual) {
        // compareTo ignores scale, so "40.8" equals 40.80; a null actual becomes "null", and new
        // BigDecimal then throws NumberFormatException.
        assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(String.valueOf(actual))),
                expected + " <> " + actual);
    }
}
