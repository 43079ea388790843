/*
 * Keeps daily text logs in the app's private storage and can read them back, export them, zip them
 * and delete old ones. POS_Log and PP_Log write timestamped lines to files named from a prefix and
 * the current day. leArquivoLog reads one day's file back, externaLog copies it to external
 * storage, compactarParaZip bundles the logs into log.zip, and deleteLogs removes old ones. All of
 * them depend on the static context set by iniciaLog, and while it is null, writing and reading
 * quietly do nothing or return empty text.
 */
package br.com.talrezo.posplug.logs;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.SneakyThrows;

public abstract class Logs {

    /**
     * While null, file writes are dropped, leArquivoLog returns empty text, deleteLogs returns
     * false through its catch, and compactarParaZip returns an empty string.
     */
    public static Context context = null;
    /**
     * The %s in each pattern receives the six-digit yyMMdd day suffix from montaNomeArquivo,
     * giving one file per prefix per day.
     */
    private static final String LOG_COMMS_FILENAME = "comms_%s";
    private static final String LOG_PPSERS_FILENAME = "ppsers_%s";
    private static final String LOG_PRINTER_FILENAME = "LOG_PRINTER";
    /**
     * Age in whole days at or beyond which deleteLogs removes a comms or ppsers file.
     */
    private static final long PRAZO_LIMITE_EXCLUSAO_DOS_LOGS_EM_DIAS = 30;

    public static void iniciaLog(Context context) {
        Logs.context = context;
    }

    private static void dumpLog(String tag, String text) {
        Log.d(tag, text);
    }

    private static void adicionaAoLog(String text, String tag, String logfileName) {
        // Logcat gets the line first, so it still appears there when context is null and the file
        // write is skipped.
        dumpLog(tag, text);
        adicionaAoLog(text, logfileName);
    }

