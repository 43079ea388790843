/*
 * Schedules and receives the alarm broadcasts that drive the library's background work: an alarm
 * at a set time runs idle processing, and an alarm that fires at once runs log export. The
 * two-argument constructor stores the library object in a static field and prepares the
 * idle-processing PendingIntent. Receivers that the system builds with the no-argument constructor
 * reach the library only through that static field. onReceive reads the isExportLog extra to pick
 * a task and hands it to one shared background thread, so the two tasks never overlap.
 */
package br.com.talrezo.pgweblib.implementacao;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AlarmReceiver extends BroadcastReceiver {
    // One thread for every broadcast: the system builds a new receiver for each one.
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Static so receivers created by the system can reach it; while it is null every broadcast is
     * ignored.
     */
    public static PGWebLibImpl pgWebLib;
    public Context context;
    public AlarmManager alarmManager;
    public PendingIntent pendingIntent;

    /**
     * From API 31 a PendingIntent must declare its mutability, so the flag is given only there.
     */
    private int getPendingIntentFlags() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.FLAG_IMMUTABLE;
        }
        return 0;
    }

    private void executeInBackground(Runnable r) {
        executor.submit(r);
    }

    public AlarmReceiver() {
    }

    public AlarmReceiver(PGWebLibImpl pgWebLib, Context context) {
        AlarmReceiver.pgWebLib = pgWebLib;
        this.context = context;
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // alarm that triggers the idle processing of transactions
        Intent intentHoraProc = new Intent(context, AlarmReceiver.class);
        intentHoraProc.putExtra("isExportLog", false);
        // Request code 0 and the same extras are used every time, so each setProcAlarm call
        // reschedules this one alarm instead of adding another.
        pendingIntent = PendingIntent.getBroadcast(context, 0, intentHoraProc, getPendingIntentFlags());
    }

    // procTime is formatted as YYMMDDhhmmss
    private long getTime(String procTime) {
        // Starting from now keeps the current milliseconds. The other fields come from the text,
        // e.g. characters 2-3 "03" become Calendar month 2, since Calendar months start at 0. The
        // text needs at least 12 digits or parsing throws.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.MONTH, Integer.parseInt(procTime.substring(2, 4)) - 1);
        calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(procTime.substring(4, 6)));
        calendar.set(Calendar.YEAR, 2000 + Integer.parseInt(procTime.substring(0, 2)));
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(procTime.substring(6, 8)));
        calendar.set(Calendar.MINUTE, Integer.parseInt(procTime.substring(8, 10)));
        calendar.set(Calendar.SECOND, Integer.parseInt(procTime.substring(10, 12)));
        return calendar.getTimeInMillis();
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        if (pgWebLib != null) {
            boolean isExportLog = intent.getBooleanExtra("isExportLog", false);

            if (isExportLog) {
                Log.d("AlarmReceiver", "onReceive: chamando exportLog");
                executeInBackground(() -> pgWebLib.exportLog());
            } else {
                Log.d("AlarmReceiver", "onReceive: chamando idleProc");
                executeInBackground(() -> pgWebLib.idleProc());
            }
        }
    }

    public void setExportLogAlarm() {
        // Using the current time as the request code gives each export its own PendingIntent, so
        // it replaces neither earlier exports nor the idle-processing alarm.
        int alarmCode = (int) System.currentTimeMillis();
        Intent intentExportLog = new Intent(context, AlarmReceiver.class);
        intentExportLog.putExtra("isExportLog", true); // Identificador para exportação
        PendingIntent exportPendingIntent = PendingIntent.getBroadcast(context, alarmCode, intentExportLog, getPendingIntentFlags());
        assert alarmManager != null;
        // The trigger time is now, so the export broadcast is delivered right away.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), exportPendingIntent);
    }

    /**
     * Needs the two-argument constructor. A time already past makes AlarmManager deliver the
     * broadcast at once.
     */
    public void setProcAlarm(String procTime) {
        Log.d("AlarmReceiver","setAlarm: procTime " + procTime);
        assert alarmManager != null;
        alarmManager.set(AlarmManager.RTC_WAKEUP, getTime(procTime), pendingIntent);
    }
}
