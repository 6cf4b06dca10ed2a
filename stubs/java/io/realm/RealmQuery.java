// Stand-in for Realm (io.realm), written for this project: in-memory replacement.
// Conditions name fields by their declared Java names, through dotted paths and into lists (any
// element matches). Conditions are ANDed; or() starts an alternative inside the current group, so
// "a b or c" reads (a AND b) OR c; beginGroup/endGroup nest.
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class RealmQuery<E> {

    private final Realm realm;
    private final RealmStore store;
    private final Class<E> clazz;
    private final Supplier<List<E>> source;
    /** Open groups; each is a list of alternatives, each alternative a list of ANDed conditions. */
    private final Deque<List<List<Predicate<Object>>>> groups = new ArrayDeque<>();
    private Comparator<Object> order;

    RealmQuery(Realm realm, RealmStore store, Class<E> clazz, Supplier<List<E>> source) {
        this.realm = realm;
        this.store = store;
        this.clazz = clazz;
        this.source = source;
        beginGroup();
    }

    private RealmQuery<E> add(String fieldName, Predicate<Object> test) {
        final String[] path = fieldName.split("\\.");
        List<List<Predicate<Object>>> group = groups.peek();
        group.get(group.size() - 1).add(row -> {
            List<Object> values = new ArrayList<>();
            RealmStore.collect(row, path, 0, values);
            for (Object value : values) {
                if (test.test(value)) {
                    return true;
                }
            }
            return false;
        });
        return this;
    }

    /** Numbers compare by value whatever their boxed type; dates by time. */
    static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            if ((a instanceof Double || a instanceof Float) || (b instanceof Double || b instanceof Float)) {
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof String && b instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        throw new IllegalArgumentException("Cannot compare " + a + " with " + b);
    }

    /**
     * Numbers match by value across boxed types; a value of any other kind simply compares
     * unequal, where Realm throws IllegalArgumentException for a value that does not fit the
     * field's type.
     */
    private static boolean equal(Object value, Object expected) {
        if (value instanceof Number && expected instanceof Number) {
            return compare(value, expected) == 0;
        }
        return Objects.equals(value, expected);
    }

    public RealmQuery<E> equalTo(String fieldName, Object value) {
        return add(fieldName, v -> equal(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Object value) {
        return add(fieldName, v -> !equal(v, value));
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, Object value) {
        return add(fieldName, v -> v != null && compare(v, value) >= 0);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, Object value) {
        return add(fieldName, v -> v != null && compare(v, value) <= 0);
    }

    public RealmQuery<E> isNull(String fieldName) {
        return add(fieldName, Objects::isNull);
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        return add(fieldName, Objects::nonNull);
    }

    public RealmQuery<E> alwaysTrue() {
        List<List<Predicate<Object>>> group = groups.peek();
        group.get(group.size() - 1).add(row -> true);
        return this;
    }

    public RealmQuery<E> beginGroup() {
        List<List<Predicate<Object>>> group = new ArrayList<>();
        group.add(new ArrayList<>());
        groups.push(group);
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() < 2) {
            throw new IllegalStateException("endGroup() without a matching beginGroup()");
        }
        Predicate<Object> group = close(groups.pop());
        List<List<Predicate<Object>>> outer = groups.peek();
        outer.get(outer.size() - 1).add(group);
        return this;
    }

    public RealmQuery<E> or() {
        List<List<Predicate<Object>>> group = groups.peek();
        if (group.get(group.size() - 1).isEmpty()) {
            throw new IllegalStateException("Missing left-hand side of OR");
        }
        group.add(new ArrayList<>());
        return this;
    }

    private static Predicate<Object> close(List<List<Predicate<Object>>> group) {
        for (List<Predicate<Object>> alternative : group) {
            if (alternative.isEmpty()) {
                throw new IllegalStateException(group.size() > 1 ? "Missing right-hand side of OR" : "Empty group");
            }
        }
        return row -> {
            for (List<Predicate<Object>> alternative : group) {
                if (alternative.stream().allMatch(p -> p.test(row))) {
                    return true;
                }
            }
            return false;
        };
    }

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        order = RealmResults.comparator(order, fieldName, sortOrder);
        return this;
    }

    public RealmQuery<E> sort(String fieldName1, Sort sortOrder1, String fieldName2, Sort sortOrder2) {
        return sort(fieldName1, sortOrder1).sort(fieldName2, sortOrder2);
    }

    private Predicate<Object> condition() {
        if (groups.size() != 1) {
            throw new IllegalStateException("Missing endGroup()");
        }
        List<List<Predicate<Object>>> top = groups.peek();
        if (top.size() == 1 && top.get(0).isEmpty()) {
            return row -> true;
        }
        return close(top);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, store, clazz, source, condition(), order);
    }

    public E findFirst() {
        if (order != null) {
            List<E> rows = findAll();
            return rows.isEmpty() ? null : rows.get(0);
        }
        Predicate<Object> condition = condition();
        for (E row : source.get()) {
            if (condition.test(row)) {
                return row;
            }
        }
        return null;
    }
}
