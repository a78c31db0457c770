/*
 * Supplies SharedPreferences, creates editors, and commits an editor while reporting success.
 */
package app.menu;

import android.content.SharedPreferences;

public interface PreferencesStore {

    SharedPreferences get();
    SharedPreferences.Editor newEditor();
    boolean commit(SharedPreferences.Editor editor);
}
