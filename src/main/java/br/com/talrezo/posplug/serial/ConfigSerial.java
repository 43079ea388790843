/*
 * Stores the pinpad connection settings in the PP_Bt_Config preferences and reads them back. It
 * also migrates once from the older ConfigStorageFile store. configurePin writes the whole record,
 * and the getters read single keys, returning null when a key is absent. getPinType drives the
 * migration: when the new store holds no valid type, it reads the old store, rewrites its values
 * through configurePin and deletes the old file, so later calls find the new record.
 */
package br.com.talrezo.posplug.serial;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

public class ConfigSerial {
    public final Context context;

    public ConfigSerial(Context context) {
        this.context = context;
    }

    /**
     * Empties the older preferences, which the process keeps in memory, then deletes their file by
     * its path under the app data directory; the delete result is ignored, so a missing file is
     * not an error.
     */
    private void deletaArquivoVelho() {
        context.getSharedPreferences("ConfigStorageFile", Context.MODE_PRIVATE).edit().clear().commit();
        String caminho = context.getFilesDir().getParent()
                + "/shared_prefs/ConfigStorageFile.xml";
        File file = new File(caminho);
        file.delete();
    }

    /**
     * Clears the record before writing, so fields from a previous connection type never survive,
     * and a null type leaves the store empty. The type is kept as its enum ordinal, e.g. TCP is
     * stored as 3, so reordering SerialTypes changes what existing records mean. Only BLUETOOTH
     * and TCP store the two strings.
     */
    public void configurePin(SerialTypes pinType, String ipAddress, String port) {
        SharedPreferences sharedPreferences = context
                .getSharedPreferences("PP_Bt_Config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();


        if (pinType != null) {
            editor.putInt("BT_TIPO", pinType.ordinal());

            if (pinType == SerialTypes.BLUETOOTH) {
                editor.putString("BT_ADDR", ipAddress);
                editor.putString("BT_NAME", port);
            } else if (pinType == SerialTypes.TCP) {
                editor.putString("TCP_IP", ipAddress);
                editor.putString( "TCP_PORT", port);
            }
        }

        // apply writes to disk asynchronously, but the in-memory preferences change at once, so an
        // immediate getPinType already sees the new type.
        editor.apply();
    }

    public SerialTypes getPinType() {
        int pinpadType;

        SharedPreferences sharedPreferences = context.getSharedPreferences("PP_Bt_Config", Context.MODE_PRIVATE);
        // -1 matches no ordinal, so a missing key falls through to the migration from the old
        // store.
        pinpadType = sharedPreferences.getInt("BT_TIPO", -1);

        for (SerialTypes pos : SerialTypes.values()) {
            if (pinpadType == pos.ordinal()) {
                return pos;
            }
        }

        String bt_addressMigrar;
        String bt_NameMigrar;
        SharedPreferences sharedPreferencesOld = context.getSharedPreferences("ConfigStorageFile", Context.MODE_PRIVATE);

        // The old store's type key is also an ordinal, and its Bluetooth address and name are
        // carried over whatever the type is.
        pinpadType = sharedPreferencesOld.getInt("TIPO_PINPAD", -1);
        for (SerialTypes pos : SerialTypes.values()) {
            if (pinpadType == pos.ordinal()) {

                bt_addressMigrar = sharedPreferencesOld.getString("ENDERECO_MAC_BT", null);
                bt_NameMigrar = sharedPreferencesOld.getString("NOME_DISPOSITIVO_BT", null);

                deletaArquivoVelho();
                configurePin(pos, bt_addressMigrar, bt_NameMigrar);

                return pos;
            }
        }

        // Older records may only flag that a pinpad is in use; when both Bluetooth values are
        // present, they are taken as a Bluetooth pinpad.
        if (sharedPreferencesOld.getInt("UTILIZA_PINPAD", -1) == 1) {
            bt_addressMigrar = sharedPreferencesOld.getString("ENDERECO_MAC_BT", null);
            bt_NameMigrar = sharedPreferencesOld.getString("NOME_DISPOSITIVO_BT", null);

            if (bt_addressMigrar != null && bt_NameMigrar != null) {
                SerialTypes typeBlt = SerialTypes.BLUETOOTH;

                configurePin(typeBlt, bt_addressMigrar, bt_NameMigrar);

                deletaArquivoVelho();
                return typeBlt;
            }
        }

        // Nothing usable was found, so the old file is removed anyway and the caller gets null.
        deletaArquivoVelho();
        return null;
    }

    public String getPinAddress() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("PP_Bt_Config", Context.MODE_PRIVATE);

        if (!sharedPreferences.contains("BT_ADDR")) {
            return null;
        }

        return sharedPreferences.getString("BT_ADDR", null);
    }

    public String getPinName() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("PP_Bt_Config", Context.MODE_PRIVATE);

        if (!sharedPreferences.contains("BT_NAME")) {
            return null;
        }

        return sharedPreferences.getString("BT_NAME", null);
    }



    public String getPinPadIpAddress() {
        SharedPreferences sharedPreferences = context
                .getSharedPreferences("PP_Bt_Config", Context.MODE_PRIVATE);

        if (!sharedPreferences.contains("TCP_IP")) {
            return null;
        }

        return sharedPreferences.getString("TCP_IP", null);
    }


    public String getPinPadPort() {
        SharedPreferences sharedPreferences = context
                .getSharedPreferences("PP_Bt_Config", Context.MODE_PRIVATE);

        if (!sharedPreferences.contains("TCP_PORT")) {
            return null;
        }

        return sharedPreferences.getString("TCP_PORT", null);
    }


    /**
     * Removes every key including the type, so a following getPinType falls into migration and,
     * with the old store gone, returns null.
     */
    public void limpaArquivo() {
        SharedPreferences pref = context.getSharedPreferences("PP_Bt_Config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.apply();

    }
}
