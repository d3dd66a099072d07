/*
 * Adapts a Graph ICallback for DriveItem to AccountHolder.ResultListener by moving both outcomes
 * onto the activity's UI thread. Success is wrapped in ResultPostRunnable with 2 and failure in
 * ErrorPostRunnable with 1, and both are passed to runOnUiThread.
 */
package com.zenvaria.codeguard;

import android.app.Activity;

import app.backup.ErrorPostRunnable;
import app.backup.ResultPostRunnable;

import com.microsoft.graph.concurrency.ICallback;

import com.microsoft.graph.core.ClientException;

import com.microsoft.graph.models.extensions.DriveItem;

public class UiThreadCallback implements ICallback<DriveItem> {

    public final Activity activity;
    public final AccountHolder.ResultListener listener;

    /**
     * runOnUiThread runs the runnable at once when called on the UI thread and otherwise posts it
     * to that thread's queue.
     */
    @Override
    public void success(DriveItem result) {

        // Run the listener on the UI thread
        this.activity.runOnUiThread(new ResultPostRunnable(listener, result, 2));
    }

    @Override
    public void failure(ClientException result) {
        // Run the listener on the UI thread
        this.activity.runOnUiThread(new ErrorPostRunnable(listener, result, 1));
    }

    public UiThreadCallback(AccountHolder holder, Activity activity, AccountHolder.ResultListener listener) {
        this.activity = activity;
        this.listener = listener;
    }
}
