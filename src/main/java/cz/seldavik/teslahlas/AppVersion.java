package cz.seldavik.teslahlas;

import android.content.Context;

final class AppVersion {
    /**
     * The versionName from the manifest, or "" when the package cannot be read.
     */
    static String name(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception unavailable) {
            return "";
        }
    }

    private AppVersion() { /* utility */ }
}
