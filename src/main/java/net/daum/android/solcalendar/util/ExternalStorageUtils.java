package net.daum.android.solcalendar.util;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds the mounted storage roots: "sdCard" is the primary external storage, "externalSdCard" the
 * first readable secondary (removable) one the system names in SECONDARY_STORAGE. Absent keys mean
 * that storage is not there.
 */
public class ExternalStorageUtils {

    public static Map<String, File> getAllStorageLocations() {
        Map<String, File> locations = new HashMap<String, File>();
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            locations.put("sdCard", Environment.getExternalStorageDirectory());
        }
        String secondary = System.getenv("SECONDARY_STORAGE");
        if (!TextUtils.isEmpty(secondary)) {
            for (String path : secondary.split(File.pathSeparator)) {
                File dir = new File(path);
                if (dir.isDirectory() && dir.canRead() && !dir.equals(locations.get("sdCard"))) {
                    locations.put("externalSdCard", dir);
                    break;
                }
            }
        }
        return locations;
    }
}
