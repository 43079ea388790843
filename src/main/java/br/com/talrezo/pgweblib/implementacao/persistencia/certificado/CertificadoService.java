/*
 * Declares the two Retrofit GET calls, each returning the raw, unconverted body: the signature
 * file and the plain-text certificate list.
 */
package br.com.talrezo.pgweblib.implementacao.persistencia.certificado;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;

public interface CertificadoService {

    @GET("/assinaturalist.sig")
    Call<ResponseBody> getSignatureList();

    @GET("/certlist.txt")
    Call<ResponseBody> getCertifiedList();
}
