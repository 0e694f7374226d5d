/*
 * Gives one statically reached instance that wraps an ObjectDatabase service. Subclasses supply
 * the service through setService and do their setup in init with a Context.
 */
package com.sdk.common.services;

import android.content.Context;

import com.sdk.common.utils.database.room.common.ObjectDatabase;

public abstract class DatabaseService<T_DATABASE_SERVICE extends ObjectDatabase> {

    protected static DatabaseService ourInstance = null;
    private T_DATABASE_SERVICE service;

    /**
     * Throws UnsupportedOperationException until ourInstance has been assigned. This class never
     * assigns it, so a subclass must do so before this is called.
     */
    public static DatabaseService getInstance() {
        if (ourInstance == null)
            throw new UnsupportedOperationException();

        return ourInstance;
    }

    public T_DATABASE_SERVICE getService() {
        return service;
    }

    protected void setService(T_DATABASE_SERVICE service) {
        this.service = service;
    }

    public abstract void init(Context context);
}
