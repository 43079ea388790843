/*
 * Retrofit declaration for sending a LogBody as JSON to the logger endpoint; with Void as the
 * result type, any response body is discarded.
 */
package br.com.talrezo.pgweblib.implementacao.persistencia.logs;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface LogService {

    @POST("/api/v1/logger")
    @Headers("Content-Type: application/json")
    Call<Void> enviaLog(@Body LogBody body);
}
