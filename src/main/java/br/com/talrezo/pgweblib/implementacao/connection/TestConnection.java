/*
 * Thin wrapper that builds a TestConnectionImpl from the given context and forwards the
 * mobile-data check to it, returning its int code unchanged.
 */
package br.com.talrezo.pgweblib.implementacao.connection;

import android.content.Context;

public class TestConnection {
    private Context context;
    private String TAG = "TestConnection";
    private TestConnectionImpl testConnectionImpl;

    public TestConnection(Context context) {
        this.context = context;
        testConnectionImpl = new TestConnectionImpl(context);
    }

    public int testMobileDataConnected(String porta) {
        return testConnectionImpl.isMobileDataConnected(porta);
    }
}
