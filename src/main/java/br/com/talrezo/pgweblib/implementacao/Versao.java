/*
 * Works out a numeric client type and its label for the running device from the manufacturer,
 * model and package name, and hands the library version and type to native code through setupApp.
 * setupAppVersion chooses between a full detection pass and a read of stored values, depending on
 * whether a file under shared_prefs exists. The detection pass keeps its results in the static
 * clientType and clientTypeString fields, which the getters return, and writes them to the
 * InfoDispositivo preferences. Logging of the device details is skipped when silent is true.
 */
package br.com.talrezo.pgweblib.implementacao;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import br.com.talrezo.pgweblib.R;
import br.com.talrezo.posplug.logs.Logs;

import java.io.File;

/**
 * Classe responsável pela inicialização da versão e do tipo de cliente do dispositivo.
 */
public class Versao {

    /**
     * Shared state read by getCliType; only obtemSetupApp assigns it, so it stays 21 until
     * detection runs.
     */
    public static int clientType = 21; // Device-type default: AndroidLib
    /**
     * Null until obtemSetupApp runs; after that it is set together with clientType, mostly through
     * getClientTypeString.
     */
    public static String clientTypeString;

    /**
     * Implemented in native code; it receives the final version string and type after every
     * package override has been applied.
     */
    private static native void setupApp(String version, int clientType);

