package com.callazo.green.toolscommon.utility.foundation;

import com.callazo.green.common.foundation.ReorderableList;

import java.util.ArrayList;
import java.util.List;

/**
 * A view of a reorderable list that shows only the items a filter lets through, in the list's
 * order. Positions given to and returned by its methods are positions in the view.
 */
public class FilterableList<E> {

    /** Says which items the view shows. */
    public interface Filter<E> {
        boolean accept(E item);
    }

    protected ReorderableList<E> list;
    protected List<E> viewList = new ArrayList<E>();
    protected Filter<E> filter;

    public FilterableList(ReorderableList<E> list) {
        this.list = list;
        refresh();
    }

    /** Shows another list through the same filter. */
    public void reset(ReorderableList<E> list) {
        this.list = list;
        refresh();
    }

    /** Shows the items the filter lets through; a null filter shows every item. */
    public void filter(Filter<E> filter) {
        this.filter = filter;
        refresh();
    }

    protected void refresh() {
        viewList = new ArrayList<E>();
        for (E item : list) {
            if (filter == null || filter.accept(item))
                viewList.add(item);
        }
    }

    public int getSize() {
        return viewList.size();
    }

    public E getValue(int index) {
        return viewList.get(index);
    }

    public int indexOf(E item) {
        return viewList.indexOf(item);
    }

    /** @return the items the view shows, in its order (a copy). */
    public List<E> getItems() {
        return new ArrayList<E>(viewList);
    }

    /**
     * Puts the item at the view position, and in the list just before the item that stood there
     * (at the list's end when the position is the view's end). The item shows until the view is
     * next filtered, even if the filter would not let it through.
     */
    public void insert(int index, E item) {
        int listIndex = index < viewList.size() ? list.indexOf(viewList.get(index)) : list.size();
        list.add(listIndex, item);
        viewList.add(index, item);
    }

    /** Takes the item at the view position out of the view and the list. */
    public E remove(int index) {
        E item = viewList.remove(index);
        list.remove(item);
        return item;
    }

    /** Moves the items one place toward the start of the list (see ReorderableList.moveUp). */
    public void moveUp(List<E> items) {
        list.moveUp(items);
        refresh();
    }

    /** Moves the items one place toward the end of the list (see ReorderableList.moveDown). */
    public void moveDown(List<E> items) {
        list.moveDown(items);
        refresh();
    }
}
