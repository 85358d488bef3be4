// Stand-in for Realm's io.realm.RealmQuery: filters and sorts the in-memory store's objects,
// reading their fields by reflection.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {
    final Realm realm;
    private final Class<E> clazz;
    private final List<Field> fields = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();
    private Field sortField;
    private Sort sortOrder;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        fields.add(Realm.field(clazz, fieldName));
        values.add(value);
        return this;
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        this.sortField = Realm.field(clazz, fieldName);
        this.sortOrder = sortOrder;
        return this;
    }

    public RealmResults<E> findAll() {
        // Reads the matches once; Realm's own results on a looper thread update themselves after
        // each commit.
        return new RealmResults<>(this);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    List<E> run() {
        List<E> result = new ArrayList<>();
        try {
            rows:
            for (Object row : realm.store.rows(clazz)) {
                for (int i = 0; i < fields.size(); i++) {
                    if (!Objects.equals(fields.get(i).get(row), values.get(i))) {
                        continue rows;
                    }
                }
                result.add((E) row);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (sortField != null) {
            Comparator<E> order = Comparator.comparing(row -> {
                try {
                    return (Comparable) sortField.get(row);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }, Comparator.nullsFirst(Comparator.naturalOrder()));
            result.sort(sortOrder == Sort.DESCENDING ? order.reversed() : order);
        }
        return result;
    }
}
