/*
 * Wraps one private SharedPreferences file chosen by name. Int reads return 0 for missing keys,
 * and writes are saved asynchronously through apply().
 */
package com.dradador.xykey.tool;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrefsStore {
    private final SharedPreferences prefs;

    public PrefsStore(Context context, String name) {
        this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public final int getInt(String key) {
        return this.prefs.getInt(key, 0);
    }

    public final void putInt(String key, int value) {
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.putInt(key, value);
        edit.apply();
    }
}
