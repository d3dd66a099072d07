/*
 * Wraps one Graph service client in a final field set once by the constructor, and declares a
 * generic listener whose success and error callbacks both take a value of the same type.
 */
package com.zenvaria.codeguard;

import com.microsoft.graph.models.extensions.IGraphServiceClient;

/**
 * Holds one Graph client, fixed at construction.
 */
public class AccountHolder {

    public static interface ResultListener<T> {
        void onSuccess(T result);
        void onError(T result);
    }

    public final IGraphServiceClient account;

    public AccountHolder(IGraphServiceClient account) {
        this.account = account;
    }
}
