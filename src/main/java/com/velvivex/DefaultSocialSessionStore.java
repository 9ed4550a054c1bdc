/*
 * Stores session values as strings in a SharedPreferences handed over through
 * setContextPreferences. That setter must run before save, load or clear, each of which throws
 * NullPointerException until then. Because every value is written as text, a Bundle saved with the
 * int 42 loads back with the string "42".
 */
package com.velvivex;

import android.content.SharedPreferences;
import android.os.Bundle;

public class DefaultSocialSessionStore implements SocialSessionStoreStrategy {

    private SharedPreferences prefs;

    @Override
    public boolean save(Bundle data) {
        if (prefs == null) {
            throw new NullPointerException();
        }
        SharedPreferences.Editor editor = prefs.edit();
        // A non-string value is stored as its text; a null value removes the key, so it loads as
        // null.
        for (String key : data.keySet()) {
            editor.putString(key, data.get(key) == null ? null : String.valueOf(data.get(key)));
        }
        return editor.commit();
    }

    @Override
    public Bundle load(String[] keys) {
        // A null or empty key array throws NullPointerException too, instead of yielding an empty
        // Bundle.
        if (prefs == null || (keys == null || keys.length < 1)) {
            throw new NullPointerException();
        }
        Bundle ret = new Bundle();
        for (String key : keys) {
            // A key never saved still appears in the result, mapped to null.
            ret.putString(key, prefs.getString(key, null));
        }
        return ret;
    }

    @Override
    public boolean clear(String[] keys) {
        if (prefs == null || (keys == null || keys.length < 1)) {
            throw new NullPointerException();
        }
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : keys) {
            editor.remove(key);
        }
        return editor.commit();
    }

    public void setContextPreferences(SharedPreferences prefs) {
        if (prefs == null) {
            throw new NullPointerException();
        }
        this.prefs = prefs;
    }

    public SharedPreferences getContextPreferences() {
        return prefs;
    }

}
