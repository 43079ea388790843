/*
 * Posts one telemetry JSON document over HTTPS and reports whether the server answered 200.
 * enviaTelemetria calls createInstance, which loads certificates through getTrustManager, wraps
 * them in an SSLContext from getSSLConfig and builds a TelemetriaService on an OkHttp client that
 * uses them. The JSON string is then parsed and sent synchronously, and each instance holds the
 * values for a single send.
 */
package br.com.talrezo.pgweblib.implementacao.persistencia.telemetria;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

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
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Classe resposável por implementar os métodos do serviço de Telemetria
 * */
public class TelemetriaImpl {
    private Context context;
    private String urlEndpoint;
    private String guild;
    /**
     * Raw JSON text, parsed only when enviaTelemetria runs, so malformed input shows up there as a
     * false result.
     */
    private String body;
    private int porta;
    private String nomeDiretorio;
    private final String TAG = "TelemetriaImpl";

    /**
     * Contrutor para a classe TelemetriaImpl
     *
     * @param context     recebe um contexto
     * @param urlEndpoint recebe a URL do endpoint
     * @param guild       recebe um guild
     * @param body        recebe os dados('JSON') a serem enviados
     * @param porta       recebe a porta
     * @param nomeDiretorio recebe o nome do diretório onde os arquivos são salvos
     */
    public TelemetriaImpl(Context context, String urlEndpoint, String guild, String body, int porta, String nomeDiretorio) {
        this.context = context;
        this.urlEndpoint = urlEndpoint;
        this.guild = guild;
        this.body = body;
        this.porta = porta;
        this.nomeDiretorio = nomeDiretorio;
    }

    /**
     * Cria uma instância de TelemetriaService.
     */
    private TelemetriaService createInstance() throws GeneralSecurityException, IOException {
        Log.d(TAG, "createInstance");

        Gson gson = new GsonBuilder()
                .setLenient()
                .create();

        Retrofit.Builder retrofit = new Retrofit.Builder()
                .baseUrl(urlEndpoint)
                .addConverterFactory(GsonConverterFactory.create(gson));
        // The certificates are read again on every call, because a new client is built for each
        // send.
        TrustManagerFactory tmf = getTrustManager();
        // OkHttp takes the socket factory together with its matching X509TrustManager; both come
        // from the same factory, whose first manager is used.
        X509TrustManager x509TrustManager = (X509TrustManager) tmf.getTrustManagers()[0];

        OkHttpClient.Builder okBuilder = new OkHttpClient.Builder();
        okBuilder.sslSocketFactory(getSSLConfig(tmf).getSocketFactory(), x509TrustManager);

        Retrofit r = retrofit
                .client(okBuilder.build())
                .baseUrl(urlEndpoint)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        return r.create(TelemetriaService.class);
    }

    /**
     * Método responsável por obter a configuração SSL
     * @param tmf parâmetro para obter o certificado
     * @return SSLContext
     */
    private SSLContext getSSLConfig(TrustManagerFactory tmf) throws GeneralSecurityException {
        // Create an SSLContext object.
        SSLContext context = SSLContext.getInstance("TLS");

        // Initialize the SSLContext to work with our trust managers.
        context.init(null, tmf.getTrustManagers(), null);
        // Null key managers mean no client certificate is offered, and the null random source
        // makes the provider use its default.
        return context;
    }

    /**
     * Método responsável por obter o certificado
     */
    private TrustManagerFactory getTrustManager() throws GeneralSecurityException, IOException {
        // Builds a TrustManagerFactory over a new key store that holds only the certificates read
        // here, so server chains are checked against them instead of the system list. A
        // CertificateException from bad content is a GeneralSecurityException and leaves this
        // method uncaught.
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

            // Each generateCertificate call consumes one certificate, so a file of concatenated
            // certificates yields the entries ca0, ca1 and so on.
            while (caInput.available() > 0) {
                ca = cf.generateCertificate(caInput);
                trustManagers.add(ca);
            }
        } catch (FileNotFoundException ex) {
            String assetPathCert = "";
            // Runs only when the certificate file is missing: the first name listed under the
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
            // Other read errors are logged, and the store is built from the certificates parsed
            // before the error.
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
     * Método responsável por enviar dados referentes a otelemetria
     */
    public boolean enviaTelemetria() {
        String ok = "Enviado com sucesso: ";
        String falha = "Falha ao enviar: ";

        try {
            Log.d(TAG, "enviaTelemetria");
            TelemetriaService telemetriaService = createInstance();
            // The string is parsed into TelemetriaRequestBody and serialized again by Retrofit's
            // converter, so JSON fields that the class does not declare are dropped. execute()
            // blocks the calling thread until the reply arrives.
            Response<Void> response = telemetriaService.enviaTelemetria(new Gson().fromJson(body, TelemetriaRequestBody.class)).execute();
            // Only exactly 200 counts as success; any other status, including other 2xx codes,
            // returns false.
            if (response.code() == 200) {
                Log.d(TAG, ok + response.code());
                return true;
            } else {
                Log.d(TAG, falha + response.code());
                return false;
            }
        } catch (Exception e) {
            // Parse, certificate and network failures are all logged and reduced to false, so
            // callers cannot tell them apart.
            Log.d(TAG, "exception");
            e.printStackTrace();
            return false;
        }
    }
}
