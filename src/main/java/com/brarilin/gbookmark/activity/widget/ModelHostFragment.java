/*
 * Fragment that observes a java.util.Observable model and also keeps a set of view observers
 * registered on that same model. setModelAndView or setObservableModel must run before
 * addModelChangedObserver, because they create the ObserverHost. The fragment itself stays
 * subscribed until onDestroy, while the view observers are removed in onDestroyView, so views torn
 * down with the view hierarchy are unregistered from the model. Subclasses react to changes by
 * overriding onUpdateModel and can supply a layout through getViewResourceId.
 */
package com.brarilin.gbookmark.activity.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brarilin.gbookmark.ErrorReporter;

import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.WeakHashMap;

public class ModelHostFragment<Model extends Observable> extends Fragment implements Observer
{
    private Model mModel;
    private ObserverHost<Model> mObserverViews;

    public static class ObserverHost<T extends Observable>
    {
        final T model;
        /**
         * The weak keys only record which observers this host added, so they can be removed later.
         * The model holds its own references until deleteObserver is called.
         */
        final Map<Observer,?> mObserverSet = new WeakHashMap<>();

        public ObserverHost(T model)
        {
            this.model = model;
        }

        public synchronized void addObserver(Observer observer)
        {
            this.model.addObserver(observer);
            mObserverSet.put(observer, null);
        }

        /**
         * Removes entries through the iterator so the map is not changed under the loop. Only
         * observers added through this host are removed; the fragment's own registration on the
         * model stays.
         */
        public synchronized void deleteAllObserver()
        {
            Iterator<Observer> iterator = mObserverSet.keySet().iterator();
            for (;iterator.hasNext();)
            {
                Observer observer = iterator.next();
                this.model.deleteObserver(observer);
                iterator.remove();
            }
        }
    }

    public void addModelChangedObserver(Observer observer)
    {
        mObserverViews.addObserver(observer);
    }

    public String getClassName()
    {
        return this.getClass().getSimpleName();
    }
    public Model getModel()
    {
        return mModel;
    }

    protected int getViewResourceId()
    {
        return 0;
    }

    public boolean hasModel()
    {
        return mModel != null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ErrorReporter.debug_log(this, "create(" + (savedInstanceState != null ? "saved" : "none") + ") " + getClassName());

        int resourceId = getViewResourceId();
        // A resource id of 0 means no layout, so default Fragment view creation is used.
        return resourceId == 0 ? super.onCreateView(inflater, container, savedInstanceState) : inflater.inflate(resourceId, null);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        ErrorReporter.debug_log(this, "destroy " + getClassName());

        if (hasModel())
            mModel.deleteObserver(this);
    }

    @Override
    public void onDestroyView()
    {
        // hasModel guards the case where no model was ever set and mObserverViews is still null.
        if (hasModel())
            mObserverViews.deleteAllObserver();
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("saved", true);
    }

    protected void onUpdateModel(Model model, Object arg)
    {
    }

    protected void setModelAndView(Model model, Observer... views)
    {
        setObservableModel(model);

        for (Observer view : views)
            addModelChangedObserver(view);
    }

    /**
     * The model must not be null, since addObserver is called on it right away.
     */
    protected void setObservableModel(Model model)
    {
        this.mModel = model;
        this.mObserverViews = new ObserverHost<>(model);
        mModel.addObserver(this);
    }


    @Override
    public void update(Observable observable, Object arg)
    {
        // Notifications from any other Observable are ignored, including a model that has since
        // been replaced.
        if (observable == mModel)
            onUpdateModel(mModel, arg);
    }

}
