/*
 * Manages the app's log files and the stored collection-point address. Constructing an instance
 * immediately deletes comms, ppsers and tombstone files whose date suffix is more than three
 * months old. The preference methods write or wipe a single "pdc" value in the InfoPdc store.
 * extraiLogs joins host and port into that same host:port form and passes the date range to
 * PersistenciaLogs.
 */
package br.com.talrezo.pgweblib.implementacao.persistencia.logs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ExtracaoLogs {
    public final String tag = "PersistenciaLogs";
    public final Context context;
    public final String identifier;

    public ExtracaoLogs(Context context, String identifier) {
        this.context = context;
        this.identifier = identifier;
        deletaLogsAntigos();
    }

    private void deletaLogsAntigos(){
        File dir = context.getFilesDir();
        // yyMMdd matches the six-digit suffix written by CrashLogger.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd", new Locale("pt", "BR"));

        Calendar cal = Calendar.getInstance(); // Get the current date
        // The cutoff keeps the current time of day, while a parsed file date falls at midnight. A
        // file exactly three months old is therefore deleted unless this runs at midnight.
        // Calendar clamps the day, so on the 31st with a 30-day target month the cutoff is the
        // 30th.
        cal.add(Calendar.MONTH, -3); // Subtract three months

        final File[] files = dir.listFiles();
        if (files != null) {
            for (final File file : files) {
                final String fileName = file.getName();
                if ((fileName.startsWith("comms_") || fileName.startsWith("ppsers_") || fileName.startsWith("tombstone_"))
                ) {
                    // Takes only the text after the last underscore; a suffix that is not a date
                    // makes parse throw, and that file is skipped.
                    String date = fileName.substring(fileName.lastIndexOf('_') + 1);
                    try {
                        // Parse the date from the file name
                        Date fileDate = dateFormat.parse(date);

                        // If the file date is before the date three months ago, delete the file
                        if (fileDate != null && fileDate.before(cal.getTime())) {
                            boolean deleted = file.delete();
                            if(deleted){
                                Log.d(tag, "Log Deletado: " + fileName);
                            } else{
                                Log.d(tag, "N\u00e3o foi poss\u00edvel deletar o log: " + fileName);
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public void escrevePreferencias(String pdc) {

        SharedPreferences preferences = context.getSharedPreferences("InfoPdc", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Clearing first leaves pdc as the only key in InfoPdc.
        editor.clear();
        try {
            editor.putString("pdc", pdc);
        }catch (Exception e){
            e.printStackTrace();
        }
        // apply saves in the background; the new value is visible to readers of these preferences
        // right away.
        editor.apply();
    }

    public void apagaPreferencias() {
        SharedPreferences preferences = context.getSharedPreferences("InfoPdc", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.apply();
    }

    public boolean extraiLogs(String hostname, String cliType, String inicio, String fim, int port) {

        // For example, hostname "srv" and port 8080 give "srv:8080".
        String pdc = hostname + ":" + port;
        PersistenciaLogs logs = new PersistenciaLogs(context, pdc, cliType, identifier);
        return logs.extraiLogs(inicio, fim);
    }
}
