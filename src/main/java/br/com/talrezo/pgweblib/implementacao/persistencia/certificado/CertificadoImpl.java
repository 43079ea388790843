/*
 * Downloads the signature and the certificate list over HTTP with Retrofit, from the base URL
 * given at construction. Each public call builds a new client and runs its request synchronously
 * on the calling thread. The outcome is folded into a response object: data with error 0 on
 * success, null with the HTTP status on a non-2xx reply, or null with -2 when anything throws. On
 * Android a call from the main thread raises the network-on-main-thread exception, which lands in
 * the catch and also gives -2.
 */
package br.com.talrezo.pgweblib.implementacao.persistencia.certificado;

import android.content.Context;
import android.util.Log;

import java.net.Proxy;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.Retrofit;

public class CertificadoImpl {

    private final String TAG = "CertificadoImpl";

    private Context context;
    private String urlEndpoint;

    private int TIMEOUT = -209;
    private int codigoRet;

    public CertificadoImpl(Context context, String url) {
        this.context = context;
        this.urlEndpoint = url;
    }

    /**
     * Called inside each fetch's try block, so a bad base URL is reported as -2 rather than
     * escaping to the caller.
     */
    private CertificadoService createInstance(){

        Log.d(TAG, "createInstance");

        // NO_PROXY sends requests straight to the host and ignores any system proxy.
        final OkHttpClient.Builder httpClient = (new OkHttpClient.Builder())
                                                    .proxy(Proxy.NO_PROXY);

        // The service paths start with a slash, so they resolve against the host root and any path
        // in this URL is dropped. Retrofit rejects a base URL whose path does not end in a slash.
        final Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(urlEndpoint)
                .client(httpClient.build());

        final Retrofit retrofit = builder.build();

        return retrofit.create(CertificadoService.class);
    }

    private AssinaturaResponse getAssinatura(){

        Log.d(TAG, "getAssinatura");

        try {
            CertificadoService client = createInstance();

            // execute blocks until the reply arrives or the connection fails; a connection failure
            // throws and is returned as -2.
            Response<ResponseBody> response = client.getSignatureList().execute();

            if (response.isSuccessful()) {
                // bytes() reads the whole body into memory and closes it.
                byte[] assinatura = response.body().bytes();
                Log.d(TAG, "assinatura response: " + assinatura);
                return new AssinaturaResponse(assinatura, 0);
            } else {
                Log.e(TAG, "assinatura response error: " + response.code());
            }
            // Reached only on a non-2xx status, for example a 404 reply gives
            // AssinaturaResponse(null, 404).
            return new AssinaturaResponse(null, response.code());
        } catch (Exception e) {
            Log.d(TAG, "Erro ao obter a assinatura");
            e.printStackTrace();
            // -2 cannot collide with an HTTP status, which is always a positive three-digit code.
            return new AssinaturaResponse(null, -2);
        }
    }

    private CertificadoResponse getCertificados() {

        Log.d(TAG, "getCertificados");
        try {
            CertificadoService client = createInstance();

            Response<ResponseBody> response = client.getCertifiedList().execute();

            if (response.isSuccessful()) {
                // string() decodes with the charset named in Content-Type, falling back to UTF-8.
                String certificados = response.body().string();
                Log.d(TAG, "certificados response: " + certificados);
                return new CertificadoResponse(certificados, 0);
            } else {
                Log.e(TAG, "certificados response error: " + response.code());
            }
            return new CertificadoResponse(null, response.code());
        } catch (Exception e) {
            Log.d(TAG, "Erro ao obter os certificados");
            e.printStackTrace();
            return new CertificadoResponse(null, -2);
        }
    }

    public AssinaturaResponse obtemAssinatura(){
        return getAssinatura();
    }

    public CertificadoResponse obtemCertificados(){
        return getCertificados();
    }
}
