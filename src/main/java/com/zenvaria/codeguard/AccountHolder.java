package com.zenvaria.codeguard;

import v4.AuthApi;

/**
 * Holds one AuthApi account, fixed at construction.
 */
public class AccountHolder {

    public static interface ResultListener<T> {
        void onSuccess(T result);
        void onFailure(T result);
    }

    public final AuthApi account;

    public AccountHolder(AuthApi account) {
        this.account = account;
    }
}
