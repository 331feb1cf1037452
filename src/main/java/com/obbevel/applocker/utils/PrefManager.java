/*
 * Stores the app-lock settings in a private SharedPreferences file named "pref": a first-run flag,
 * a session-locked flag, the lock type, the password text, and the locked-app list kept as a Gson
 * JSON array of AppItem2. One instance per process is created lazily and shares a single Editor,
 * and every write is committed synchronously. Each list change reads the whole array, edits it in
 * memory and writes it back. handleItem turns a checked state into addItem or removeItem, and
 * filterList drops entries whose package Utility.isAppExist no longer finds.
 */
package com.obbevel.applocker.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.obbevel.applocker.model.AppItem;
import com.obbevel.applocker.model.AppItem2;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class PrefManager {

    public static final int PASSWORD_LOCK_TYPE = 1;

    public static final int PATTERN_LOCK_TYPE = 0;

    /**
     * Built by the first getInstance call; contexts passed to later calls are ignored.
     */
    private static PrefManager instance = null;

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private String LOCKED_APP_KEY = "locked_apps";
    private String FIRST_TIME_KEY = "first_time";
    private String LOCK_TYPE_KEY = "lock_type";
    private String PASSWORD_VALUE_KEY = "password_value";
    private String IS_SESSION_LOCKED_KEY = "session_locked";

    private PrefManager(Context context) {
        preferences = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public static PrefManager getInstance(Context context) {
        if (instance == null) {
            instance = new PrefManager(context);
        }
        return instance;

    }

    /**
     * Replaces the whole stored value; an empty list is written as an empty JSON array rather than
     * removing the key.
     */
    public void saveLockedAppList(List<AppItem2> list) {
        Gson gson = new Gson();
        editor.putString(LOCKED_APP_KEY, gson.toJson(list));
        editor.commit();
    }

    public boolean isFirstTime() {
        // Reads true until setFirstTime(false) has been committed.
        return preferences.getBoolean(FIRST_TIME_KEY, true);
    }

    public void setFirstTime(boolean value) {
        editor.putBoolean(FIRST_TIME_KEY, value);
        editor.commit();
    }

    public boolean isSessionLocked() {
        // A flag that was never written reads as locked, so the session starts locked.
        return preferences.getBoolean(IS_SESSION_LOCKED_KEY, true);
    }

    public void lockSession() {
        editor.putBoolean(IS_SESSION_LOCKED_KEY, true);
        editor.commit();
    }

    public void unLockSession() {
        editor.putBoolean(IS_SESSION_LOCKED_KEY, false);
        editor.commit();
    }

    public int getLockType() {
        // Returns -1 when nothing is stored, which matches neither PATTERN_LOCK_TYPE (0) nor
        // PASSWORD_LOCK_TYPE (1).
        return preferences.getInt(LOCK_TYPE_KEY, -1);
    }

    public void setLockType(int lock_type) {
        editor.putInt(LOCK_TYPE_KEY, lock_type);
        editor.commit();
    }

    public String getPassword() {
        // With no password stored, the literal text "null" is returned rather than a null
        // reference.
        return preferences.getString(PASSWORD_VALUE_KEY, "null");
    }

    public void setPassword(String password) {
        editor.putString(PASSWORD_VALUE_KEY, password);
        editor.commit();
    }


    public List<AppItem2> getLockedAppList() {
        // Each call returns a new ArrayList, so callers may change it without touching the stored
        // value until they save it.
        List<AppItem2> list = new ArrayList<>();
        Gson gson = new Gson();
        // When the key is absent, the parse is skipped and an empty list is returned.
        if (preferences.contains(LOCKED_APP_KEY)) {
            String list_str = preferences.getString(LOCKED_APP_KEY, null);
            AppItem2[] list_arr = gson.fromJson(list_str, AppItem2[].class);
            list.addAll(Arrays.asList(list_arr));
        }
        return list;
    }


    /**
     * Returns true when there was nothing to remove; otherwise returns the result of commit.
     */
    public boolean clearLockedAppList() {
        if (preferences.contains(LOCKED_APP_KEY)) {
            editor.remove(LOCKED_APP_KEY);
            return editor.commit();
        }
        return true;
    }

    /**
     * Re-adding a package moves it to the front rather than adding a second entry. For example,
     * with a stored list [A, B, C], addItem(B') first saves [A, C], then reads it back and saves
     * [B', A, C].
     */
    public void addItem(AppItem2 appItem2) {
        if (appItem2 != null) {
            removeItem(appItem2.getPackageName());
            List<AppItem2> list = getLockedAppList();
            clearLockedAppList();
            list.add(0, appItem2);

            saveLockedAppList(list);
        }

    }


    /**
     * Removes every entry whose package name equals pkgName and always rewrites the list. When no
     * list exists yet, this writes an empty array.
     */
    public void removeItem(String pkgName) {
        List<AppItem2> list = getLockedAppList();
        Iterator<AppItem2> iterator = list.iterator();
        while (iterator.hasNext()) {
            AppItem2 appItem = iterator.next();
            if (appItem.getPackageName().equals(pkgName)) {
                iterator.remove();
            }
        }
        clearLockedAppList();
        saveLockedAppList(list);
    }

    /**
     * A checked item is copied field by field into an AppItem2 and added; an unchecked one is
     * removed by package name.
     */
    public void handleItem(AppItem appItem, boolean checked) {
        if (appItem != null) {
            if (checked) {
                AppItem2 appItem2 = new AppItem2(appItem.getPath(), appItem.getName(), appItem.getSizeValue(),
                        appItem.isLauncher(), appItem.getAppType(), appItem.getPackageName());
                addItem(appItem2);
            } else {
                removeItem(appItem.getPackageName());
            }
        }
    }


    /**
     * The activity serves as the context for the installed-app check, and the filtered list
     * overwrites the stored one.
     */
    public void filterList(Activity activity) {
        List<AppItem2> list = getLockedAppList();
        Iterator<AppItem2> iterator = list.iterator();
        while (iterator.hasNext()) {
            AppItem2 appItem2 = iterator.next();
            if (!Utility.isAppExist(activity, appItem2.getPackageName())) {
                iterator.remove();
            }
        }
        saveLockedAppList(list);
    }

}
