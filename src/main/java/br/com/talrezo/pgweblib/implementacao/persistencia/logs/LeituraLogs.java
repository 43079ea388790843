/*
 * Turns the app's log files into LogModel entries for upload. buscaArquivos lists candidate files
 * by name prefix. obtemLog reads one file, taking the log type from the path and the date from the
 * name suffix. It starts a new entry at each line that opens with a [HH:mm:ss.SSS] stamp and joins
 * unstamped lines onto the entry before them.
 */
package br.com.talrezo.pgweblib.implementacao.persistencia.logs;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

class LeituraLogs {

    public final Context context;
    /**
     * Matches the 14-character "[HH:mm:ss.SSS]" prefix that CrashLogger writes.
     */
    public final String timestampPattern = "\\[\\d\\d:\\d\\d:\\d\\d\\.\\d\\d\\d]";

    public LeituraLogs(Context context) {

        this.context = context;
    }

    /**
     * data holds yyMMdd and hora holds HH:mm:ss.SSS; for "10:15:30.250" the substrings give 10,
     * 15, 30 and 250.
     */
    private String obtemTimestamp(String data, String hora) {
        Calendar calendar = Calendar.getInstance();
        Date agora = new Date();
        calendar.setTime(agora);

        // The two-digit year is read as 20yy.
        calendar.set(Calendar.YEAR, Integer.parseInt("20" + data.substring(0, 2)));
        // Calendar months count from 0, hence the minus one.
        calendar.set(Calendar.MONTH, Integer.parseInt(data.substring(2, 4)) - 1);
        calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(data.substring(4, 6)));

        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hora.substring(0, 2)));
        calendar.set(Calendar.MINUTE, Integer.parseInt(hora.substring(3, 5)));
        calendar.set(Calendar.SECOND, Integer.parseInt(hora.substring(6, 8)));
        calendar.set(Calendar.MILLISECOND, Integer.parseInt(hora.substring(9, 12)));

        Date dataFormatada = calendar.getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        // Fields were set in the device's default zone but are printed as GMT-03:00. On a device
        // in another zone, the printed hour differs by the gap, and the Z offset reads -0300.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT-03:00"));
        return simpleDateFormat.format(dataFormatada);
    }

    public List<String> buscaArquivos() {
        File appDir = context.getFilesDir();  //this gets app internal storage directory

        List<String> listFile = new ArrayList<>();
        for (File file : appDir.listFiles()) {
            // The && binds only to the comms test, so entries starting with ppsers or tombstone
            // are listed without the isFile check.
            if ((file.isFile() && file.getName().startsWith("comms")) || file.getName().startsWith("ppsers") || file.getName().startsWith("tombstone")) {
                listFile.add(file.getAbsolutePath());
            }
        }

        return listFile;
    }

    public ArrayList<LogModel> obtemLog(String path, String pdc, String cliType) {
        List<String> logType = Arrays.asList("comms", "ppsers", "tombstone");
        String type = "";

        // The type is the first of comms, ppsers or tombstone found anywhere in the full path;
        // otherwise it stays empty.
        for (String s : logType) {
            if (path.contains(s)) {
                type = s;
                break;
            }
        }

        String[] sp = path.split("_");
        // The date is the part of the path after its last underscore, for example the six digits
        // of tombstone_yyMMdd.
        String dt = sp[sp.length - 1];

        ArrayList<LogModel> logModels = new ArrayList<>();
        try (FileInputStream fileInputStream = new FileInputStream(path);
             BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream))) {
            String line = reader.readLine();
            String timestamp;
            while (line != null) {

                //Primeiro obtenho a data da linha
                timestamp = obtemTimestamp(dt, line.substring(1, 13));

                StringBuilder message = new StringBuilder();

                do {
                    //faz concatenação da mensagem para a linha seguinte
                    message.append(message.length() == 0 ? (line.substring(15)) : "\n" + line);

                    //le a próxima linha e verifica se é null
                    line = reader.readLine();
                    if (line == null)
                        break;

                } while (!(line.length() > 13 && line.substring(0, 14).matches(timestampPattern))
                );

                LogModel logModel = new LogModel();
                logModel.setPdc(pdc);
                logModel.setTimestamp(timestamp);
                logModel.setLogType(type);
                logModel.setMessage(message.toString());
                logModel.setCliType(cliType);

                logModels.add(logModel);
            }
        } catch (Exception e) {
            // Reading stops at the first error, and the entries built so far are still returned.
            e.printStackTrace();
        }

        return logModels;
    }
}
