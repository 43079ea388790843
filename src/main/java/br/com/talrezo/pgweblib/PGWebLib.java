/*
 * Declares the library's main contract. init takes the transaction, pinpad, card, config and
 * hardware-test listeners plus a debug flag and terminal IP. newTransaction takes an operation
 * byte, addParameters takes values keyed by short identifiers, executeTransaction runs, and
 * getResult reads values back by identifier. Auto-install, telemetry, confirmation, receipts and
 * key tests are separate entry points returning int codes or data objects.
 */
package br.com.talrezo.pgweblib;

import br.com.talrezo.pgweblib.entidades.AutoInstallListener;
import br.com.talrezo.pgweblib.entidades.ConfigListener;
import br.com.talrezo.pgweblib.entidades.ConfirmationParams;
import br.com.talrezo.pgweblib.entidades.GraphicReceipts;
import br.com.talrezo.pgweblib.entidades.MerchantInfo;
import br.com.talrezo.pgweblib.entidades.Operation;
import br.com.talrezo.pgweblib.entidades.PaymentInfo;
import br.com.talrezo.pgweblib.entidades.PinpadListener;
import br.com.talrezo.pgweblib.entidades.TesteHardwareListener;
import br.com.talrezo.pgweblib.entidades.TransactionListener;
import br.com.talrezo.pgweblib.entidades.TransactionOperation;

import java.util.Map;

public interface PGWebLib {

    /**
     * Receives the card-presented signal when the app handles cards itself rather than through the
     * library.
     */
    interface CardEventListener {
        /**
         * Indica que o cartao foi apresentado.
         * O aplicativo esta tratando cartoes localmente
         */
        void onCardPresented();
    }

    /**
     * Inherits every PinpadListener callback, so an implementation must handle display, menu and
     * PIN notifications as well as onTestFinished.
     */
    interface TestKeyListener extends PinpadListener {

        /**
         * Notifica o resultado do teste
         *
         * @param resultadoGeral
         * @param resultParameters
         */
        void onTestFinished(int resultadoGeral, String resultParameters);
    }

    void init(TransactionListener listener, PinpadListener pinpadListener, CardEventListener cardListener,
              ConfigListener configListener, TesteHardwareListener testeHardwareListener, boolean debugLog, String ipTerminal);

    void configPwCliCapAutoInstall(boolean cap);

    void initAutoInstall(AutoInstallListener listener);

    int getStatusAutoInstall();

    int executeAutoInstall();

    int executePreAutoInstall();

    int executeMenuMainAutoInstall();

    int telemetry();

    int newTransaction(byte operacao);

    int addParameters(Map<Short, String> parameters);

    /**
     * Returns nothing, so the outcome has to come back through the listeners given to init or
     * through getResult.
     */
    void executeTransaction();

    String getResult(Short identificador);

    int removeCard();

    void confirmation(ConfirmationParams params);

    GraphicReceipts getGraphicReceipts();

    /**
     * The byte index selects which list of operations comes back.
     */
    Operation[] getOperations(byte index);

    PaymentInfo getPaymentInfo();

    TransactionOperation[] getTransactionOperations();

    MerchantInfo getMerchantInfo();

    void setConfigListener(ConfigListener listener, boolean motherboard);

    void testKey(TestKeyListener testKeyListener);

    boolean getCurrentOperation();

    void removeCheckEvents();

    void restartCheckEvents();

    boolean getCurrentAutoInstallOperation();
}
