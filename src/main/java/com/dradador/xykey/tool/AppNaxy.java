/*
 * Application object that opens one DatabaseAccess at startup and keeps an in-memory session key,
 * starting empty, that other components can read and replace.
 */
package com.dradador.xykey.tool;

import android.app.Application;

import app.dao.DatabaseAccess;

public final class AppNaxy extends Application {

    private DatabaseAccess dbManager;
    private String sessionKey = "";

    public final DatabaseAccess getDbManager() {
        return dbManager;
    }

    public final String getSessionKey() {
        return sessionKey;
    }

    public final void setSessionKey(String value) {
        sessionKey = value;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        dbManager = new DatabaseAccess(this);
    }
}
