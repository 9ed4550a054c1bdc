package com.velvivex;

import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Iterator;

public class DefaultSocialSessionStore implements SocialSessionStoreStrategy {

    private SharedPreferences prefs;

    @Override
    public boolean save(Bundle data) {
        if (prefs == null) {
            throw new NullPointerException();
        }
        SharedPreferences.Editor editor = prefs.edit();
        String key = null;
        // The put runs in the loop's update clause, after key is assigned. A non-string value is
        // stored as its text; a null value removes the key, so it loads as null.
        for (Iterator<String> iter = data.keySet().iterator(); iter
                .hasNext(); editor.putString(key, data.get(key) == null ? null : String.valueOf(data.get(key)))) {
            key = iter.next();
        }
        return editor.commit();
    }

    @Override
    public Bundle load(String[] keys) {
        // Call setContextPreferences first. Null or empty key arrays throw instead of returning an
        // empty bundle.
        if (prefs == null || (keys == null || keys.length < 1)) {
            throw new NullPointerException();
        }
        Bundle ret = new Bundle();
        for (String key : keys) {
            // Keys never saved load as null.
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
