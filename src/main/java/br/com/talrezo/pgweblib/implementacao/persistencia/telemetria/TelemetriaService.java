/*
 * Declares one JSON POST. The leading slash makes its path replace any path in the base URL, so
 * only the scheme, host and port are kept.
 */
package br.com.talrezo.pgweblib.implementacao.persistencia.telemetria;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

/**
 * Interface de serviço para o envio de telemetria
 */
public interface TelemetriaService {
    @POST("/api/v1/telemetry")
    @Headers("Content-Type: application/json")
    Call<Void> enviaTelemetria(@Body TelemetriaRequestBody body);
}
