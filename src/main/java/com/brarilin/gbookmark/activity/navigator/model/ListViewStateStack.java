/*
 * Keeps a stack of list scroll positions. A position is pushed before moving deeper and popped to
 * restore it when going back. The stack is saved to a Bundle, keyed by the class name, so it
 * survives recreation.
 */
package com.brarilin.gbookmark.activity.navigator.model;

import android.os.Bundle;
import android.widget.ListView;

import com.brarilin.gbookmark.platform.ListViewSelectionFromTop;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ListViewStateStack {

    private final LinkedList<ListViewSelectionFromTop> data = new LinkedList<ListViewSelectionFromTop>();
    
    /**
     * When true, popping an empty stack scrolls to the top instead of throwing.
     */
    private boolean infinite;
    
    public void clear() {
        data.clear();
    }
    
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Needs a Bundle written by onSavedInstanceState; if the key is missing, list is null and
        // the loop throws NullPointerException.
        List<ListViewSelectionFromTop> list = savedInstanceState.getParcelableArrayList(this.getClass().getName());
        data.clear();
        for (ListViewSelectionFromTop item : list) {
            data.add(item);
        }
    }

    public void onSavedInstanceState(Bundle outState) {
        outState.putParcelableArrayList(this.getClass().getName(), new ArrayList<ListViewSelectionFromTop>(data));
    }

    public void pop(ListView listView) {
        if (data.isEmpty() == false) {
            // LIFO: this restores the position from the most recent push.
            data.removeLast().apply(listView);
        } else if (infinite) {
            listView.setSelectionFromTop(0, 0);
        } else {
            // Pops with no matching push fail here unless infinite is set.
            throw new IllegalStateException("pointer stack cannot be poped.");
        }
    }
    
    public void push(ListView listView) {
        data.add(ListViewSelectionFromTop.firstVisibleItem(listView));
    }
    
    public int size() {
        return data.size();
    }
}
