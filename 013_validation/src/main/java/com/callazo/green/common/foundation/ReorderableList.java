package com.callazo.green.common.foundation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A list whose elements can be moved to another place in it.
 */
public class ReorderableList<E> extends ArrayList<E> {

    public ReorderableList() {
    }

    public ReorderableList(Collection<? extends E> elements) {
        super(elements);
    }

    /**
     * Moves each given element one place toward the start, past an element that is not moved.
     * Elements already at the start, or behind other moved elements there, stay.
     */
    public void moveUp(List<E> elements) {
        for (int i = 1; i < size(); i++) {
            if (elements.contains(get(i)) && !elements.contains(get(i - 1))) {
                set(i - 1, set(i, get(i - 1)));
            }
        }
    }

    /**
     * Moves each given element one place toward the end, past an element that is not moved.
     */
    public void moveDown(List<E> elements) {
        for (int i = size() - 2; i >= 0; i--) {
            if (elements.contains(get(i)) && !elements.contains(get(i + 1))) {
                set(i + 1, set(i, get(i + 1)));
            }
        }
    }

    /**
     * Moves the given elements, in their given order, so that they stand just before the element
     * that was at the index (or at the end when the index is past the end). Elements not in this
     * list are left out.
     */
    public void moveTo(List<E> elements, int index) {
        E target = index < size() ? get(index) : null;
        List<E> moving = new ArrayList<E>();
        for (E element : elements) {
            int at = indexOf(element);
            if (at >= 0) {
                remove(at);
                moving.add(element);
                if (at < index) {
                    index--;
                }
            }
        }
        int insertAt;
        if (target == null) {
            insertAt = size();
        } else if (moving.contains(target)) {
            insertAt = Math.min(index, size());
        } else {
            insertAt = indexOf(target);
        }
        addAll(insertAt, moving);
    }

    /**
     * True when the given elements of this list stand at its end, behind every other element (so
     * none of them can move further back). Elements not in this list are not counted.
     */
    public boolean allElementsInBack(List<?> elements) {
        int count = countContained(elements);
        for (int i = size() - count; i < size(); i++) {
            if (!elements.contains(get(i)))
                return false;
        }
        return true;
    }

    /**
     * True when the given elements of this list stand at its start, before every other element.
     * Elements not in this list are not counted.
     */
    public boolean allElementsInFront(List<?> elements) {
        int count = countContained(elements);
        for (int i = 0; i < count; i++) {
            if (!elements.contains(get(i)))
                return false;
        }
        return true;
    }

    private int countContained(List<?> elements) {
        int count = 0;
        for (E element : this) {
            if (elements.contains(element))
                count++;
        }
        return count;
    }
}
