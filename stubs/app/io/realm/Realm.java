/*
 * Stand-in for Realm's io.realm.Realm (Realm's native store cannot run on a desktop JVM): a small
 * store of RealmObject records, kept as JSON in the app's files (default.realm) so that they
 * survive app restarts. A committed transaction writes the whole store.
 */
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Realm {
    private static Realm defaultInstance;

    final List<RealmObject> records = new ArrayList<>();
    private final File file;

    private Realm(File file) {
        this.file = file;
        load();
    }

    public static synchronized void init(Context context) {
        defaultInstance = new Realm(new File(context.getFilesDir(), "default.realm"));
    }

    public static synchronized Realm getDefaultInstance() {
        if (defaultInstance == null) throw new IllegalStateException("Call Realm.init(Context) first");
        return defaultInstance;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /**
     * Does nothing here, and neither createObject nor commitTransaction checks for an open
     * transaction. Realm, by contrast, throws IllegalStateException when data is changed outside a
     * write transaction.
     */
    public void beginTransaction() {
    }

    /**
     * A second record with the same primary key is simply added, unlike Realm, which rejects a
     * duplicate primary key with an exception.
     */
    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        try {
            E record = clazz.getDeclaredConstructor().newInstance();
            for (Field field : fields(clazz)) {
                if (field.isAnnotationPresent(PrimaryKey.class)) field.set(record, primaryKeyValue);
            }
            records.add(record);
            return record;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + clazz.getName(), e);
        }
    }

    /** The store keeps no file open between calls, so there is nothing to release. */
    public void close() {
    }

    public void commitTransaction() {
        try {
            JSONArray array = new JSONArray();
            for (RealmObject record : records) {
                JSONObject json = new JSONObject();
                json.put("class", record.getClass().getName());
                for (Field field : fields(record.getClass())) json.put(field.getName(), field.get(record));
                array.put(json);
            }
            Files.write(file.toPath(), array.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException | IllegalAccessException | IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }

    private void load() {
        if (!file.exists()) return;
        try {
            JSONArray array = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                Class<?> clazz = Class.forName(json.getString("class"));
                RealmObject record = (RealmObject) clazz.getDeclaredConstructor().newInstance();
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    Field field = field(clazz, key);
                    if (field != null) field.set(record, convert(json.get(key), field.getType()));
                }
                records.add(record);
            }
        } catch (JSONException | ReflectiveOperationException | IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    private static Object convert(Object value, Class<?> type) {
        if (value instanceof Number) {
            Number n = (Number) value;
            if (type == int.class || type == Integer.class) return n.intValue();
            if (type == long.class || type == Long.class) return n.longValue();
            if (type == double.class || type == Double.class) return n.doubleValue();
            if (type == float.class || type == Float.class) return n.floatValue();
        }
        return value == JSONObject.NULL ? null : value;
    }

    static Object fieldValue(RealmObject record, String name) {
        Field field = field(record.getClass(), name);
        try {
            return field == null ? null : field.get(record);
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    private static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) return field;
        }
        return null;
    }

    private static List<Field> fields(Class<?> clazz) {
        List<Field> list = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                list.add(field);
            }
        }
        return list;
    }
}
