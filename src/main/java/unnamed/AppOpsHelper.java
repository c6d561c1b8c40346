package unnamed;

import android.app.AppOpsManager;
import android.os.Build;

/** App op checks. */
public final class AppOpsHelper {
    private AppOpsHelper() {}

    /** The mode of the usage-stats app op for the package. */
    public static int usageStatsMode(AppOpsManager appOps, int uid, String packageName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, packageName);
        }
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, packageName);
    }
}