    private static void adicionaAoLog(String text, String filenameFormat) {
        if (context == null) {
            return;
        }

        String filename = montaNomeArquivo(null, filenameFormat);

        // Prefix a timestamp unless the text already starts with one
        DateFormat df = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
        try {
            // Only the leading characters have to parse, because SimpleDateFormat.parse ignores
            // trailing text; a text shorter than 12 characters throws from substring and so gets
            // the prefix.
            df.parse(text.substring(1, 12));
        } catch (Exception e) {
            text = String.format("[%s]-%s", df.format(new Date()), text);
        }

        // MODE_APPEND creates the file on first use and appends afterwards; write failures are
        // only printed, so callers never see them.
        try (FileOutputStream outputStream = context.openFileOutput(filename, Context.MODE_APPEND)) {
            outputStream.write((text + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String montaNomeArquivo(Date date, String logPrefixAndFormat) {
        // yyMMdd yields the six-digit day suffix, and a null date means the current day.
        DateFormat df = new SimpleDateFormat("yyMMdd");
        Date inputDate = date != null ? date : new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(inputDate);
        String fileSuffix = df.format(calendar.getTime());
        return String.format(logPrefixAndFormat, fileSuffix);
    }

    public static void POS_Log(String dados) {
        adicionaAoLog(dados, "POS_Log", LOG_COMMS_FILENAME);
    }

    public static void PP_Log(String dados) {
        adicionaAoLog(dados, "PP_Log", LOG_PPSERS_FILENAME);
    }

    public static boolean deleteLogs() {
        // Becomes true once at least one file has been removed.
        boolean deleted = false;
        try {
            File appFolder = context.getFilesDir();
            SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
            // diaAtual is today's midnight and each parsed file day is also a midnight, so their
            // difference carries no time-of-day part before it is converted to days.
            long diaAtual = obtemDataAtual(sdf);
            for (File f : appFolder.listFiles()) {
                if ((f.isFile() && f.getName().startsWith("comms")) || f.getName().startsWith("ppsers")) {
                    // The text after the first underscore must be the yyMMdd suffix; a name
                    // without one or that fails to parse throws, and the catch ends the whole scan
                    // while keeping deletions already made.
                    long diferenca = diaAtual - sdf.parse(f.getName().split("_")[1]).getTime();
                    if (TimeUnit.DAYS.convert(diferenca, TimeUnit.MILLISECONDS) >= PRAZO_LIMITE_EXCLUSAO_DOS_LOGS_EM_DIAS) {
                        File file = new File(f.getAbsolutePath());
                        file.delete();
                        deleted = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deleted;
    }

    private static long obtemDataAtual(SimpleDateFormat sdf) throws ParseException {
        Calendar calendar = Calendar.getInstance();
        Date data = calendar.getTime();
        // Formatting and re-parsing with the day-only pattern drops the time of day, leaving
        // today's midnight in milliseconds.
        return sdf.parse(sdf.format(data)).getTime();
    }

    public static String leArquivoLog(Date date, String filenameFormat) {
        if (context == null) {
            return "";
        }

        String filename = montaNomeArquivo(date, filenameFormat);

        try {
            // getFileStreamPath resolves the name in the same private files directory that
            // openFileOutput writes to in adicionaAoLog.
            File file = context.getFileStreamPath(filename);
            if (file == null) {
                return "";
            }
            File absoluteFile = file.getAbsoluteFile();
            if (absoluteFile == null) {
                return "";
            }
            // The buffer is sized to the file length; a missing file throws when it is opened and,
            // like any other error, yields empty text.
            byte[] buffer = new byte[(int) absoluteFile.length()];
            FileInputStream fis = new FileInputStream(absoluteFile);
            fis.read(buffer);

            String bufferStr = new String(buffer);
            fis.close();

            return bufferStr;
        } catch (Throwable t) {
            return "";
        }
    }

    public static String externaArquivoLog(Date date) {
        // Returns the two exported paths, comms first, separated by a newline.
        return externaLog(date, LOG_COMMS_FILENAME) +
                "\n"
                +
                externaLog(date, LOG_PPSERS_FILENAME);
    }

    /**
     * SneakyThrows lets the IOExceptions below reach callers without a throws clause.
     */
    @SneakyThrows
    private static String externaLog(Date date, String filenameFormat) {
        String logFileName = montaNomeArquivo(date, filenameFormat) + ".txt";
        File root = Environment.getExternalStorageDirectory();

        File file = new File(root, logFileName);
        file.setWritable(true);

        // Without mounted external storage nothing is written and an IOException propagates;
        // otherwise the day's log text, empty if the private file is missing, overwrites the .txt
        // file in the storage root.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String logs = leArquivoLog(date, filenameFormat);

            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(logs.getBytes());
                out.flush();
            } catch (Exception e) {
                throw new IOException(e.getMessage());
            }
        } else {
            throw new IOException();
        }
        return root.getAbsolutePath() + "/" + logFileName;
    }


    @SneakyThrows
    public static String compactarParaZip() {
        // Returns an empty string without a context, and null when log.zip cannot be opened.
        if (context != null) {
            FileOutputStream fOut;
            try {
                fOut = context.openFileOutput("log.zip", Context.MODE_PRIVATE);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            }

            // Every private file whose name contains comms, ppsers or tombstone becomes an entry
            // named with .txt appended; log.zip itself matches none of these.
            String[] arquivos = context.fileList();

            ZipOutputStream zipOut = new ZipOutputStream(fOut);

            for (String fileName : arquivos) {
                if (fileName.contains("comms") || fileName.contains("ppsers") || fileName.contains("tombstone")) {
                    RandomAccessFile fp = new RandomAccessFile(context.getFileStreamPath(fileName) + "", "r");
                    byte[] data = new byte[(int) fp.length()];
                    fp.readFully(data);
                    fp.close();
                    zipOut.putNextEntry(new ZipEntry(fileName + ".txt"));
                    zipOut.write(data);
                }
            }

            // Files in the LOG_PRINTER subfolder are added under their bare names with .txt
            // appended, so their folder is not kept in the entry name.
            String ourLogFolder = context.getFilesDir() + "/" + LOG_PRINTER_FILENAME;

            String[] fileNames = new File(ourLogFolder).list();

            // The printer log folder may not exist yet
            if (fileNames != null) {
                for (String s : fileNames) {
                    RandomAccessFile fp = new RandomAccessFile(context.getFileStreamPath(LOG_PRINTER_FILENAME) + "/" + s, "r");
                    byte[] data = new byte[(int) fp.length()];
                    fp.readFully(data);
                    fp.close();
                    zipOut.putNextEntry(new ZipEntry(s + ".txt"));
                    zipOut.write(data);
                }
            }

            // Closing finishes the archive; the value returned is the files directory that holds
            // log.zip, not the zip's own path.
            zipOut.close();
            return context.getFilesDir().getPath();
        }
        return "";
    }
}
