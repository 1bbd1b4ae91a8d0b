package com.brarilin.gbookmark.activity.navigator.model;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Observable;

/**
 * a data model of view content to navigate them with back stack.
 */
public class ContentNavigator<Location> extends Observable {

    /**
     * getCurrentLocation returns this while the stack is empty. It is never pushed onto the stack.
     */
    private Location mDefaultLocation = null;
    
    private final LinkedList<Location> mNavigationStack = new LinkedList<Location>();

    /**
     * copy of navigation stack
     * @param <T> type of 'collection' to receive copy of navigation stack.
     * @param collection to receive copy of navigation stack.
     * @return the given collection
     */
    public <T extends Collection<Location>> T copyNavigationStack(T collection) {
        // Order is bottom to top, the same order setNavigationStack appends in.
        collection.addAll(mNavigationStack);
        return collection;
    }

    /**
     * Notify the fact that notification condition of observer is satisfied.
     */
    public void forceNotifyObservers() {
        setChanged();
        notifyObservers();
    }
    
    public Location getCurrentLocation() {
        // The last element is the top of the stack.
        return isEmpty() == false ? mNavigationStack.getLast() : mDefaultLocation;
    }
    
    public int getNavigationCount() {
        return mNavigationStack.size();
    }

    /**
     * Return true if back-stack is empty.
     */
    public boolean isEmpty() {
        return mNavigationStack.isEmpty();
    }
    
    /**
     * Navigate 'back' with location on top of the back-stack.
     * @return true if any location on top of the back-stack existed.
     *         This value can be used to check 'back' is successful or failed.
     */
    public boolean navigateBack() {
        boolean result = isEmpty() == false;

        if (result) {
            mNavigationStack.removeLast();
        }
        
        // setChanged runs even when nothing was removed. No mutator notifies, so call
        // notifyObservers or forceNotifyObservers afterwards.
        setChanged();
        return result;
    }

    /**
     * Navigate 'front' with new location.
     * @param location to be added to new level of back-stack. 
     */
    public void navigateFront(Location location) {
        mNavigationStack.add(location);
        setChanged();
    }

    /**
     * On an empty stack this only pushes, so the count goes from 0 to 1 instead of staying the
     * same.
     */
    public void navigateReplace(Location location) {
        navigateBack();
        navigateFront(location);
    }

    /**
     * Reset back-navigation-stack
     */
    public void resetNavigation() {
        mNavigationStack.clear();
        setChanged();
    }

    /**
     * Set a location of default(out of navigation-stack).
     * @param defaultLocation to set
     */
    public void setDefaultLocation(Location defaultLocation) {
        mDefaultLocation = defaultLocation;
    }

    /**
     * Restore navigation stack from outside condition.
     * @param collection locations to append to navigation stack, may be null.
     * @param clearFirst true if you should clear current navigation stack before restore.
     */
    public void setNavigationStack(Collection<Location> collection, boolean clearFirst) {
        
        // With clearFirst false, entries go above the current top, so the last element of
        // collection becomes the current location.
        if (clearFirst) {
            mNavigationStack.clear();
        }
        
        if (collection != null) {
            mNavigationStack.addAll(collection);
        }
        setChanged();
    }
}
