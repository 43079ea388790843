/*
 * Entry point for sending one telemetry JSON document. enviaTelemetria builds a new TelemetriaImpl
 * on every call from the stored context and directory plus the call's arguments, and returns that
 * instance's result, so no client or certificate is reused between calls.
 */
package br.com.talrezo.pgweblib.implementacao.persistencia.telemetria;

import android.content.Context;
import android.util.Log;

/**
 * Classe com métodos responsáveis por enviar os JSON's de telemetria
 */
public class Telemetria {
    private Context context;
    /**
     * Passed on to TelemetriaImpl to find CERTIFICADO.crt; null or empty means the app files
     * directory itself.
     */
    private String nomeDiretorio;
    private String TAG = "PersistenciaTelemetria";

    /**
     * Construtor
     *
     * @param context contexto
     * @param nomeDiretorio nome do Diretório
     * */
    public Telemetria(Context context, String nomeDiretorio) {
        this.context = context;
        this.nomeDiretorio = nomeDiretorio;
    }

    /**
     * Método responsável por enviar dados de telematria para o WebService
     *
     * @param urlEndpoint Url a ser utilizada
     * @param guild       Guild utilizada
     * @param body        Dados Json relacionados à telemetria
     * @param porta       Porta para o Endpoint
     * @return Boolean
     */
    public boolean enviaTelemetria(String urlEndpoint, String guild, String body, int porta) {
        Log.d(TAG, "enviaTelemetria");
        return new TelemetriaImpl(context, urlEndpoint, guild, body, porta, nomeDiretorio).enviaTelemetria();
    }
}
