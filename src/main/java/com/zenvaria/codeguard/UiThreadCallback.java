package com.zenvaria.codeguard;

import android.app.Activity;

import app.backup.ErrorPostRunnable;
import app.backup.ResultPostRunnable;

import r4.ApiCallback;

import s4.AuthResult;

import v4.ApiResponse;

/**
 * Relays API callbacks to the listener on the activity's UI thread. Results are posted with code 2
 * and errors with code 1.
 */
public class UiThreadCallback implements ApiCallback {

    public final Activity activity;
    public final AccountHolder.ResultListener listener;

    @Override
    public void onResult(Object args) {

        // Anything other than an ApiResponse throws a ClassCastException here.
        ApiResponse result = (ApiResponse)args;

        // Run the listener on the UI thread
        this.activity.runOnUiThread(new ResultPostRunnable(listener, result, 2));
    }

    @Override
    public void onError(AuthResult result) {
        // Run the listener on the UI thread
        this.activity.runOnUiThread(new ErrorPostRunnable(listener, result, 1));
    }

    public UiThreadCallback(AccountHolder holder, Activity activity, AccountHolder.ResultListener listener) {
        this.activity = activity;
        this.listener = listener;
    }
}
