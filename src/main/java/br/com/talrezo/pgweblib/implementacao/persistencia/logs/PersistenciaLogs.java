/*
 * Sends locally stored log files to a remote service over HTTPS, one file per request, for a day
 * range the caller chooses. The constructor reads device preferences once. extraiLogs then picks
 * the files whose names end in a date inside the range and hands each one to enviaLog. enviaLog
 * reads the file through LeituraLogs, posts it with a LogService built by createInstance, and
 * deletes it after an HTTP 200. createInstance builds a TLS client that checks the server against
 * the certificates getTrustManager loads, and sending stops at the first file that fails.
 */
package br.com.talrezo.pgweblib.implementacao.persistencia.logs;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Classe para envio dos arquivos de logs
 */
public class PersistenciaLogs {
    public final String baseUrl;
    public final Context context;
    /**
     * Identifier sent with every file. It is null when the InfoPdc preference is missing;
     * extraiLogs then replaces it with the device serial and keeps that value for later calls.
     */
    public String pdc;
    /**
     * Read once at construction; one fixed value makes extraiLogs skip export entirely.
     */
    public int cliType;
    public String cliTypeString;
    public LeituraLogs leituraLogs;
    public final String terminalId;
    /**
     * Subfolder of the app files directory that holds CERTIFICADO.crt; null or empty means the
     * files directory itself.
     */
    public final String nomeDiretorio;

    /**
     * Construtor da classe PersistenciaLogs
     *
     * @param context     Recebe um contextx
     * @param baseUrl     Endereço para envio dos logs
     * @param terminalId  Id do terminal
     * @param nomeDiretorio recebe o nome do diretório onde arquivos são salvos
     */
    public PersistenciaLogs(Context context, String baseUrl, String terminalId, String nomeDiretorio) {
        this.context = context;
        this.baseUrl = baseUrl;
        this.terminalId = terminalId;
        this.nomeDiretorio = nomeDiretorio;
        // Preferences are read only here, so later changes to them are not seen by this instance.
        obtemPrefs();
    }

    /**
     * Método para obter preferências.
     */
    private void obtemPrefs() {
        SharedPreferences prefs = context.getSharedPreferences("InfoDispositivo", Context.MODE_PRIVATE);
        this.cliType = prefs.getInt("cliType", 21);
        this.cliTypeString = prefs.getString("cliTypeString", "");

        SharedPreferences preferences = context.getSharedPreferences("InfoPdc", Context.MODE_PRIVATE);

        this.pdc = preferences.getString("pdc", null);
        leituraLogs = new LeituraLogs(context);
    }

    /**
     * Método responsável por obter o certificado
     *
     * @return TrustManagerFactory
     */
    private TrustManagerFactory getTrustManager() throws GeneralSecurityException, IOException {
        // Builds a TrustManagerFactory over a new key store that holds only the certificates read
        // here, so server chains are checked against them rather than against the system list. A
        // CertificateException from bad file content is a GeneralSecurityException, so it is not
        // caught here and reaches the caller.
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        List<Certificate> trustManagers = new ArrayList<>();
        Certificate ca = null;
        InputStream caInput = null;
        AssetManager assetManager = context.getAssets();

        try {
            if (nomeDiretorio != null && !nomeDiretorio.isEmpty()) {
                String caminho = nomeDiretorio + File.separator + "CERTIFICADO.crt";
                String local = context.getFilesDir().getPath() + "/" + caminho;
                caInput = new FileInputStream(new File(local));

            } else {
                caInput = context.openFileInput("CERTIFICADO.crt");
            }

            // Each generateCertificate call consumes one certificate from the stream, so a file of
            // several concatenated certificates yields the entries ca0, ca1 and so on.
            while (caInput.available() > 0) {
                ca = cf.generateCertificate(caInput);
                trustManagers.add(ca);
            }
        } catch (FileNotFoundException ex) {
            String assetPathCert = "";
            // Runs only when the certificate file does not exist: the first name listed under the
            // certif assets folder is opened, and a single certificate is parsed from it.
            String[] certificates = assetManager.list("certif");
            if (certificates != null && certificates.length > 0) {
                assetPathCert = "certif/" + certificates[0];
            }

            try (InputStream caAssetsInput = context.getAssets().open(assetPathCert)) {
                ca = cf.generateCertificate(caAssetsInput);
                trustManagers.add(ca);

            } catch (IOException exs) {
                exs.printStackTrace();
            }
        } catch (IOException ex) {
            // Other read errors are logged, and the store is built from whatever certificates were
            // parsed before the error.
            ex.printStackTrace();
        }

        // Initialise the TrustManager with the CA KeyStore
        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        keyStore.load(null, null);
        for (int i = 0; i < trustManagers.size(); i++) {
            keyStore.setCertificateEntry(("ca" + i), trustManagers.get(i));
        }

        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(keyStore);

        return tmf;
    }

    /**
     * Método responsável por obter a configuração SSL
     * @param tmf parâmetro para obter o certificado
     * @return SSLContext
     * */
    private static SSLContext getSSLConfig(TrustManagerFactory tmf) throws GeneralSecurityException {
        // Create an SSLContext object.
        SSLContext context = SSLContext.getInstance("TLS");

        // Initialize the SSLContext to work with our trust managers.
        context.init(null, tmf.getTrustManagers(), null);
        // Null key managers mean no client certificate is offered, and the null random source
        // makes the provider use its default.
        return context;
    }

