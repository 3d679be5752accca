package com.ixnorel.bm4.enduser.view.review;

/**
 * Listener for events notified when loading data
 */
public interface ILoadData {
    /**
     * This method is called while loading data
     * @param msg Message to display, if any
     */
    public void onLoadingData(String msg);
}
