// Stand-in for the Android support library class android.support.multidex.MultiDex: a small working
// replacement. A runtime that loads every dex file of the app itself needs nothing installed, and an
// app with a single dex file has nothing to load; secondary dex files are not loaded by this stand-in.
package android.support.multidex;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

public final class MultiDex {
    private static final String TAG = "MultiDex";

    private MultiDex() {
    }

    public static void install(Context context) {
        Log.i(TAG, "Installing application");
        if (isVMMultidexCapable(System.getProperty("java.vm.version"))) {
            Log.i(TAG, "VM has multidex support, MultiDex support library is disabled.");
            return;
        }
        String apkPath = context.getApplicationInfo().sourceDir;
        try (ZipFile apk = new ZipFile(apkPath)) {
            if (apk.getEntry("classes2.dex") != null) {
                throw new RuntimeException("MultiDex installation failed: secondary dex files are not supported");
            }
        } catch (IOException e) {
            throw new RuntimeException("MultiDex installation failed: cannot read " + apkPath, e);
        }
        Log.i(TAG, "No secondary dex files to install.");
    }

    // Dalvik 2.1 and later (ART) and other JVMs load secondary dex files themselves.
    static boolean isVMMultidexCapable(String versionString) {
        if (versionString == null) {
            return false;
        }
        Matcher matcher = Pattern.compile("(\\d+)\\.(\\d+)").matcher(versionString);
        if (!matcher.lookingAt()) {
            return false;
        }
        int major = Integer.parseInt(matcher.group(1));
        int minor = Integer.parseInt(matcher.group(2));
        return major > 2 || (major == 2 && minor >= 1);
    }
}