    /**
     * Cria uma interface de serviço para logs
     */
    private LogService createInstance() throws GeneralSecurityException, IOException {
        Gson gson = new GsonBuilder()
                .setLenient()
                .create();

        Retrofit.Builder retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(gson));

        // The certificates are read again on every call, and enviaLog calls this once per file, so
        // every upload builds its own client.
        TrustManagerFactory tmf = getTrustManager();
        // OkHttp needs the X509TrustManager that matches the socket factory; both come from the
        // same factory, whose first manager is used.
        X509TrustManager x509TrustManager = (X509TrustManager) tmf.getTrustManagers()[0];

        OkHttpClient.Builder okBuilder = new OkHttpClient.Builder();
        okBuilder.sslSocketFactory(getSSLConfig(tmf).getSocketFactory(), x509TrustManager);

        Retrofit r = retrofit
                .client(okBuilder.build())
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        return r.create(LogService.class);
    }

    /**
     * Método responsável por enviar os logs
     *
     * @param fileName    nome do arquivo
     * @param numeroSerie número de série
     * @return bollean
     */
    private boolean enviaLog(String fileName, String numeroSerie) {
        // Uploads one file and reports whether the server answered 200. The work runs on a
        // single-thread executor created for this call, but the caller blocks on get(), so the
        // method stays synchronous for its caller. The executor is shut down in finally whatever
        // the outcome.
        String enviaLog = "enviaLog: ";
        String msg = "OK. Codigo: ";
        String msg2 = "Falhou. Codigo: ";
        ExecutorService executor = Executors.newSingleThreadExecutor();

        Future<Boolean> boolFuture = executor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                boolean retorno;
                try {
                    Log.d("ExtracaoLogs", enviaLog + fileName);
                    ArrayList<LogModel> leitura = leituraLogs.obtemLog(fileName, numeroSerie, cliTypeString);
                    LogBody messageBody = new LogBody(terminalId, leitura);
                    LogService logService = createInstance();
                    Response<Void> response = logService.enviaLog(messageBody).execute();
                    // Only exactly 200 counts as success; any other status, including other 2xx
                    // codes, keeps the file and returns false.
                    if (response.code() == 200) {
                        Log.d("ExtracaoLogs", msg + response.code());
                        // Deleting the file only after a confirmed upload keeps a later extraiLogs
                        // call from sending it again; the result of delete is not checked.
                        new File(fileName).delete();
                        retorno = true;
                    } else {
                        Log.d("ExtracaoLogs", msg2 + response.code());
                        retorno = false;
                    }
                } catch (Exception e) {
                    retorno = false;
                    Log.d("ExtracaoLogs", "Falhou: " + e.getMessage());
                    e.printStackTrace();
                }
                return retorno;
            }
        });

        try {
            // Blocks until the task ends; an interruption or an execution error also yields false.
            return boolFuture.get();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            executor.shutdown();
        }
    }

    /**
     * Método responsável por extrair logs
     * @param dataInicial Data incial a partir dela se identifica o log
     * @param dataFinal Data final dela se identifica o log
     * @return boolean
     */
    public boolean extraiLogs(String dataInicial, String dataFinal) {
        // Returns true only when every file in the range was sent, including when no file matched.
        // It returns false at once when cliType is 27, when no identifier can be found, when a
        // date cannot be parsed, or on the first failed upload. Files sent before that failure
        // have already been deleted.
        String pdcInvalido = "Nao foi poss\u00edvel obter o pdc enviando com o S/N.";

        // Este tipo de cliente não exporta logs
        if (cliType == 27) return false;

        // Caso não tenha conseguido obter o PDC, usa o S/N do dispositivo
        if (this.pdc == null) {
            Log.d("ExtracaoLogs", pdcInvalido);

            // Without a stored pdc the hardware serial is used. On Android 8 through 12 reading it
            // needs READ_PHONE_STATE, on 13 and later this path always gives up, and before 8
            // Build.SERIAL is read with no permission check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    Log.d("ExtracaoLogs", "Nao foi possivel obter o S/N do dispositivo. Logs nao serao exportados.");
                    return false;
                } else {
                    this.pdc = Build.getSerial();
                }
            } else {
                this.pdc = Build.SERIAL;
            }
        }

        Log.d("ExtracaoLogs", "Extracao de logs chamada!");

        try {
            Date inicioData = new SimpleDateFormat("yyMMdd", Locale.getDefault()).parse(dataInicial);
            Date finalData = new SimpleDateFormat("yyMMdd", Locale.getDefault()).parse(dataFinal);

            if (inicioData != null && finalData != null) {
                List<String> arquivos = leituraLogs.buscaArquivos();

                for (String arquivo : arquivos) {
                    // The last six characters of each file name are parsed as its yyMMdd date; a
                    // name shorter than six characters throws, which ends the run with false.
                    Date fileDate = new SimpleDateFormat("yyMMdd", Locale.getDefault()).parse(arquivo.substring(arquivo.length() - 6));
                    // The range is inclusive at both ends: a file is skipped only when its date is
                    // before the start or after the end, so equal bounds select a single day.
                    if (inicioData.compareTo(fileDate) > 0 || finalData.compareTo(fileDate) < 0) continue;

                    // Não prossegue caso não consiga enviar o log
                    if (!enviaLog(arquivo, this.pdc)) return false;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // Arquivos enviados com sucesso
        return true;
    }
}