    /**
     * Compares the already lowercased manufacturer with each entry of the manufacturer
     * string-array resource, lowercasing each entry, so case in the list does not matter; the
     * match must be exact, not a substring.
     */
    private static boolean isAppOnList(final Context context, String device) {
        for (String s : context.getResources().getStringArray(R.array.manufacturer)) {
            if (device.equals(s.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * On the stored-values path nothing is detected and setupApp is not called, so the static
     * fields keep whatever they already held.
     */
    public static void setupAppVersion(final Context context, boolean silent) {
        String path = context.getFilesDir().getPath() + "/shared_prefs/.xml";
        File f = new File(path);
        if (!f.exists()) {
            obtemSetupApp(context, silent);
        } else {
            lePreferencias(context, silent);
        }
    }

    /**
     * The order matters: the manufacturer-based type is computed first and the package-based
     * overrides come after it, so the last override that applies wins.
     */
    public static void obtemSetupApp(final Context context, boolean silent) {

        String lib_version = "4.1.63.9";
        // Keeps the text before the first underscore; a string with no underscore, as here, is
        // unchanged, while 'a_b' would become 'a'.
        lib_version = lib_version.split("_")[0];
        // Resets both fields so a repeated call starts from the defaults.
        clientType = 21;
        clientTypeString = "AndroidLib";

        String pkg_name = context.getPackageName();

        String device = Build.MANUFACTURER.toLowerCase();
        clientType = getClientType(context, device);
        clientTypeString = getClientTypeString(clientType);

        // The switch to type 8 happens only when detection left the default 21; a recognised
        // device keeps its own type even for this package.
        if (clientType == 21 && pkg_name.contains("br.com.talrezo.clientepaygoweb")) {
            clientType = 8;
            clientTypeString = "AndroidApp";
        }

        // For the packages accepted by isGetVersionName, the version comes from the app's own
        // versionName instead of the fixed string.
        if (isGetVersionName(pkg_name)) {
            lib_version = getVersionName(context);
        }

        // This check runs last, so this package always ends up as type 27, whatever device
        // detection returned.
        if (pkg_name.contains("br.com.elgin.muxx")) {
            clientType = 27;
            clientTypeString = "EP5855";
        }

        // The native setup runs before the preferences are written.
        setupApp(lib_version, clientType);
        escrevePreferencias(context, pkg_name, device, clientType, silent);
    }

    /**
     * Returns 21 unless the manufacturer is on the resource list. When it is, the first matching
     * substring in this chain decides: for example, manufacturer 'qualcomm' gives 38 without
     * looking at the model.
     */
    private static int getClientType(Context context, String device) {
        int clientType = 21; // Device-type default: AndroidLib
        if (isAppOnList(context, device)) {
            if (device.contains("carbon")) {
                clientType = 18; // CARB
            } else if (device.contains("weipass")) {
                clientType = getWeipassGertecClientType(context);
            } else if (device.contains("qualcomm")) {
                clientType = 38; // Android GPOS720
            } else if (device.contains("gertec")) {
                clientType = getGertecClientType(context);
            } else if (device.contains("newland")) {
                clientType = 26; // Android N910
            } else if (device.contains("wizarpos")) {
                clientType = 27; //EP5855 / Wizarpos
            } else if (device.contains("sunmi")) {
                clientType = getSunmiClientType();
            } else if (device.contains("shwp")) {
                clientType = 45; //Wizarpos Q3
            } else if (device.contains("verifone")) {
                clientType = 48; //Verifone X990 Pro
            } else if (device.contains("unknown") || device.contains("verifone")) {
                // The equals test is case-sensitive and uses the raw Build.BRAND, not a lowercased
                // copy.
                if (Build.BRAND.equals("Verifone")) {
                    clientType = 47; //Verifone X990
                }
            }
        }
        return clientType;
    }

    /**
     * Maps a type to its label; any number not listed, including -1, falls back to 'AndroidLib'.
     */
    private static String getClientTypeString(int clientType) {
        switch (clientType) {
            case 8:
                return "AndroidApp";
            case 18:
                return "CARB";
            case 19:
                return "GPOS700"; // Android GPOS700
            case 21:
                return "AndroidLib";
            case 26:
                return "N910"; // Android N910
            case 27:
                return "EP5855";  //EP5855 / Wizarpos
            case 30:
                return "GPOS700 Mini"; // Android Gertec GPOS700 Mini
            case 37:
                return "GPOS780"; // Android GPOS780
            case 38:
                return "GPOS720"; // Android GPOS720
            case 39:
                return "ControlPay GPOS700"; // Android ControlPay GPOS700
            case 41:
                return "SunMi P3"; // SunMi P3
            case 42:
                return "GPOS760"; // Android GPOS760
            case 43:
                return "ControlPay GPOS780"; // Android ControlPay GPOS780
            case 44:
                return "GPOS790"; // Android GPOS790
            case 45:
                return "Wizarpos Q3"; // Android Wizarpos Q3
            case 47:
                return "Verifone X990"; // Android Verifone X990
            case 48:
                return "Verifone X990 Pro"; // Android Verifone X990 Pro
            default:
                return "AndroidLib";
        }
    }

    /**
     * Depends only on the package name: the result is 19 by default and 39 when the package
     * contains the given prefix.
     */
    private static int getWeipassGertecClientType(Context context) {
        String pkg_name = context.getPackageName();
        int clientType = 19; // Android GPOS700
        if (pkg_name.contains("br.com.controlpay")) {
            clientType = 39; // Android ControlPay GPOS700
        }
        return clientType;
    }

    /**
     * The lowercased model is tested in order, so 'gpos700 mini' is checked before the other
     * names, and for gpos780 the package test decides between 43 and 37. A model that matches none
     * of them gets 19 or 39 only when it is neither g-bot nor g800 and the package name contains
     * the same substring used for the manufacturer; otherwise it stays 21.
     */
    private static int getGertecClientType(Context context) {
        String model = Build.MODEL.toLowerCase();
        int clientType = 21; // AndroidLib
        if (model.contains("gpos700 mini")) {
            clientType = 30;
        } else if (model.contains("gpos780") && context.getPackageName().contains("br.com.controlpay")) {
            clientType = 43; // Android ControlPay GPOS780
        } else if (model.contains("gpos780")) {
            clientType = 37; // Android GPOS780
        } else if (model.contains("gpos760")) {
            clientType = 42; // Android GPOS760
        } else if (model.contains("gpos790")) {
            clientType = 44; // Android GPOS790
        } else if (model.contains("gpos720")) {
            clientType = 38; // Android GPOS720
        } else if (!model.contains("g-bot") && !model.contains("g800")) {
            if (context.getPackageName().contains("gertec")) {
                clientType = 19;
                if (context.getPackageName().contains("br.com.controlpay")) {
                    clientType = 39; // Android ControlPay GPOS700
                }
            }
        }

        return clientType;
    }

    /**
     * Returns 41 when the lowercased model contains 'p3' and 21 otherwise.
     */
    private static int getSunmiClientType() {
        String model = Build.MODEL.toLowerCase();
        int clientType = 21; // AndroidLib
        if (model.contains("p3")) {
            clientType = 41; // SunMi P3
        }
        return clientType;
    }

    /**
     * These are substring tests, so any longer package name that contains one of the prefixes also
     * matches.
     */
    private static boolean isGetVersionName(String pkg_name) {
        return pkg_name.contains("br.com.talrezo.clientepaygoweb") ||
                pkg_name.contains("br.com.elgin.muxx") ||
                pkg_name.contains("br.com.c6pay") ||
                pkg_name.contains("br.com.controlpay");
    }

    /**
     * If the package cannot be looked up, it falls back to the same fixed version used in
     * obtemSetupApp, cut at the first underscore in the same way.
     */
    private static String getVersionName(Context context) {
        String lib_version;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            lib_version = packageInfo.versionName;
            lib_version = lib_version.split("_")[0];

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            lib_version = "4.1.63.9";
            lib_version = lib_version.split("_")[0];
        }
        return lib_version;
    }

    /**
     * Writes five lines to the POS log; device is the lowercased string passed in, printed next to
     * the raw Build.MANUFACTURER.
     */
    public static void logaInfoDevice(String pkg_name, String device, int clitype) {
        Logs.POS_Log("[Versao] Versao Android " + Build.VERSION.RELEASE);
        Logs.POS_Log("[Versao] Package Name: " + pkg_name);
        Logs.POS_Log("[Versao] Device: " + device + " " + Build.MANUFACTURER);
        Logs.POS_Log("[Versao] Modelo: " + Build.MODEL);
        Logs.POS_Log("[Versao] clitype: " + clitype);
    }


    /**
     * Values are staged on the editor and saved asynchronously by apply. cliTypeString is taken
     * from the static field, so it must already be set, which obtemSetupApp does before calling
     * this.
     */
    private static void escrevePreferencias(Context context, String pkg_name, String device, int clitype, boolean silent) {

        // clear() removes any keys from a previous run before rewriting.
        SharedPreferences.Editor editor = context.getSharedPreferences("InfoDispositivo", Context.MODE_PRIVATE).edit();
        editor.clear();
        try {
            editor.putString("versao_android", Build.VERSION.RELEASE);
            editor.putString("package_name", pkg_name);
            // Stores the lowercased manufacturer followed by a space and the raw manufacturer;
            // lePreferencias depends on that space to cut the first part back out.
            editor.putString("device", device + " " + Build.MANUFACTURER);
            editor.putInt("cliType", clitype);
            editor.putString("cliTypeString", clientTypeString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        editor.apply();
        if (!silent)
            logaInfoDevice(pkg_name, device, clitype);
    }

    /**
     * Reads the stored values for logging only; it changes neither the static fields nor the
     * native setup.
     */
    private static void lePreferencias(Context context, boolean silent) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("InfoDispositivo", Context.MODE_PRIVATE);
        // The key looked up is the package name itself, and the package name is also the default.
        String pkg_name = sharedPreferences.getString(context.getPackageName(), context.getPackageName());
        String device = sharedPreferences.getString("device", "");
        // Keeps the text before the first space; for example, a stored 'acme Acme' gives 'acme'.
        device = device.substring(0, device.indexOf(" "));
        // This is -1 when no type was stored.
        int clitype = sharedPreferences.getInt("cliType", -1);
        if (!silent)
            logaInfoDevice(pkg_name, device, clitype);
    }

    public static String getCliTypeString() {
        return clientTypeString;
    }

    public static int getCliType() {
        return clientType;
    }
}
