/*
 * Theme handling shared by the activities; there is no settings screen.
 */
package tk.dalretix.vocabulary;

import android.app.Activity;
import android.content.Context;

public class SettingsActivity {

    /**
     * Applies the app's theme to the activity; call it before setContentView.
     */
    public static void reloadTheme(Context context, Activity activity) {
        activity.setTheme(R.style.AppTheme);
    }
}
