package com.callazo.green.common.foundation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Small helpers that search or walk a list with a criteria or operation object.
 */
public class ListUtil {

    /** Decides whether one element is wanted. */
    public interface Criteria<T> {
        boolean matches(T element);
    }

    /** Does something with one element. */
    public interface Operation<T> {
        void operate(T element);
    }

    private ListUtil() {
    }

    /**
     * @return the first element, in list order, that matches, or null when none does.
     */
    public static <T> T find(List<T> list, Criteria<T> criteria) {
        for (T element : list) {
            if (criteria.matches(element)) {
                return element;
            }
        }
        return null;
    }

    /**
     * @return a new list of every element that matches, in list order.
     */
    public static <T> List<T> findAll(List<T> list, Criteria<T> criteria) {
        List<T> found = new ArrayList<T>();
        for (T element : list) {
            if (criteria.matches(element)) {
                found.add(element);
            }
        }
        return found;
    }

    /**
     * Applies the operation to every element in list order. The operation may change other lists,
     * but not this one.
     */
    public static <T> void forEach(List<T> list, Operation<T> operation) {
        for (T element : list) {
            operation.operate(element);
        }
    }

    /** Adds the element to the list when the list doesn't hold it yet. */
    public static <T> void addIfUnique(List<T> list, T element) {
        if (!list.contains(element)) {
            list.add(element);
        }
    }

    /**
     * Adds each element of the source, in order, to the destination when the destination doesn't
     * hold it yet.
     */
    public static <T> void addIfUnique(List<T> source, List<T> destination) {
        for (T element : source) {
            if (!destination.contains(element)) {
                destination.add(element);
            }
        }
    }

    /**
     * Adds the value to the list the map holds for the key, making the list when there is none.
     */
    public static <K, V> void putMapValueInList(Map<K, List<V>> map, K key, V value) {
        List<V> list = map.get(key);
        if (list == null) {
            list = new ArrayList<V>();
            map.put(key, list);
        }
        list.add(value);
    }
}
