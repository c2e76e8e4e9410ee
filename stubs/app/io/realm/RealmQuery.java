/*
 * Stand-in for Realm's io.realm.RealmQuery (Realm's native store cannot run on a desktop JVM):
 * equality conditions joined with and(), matched against the records' fields by name.
 */
package io.realm;

import java.util.LinkedHashMap;
import java.util.Map;

public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> clazz;
    private final Map<String, Object> conditions = new LinkedHashMap<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        conditions.put(fieldName, value);
        return this;
    }

    public RealmQuery<E> and() {
        return this;
    }

    public E findFirst() {
        for (RealmObject record : realm.records) {
            if (clazz.isInstance(record) && matches(record)) return clazz.cast(record);
        }
        return null;
    }

    private boolean matches(RealmObject record) {
        for (Map.Entry<String, Object> condition : conditions.entrySet()) {
            Object value = Realm.fieldValue(record, condition.getKey());
            if (value == null || !value.equals(condition.getValue())) return false;
        }
        return true;
    }
}
