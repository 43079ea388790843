/*
 * Records uncaught exceptions to a daily file in the app's files directory, then hands them on.
 * install makes a CrashLogger the process-wide default handler. When a thread dies,
 * uncaughtException appends the stack trace to a tombstone file, one timestamped line per trace
 * line, and then calls the handler it replaced. The file name and line layout are what
 * ExtracaoLogs prunes and LeituraLogs parses.
 */
package br.com.talrezo.pgweblib.implementacao.persistencia.logs;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashLogger implements Thread.UncaughtExceptionHandler {

    public final Context appContext;
    public Thread.UncaughtExceptionHandler previousHandler;
    public CrashLogger(Context context) {
        // Keeps the application context rather than the one passed in, because the handler lives
        // as long as the process.
        appContext = context.getApplicationContext();
    }

    public static void install(Context ctx) {
        Log.d("CrashLogger", "CrashLogger instalado");
        // Keeps the handler it replaces (not an earlier CrashLogger, so a second install logs once)
        // and calls it after logging, so the process still ends as before.
        CrashLogger logger = new CrashLogger(ctx.getApplicationContext());
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        logger.previousHandler = current instanceof CrashLogger ? ((CrashLogger) current).previousHandler : current;
        Thread.setDefaultUncaughtExceptionHandler(logger);
    }


    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

        Log.d("CrashLogger", "Entrei no uncaughtException");
        try {

            // The underscore is a literal in the pattern, so the name is tombstone_ followed by a
            // two-digit year, month and day: the suffix that ExtracaoLogs and LeituraLogs read
            // after the last underscore.
            SimpleDateFormat formatter = new SimpleDateFormat("_yyMMdd");
            final String fileName = "tombstone" + formatter.format(new Date());

            File dir = appContext.getFilesDir();
            File outFile = new File(dir, fileName);
            // Append mode lets several crashes on the same day collect in one file.
            FileWriter w = new FileWriter(outFile, true);
            final PrintWriter pw = new PrintWriter(w);

            StringWriter outWriter = new StringWriter();
            PrintWriter outPrintWriter = new PrintWriter(outWriter);
            ex.printStackTrace(outPrintWriter);
            String stackTrace = outWriter.toString();
            // Breaks the trace into lines so each one can get its own prefix.
            String [] trace = stackTrace.split("\n");

            DateFormat logDate = new SimpleDateFormat("HH:mm:ss.SSS");

            for(String s: trace){
                // The time is taken fresh for each line, not at the crash. Each line starts
                // "[HH:mm:ss.SSS]-", which puts the time at characters 1 to 12 and the text from
                // character 15, the offsets LeituraLogs uses.
                String stamp = "[" + logDate.format(new Date()) + "]-";
                // trim removes the tab before each "at" frame.
                pw.println(stamp + s.trim());
            }
            pw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Runs even when writing failed, so the earlier handler still sees every crash; with no
        // earlier handler nothing more happens here.
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        }
    }
}
