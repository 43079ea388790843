/*
 * Declares the Java entry points into a native payment library and the Java adapter classes that
 * are handed to it as callback targets. Each adapter wraps an application-supplied listener
 * (transaction, auto-install, configuration or hardware-test) and mostly forwards calls unchanged.
 * Some adapters first turn integer codes into enum constants, and they return fixed fallback
 * values for codes they do not recognise. PGWebNativeListener also keeps mutable state: the
 * current PinpadListener and an optional InterfaceUsuario. onPinpadCmd sets that listener, and
 * onDisplay and onCommandFinished later read it.
 */
package br.com.talrezo.pgweblib.implementacao;

import android.content.Context;
import android.util.Log;

import br.com.talrezo.pgweblib.PGWebLib;
import br.com.talrezo.pgweblib.entidades.AutoInstallListener;
import br.com.talrezo.pgweblib.entidades.ConfigListener;
import br.com.talrezo.pgweblib.entidades.ConfirmationParams;
import br.com.talrezo.pgweblib.entidades.GetData;
import br.com.talrezo.pgweblib.entidades.MerchantInfo;
import br.com.talrezo.pgweblib.entidades.Operation;
import br.com.talrezo.pgweblib.entidades.PaymentInfo;
import br.com.talrezo.pgweblib.entidades.PinpadListener;
import br.com.talrezo.pgweblib.entidades.TesteHardwareListener;
import br.com.talrezo.pgweblib.entidades.TransactionListener;
import br.com.talrezo.pgweblib.entidades.TransactionOperation;
import br.com.talrezo.pgweblib.entidades.UpdateServerInfo;
import br.com.talrezo.pgweblib.enums.PosInfo;
import br.com.talrezo.pgweblib.implementacao.connection.TestConnection;
import br.com.talrezo.pgweblib.implementacao.persistencia.certificado.Certificado;
import br.com.talrezo.pgweblib.implementacao.persistencia.logs.ExtracaoLogs;
import br.com.talrezo.pgweblib.implementacao.persistencia.telemetria.BatteryParam;
import br.com.talrezo.pgweblib.implementacao.persistencia.telemetria.DadosTelemetriaEnum;
import br.com.talrezo.pgweblib.implementacao.persistencia.telemetria.Telemetria;
import br.com.talrezo.pgweblib.implementacao.persistencia.telemetria.TerminalParam;
import br.com.talrezo.posplug.logs.Logs;
import br.com.talrezo.posplug.serial.ConfigSerial;
import br.com.talrezo.posplug.serial.SerialTypes;

public class PGWebNativeAccess {

    /**
     * Native methods have no Java body; the JVM binds them to a loaded native library at run time,
     * and calling any of them before that library is loaded throws UnsatisfiedLinkError.
     */
    public static native void init();
    public static native void configPwCliCapAutoInstall(boolean enable);
    /**
     * The auto-install entry points take the wrapper class rather than the application's
     * AutoInstallListener, so the native side always calls through PGWebNativeAutoInstallListener.
     */
    public static native void initAutoInstall(PGWebNativeListener listener);
    public static native int getStatusAutoInstall(PGWebNativeAutoInstallListener listener);
    public static native int executeAutoInstall(PGWebNativeAutoInstallListener listener);
    public static native int executePreAutoInstall(PGWebNativeAutoInstallListener listener);
    public static native int executeMenuMainAutoInstall(PGWebNativeAutoInstallListener listener);
    public static native int telemetry();
    /**
     * Registers the configuration wrapper together with the log, certificate, telemetry and
     * connection-test helpers in a single call, so the native side gets all of them at once.
     */
    public static native void initConfig(final PGWebNativeConfigListener configListener, final ExtracaoLogs extracaoLogs, final Certificado certificado, final Telemetria telemetria, final TestConnection testConnection, final boolean modScreenTranslator);
    public static native void initConfigTesteHardware(final PGWebNativeTestHardwareListener testHardwareListener);
    /**
     * The transaction type is passed as a byte and parameter ids as shorts; the int results come
     * straight from native code and are not interpreted here.
     */
    public static native int newTransaction(byte transactionType);
    public static native int addParam(short paramId, String paramData);
    public static native void execTransaction(PGWebNativeListener listener);
    public static native String getResult(short resultParamId);
    public static native void confirmation(ConfirmationParams parameters);
    public static native int removeCard(PGWebNativeListener listener);
    public static native void idleProc();
    public static native PaymentInfo getPaymentInfo();
    public static native Operation[] getOperations(byte parameter);
    public static native TransactionOperation[] getTransactionOperations();
    public static native void close();
    public static native byte[] transactionInquiry(String clisitef);
    public static native MerchantInfo getMerchantInfo();
    public static native UpdateServerInfo getUpdateServerInfo();
    public static native void abort();
    /**
     * The listener given here receives the onDisplay and onCommandFinished callbacks for this
     * command rather than a full transaction's callbacks.
     */
    public static native void display(String data, PGWebNativeListener listener);
    public static native void startTyping();
    public static native void finishTyping(String data);
    public static native void cancelTyping();

    public static native void sendT5();

    public static native void initPGWebListener(PGWebNativeListener nativeListener);

    public native static int fileWrite(String path, String filename, String content, String scheme, String appPackage, int timeout);
    public native static String getReceiptFileName(byte printType);

    public native static void executeTestKey(final PGWebLib.TestKeyListener key);

    public native static int initCardListener();

    public native static void abortPP();

    /**
     * Adapts an application TransactionListener for native callbacks: data and display requests
     * are forwarded as they are, while pinpad commands, displays and command completion go through
     * the stored pinpad listener and the optional user interface.
     */
    public static class PGWebNativeListener implements TransactionListener {
        /**
         * Can be null; onPinpadCmd and onCommandFinished check for that, but the plain forwarding
         * methods call it directly.
         */
        public final TransactionListener transactionListener;
        /**
         * Replaced on every onPinpadCmd call, including with null, and read later by onDisplay and
         * onCommandFinished.
         */
        public PinpadListener pinpadListener;
        /**
         * Stays null when the pinpad connection is TCP, which makes onDisplay fall back to the
         * pinpad listener.
         */
        public InterfaceUsuario userInterface;

        public PGWebNativeListener(TransactionListener listener, Context context)
        { this.transactionListener = listener;

            // A new ConfigSerial is built from the context on each construction, so the pin type
            // is read when the listener is created, not when callbacks arrive.
            ConfigSerial configSerial = new ConfigSerial(context);

            if(configSerial.getPinType() != SerialTypes.TCP)
            {
                userInterface = InterfaceUsuario.getInstance();
            }

        }

        @Override
        public boolean onMoreData(GetData[] data) {
            Log.d("NativeListener",">>>>>>>>>>>> onMoreData <<<<<<<<<<<<");

            // The boolean returned is the wrapped listener's answer, passed back unchanged to the
            // caller.
            return transactionListener.onMoreData(data);
        }

        @Override
        public String onMoreDataGetString(GetData[] data) {
            return transactionListener.onMoreDataGetString(data);
        }

        /**
         * Always returns null; pinpad commands come through onPinpadCmd, which asks the wrapped
         * listener for a PinpadListener instead.
         */
        @Override
        public PinpadListener onPinpadCommand(int cmdCode, boolean config, String trnData) {
            return null;
        }

        @Override
        public String onTypedData(GetData getData) {
            return transactionListener.onTypedData(getData);
        }

        @Override
        public void onDisplayMessage(String message) {
            transactionListener.onDisplayMessage(message);
        }

        @Override
        public void onDisplayQRCode(String qrCodeData, String message) {
            transactionListener.onDisplayQRCode(qrCodeData, message);
        }

        @Override
        public void onTransactionFinished(int returnCode) {
            transactionListener.onTransactionFinished(returnCode);
        }

        /**
         * Lets a caller supply the pinpad listener in advance, which is the only source
         * onPinpadCmd has when there is no transaction listener.
         */
        public void setPinpadListener(PinpadListener pinpadListener)
        {
            this.pinpadListener = pinpadListener;
        }

        public void onPinpadCmd(int cmdCode, boolean config, String trnData) {
            Log.d("NativeListener",">>>>>>>>>>>> onPinpadCmd <<<<<<<<<<<<");

            // A listener made for a single pinpad command (display) has no transaction listener
            // and keeps the pinpad listener it was given.
            PinpadListener listener = transactionListener != null
                    ? transactionListener.onPinpadCommand(cmdCode, config, trnData) : this.pinpadListener;

            // Stored even when null, so a later onDisplay or onCommandFinished uses this command's
            // listener and not the one from an earlier command.
            this.pinpadListener = listener;

            // The user interface is given the pinpad listener only when both exist; with TCP
            // pinpads userInterface is null and this step is skipped.
            if(userInterface != null && listener != null)
            {
                userInterface.setPinpadUserInterface(listener);
            }

        }

        /**
         * With a user interface, every message goes to it together with its timeout. Without one,
         * only timeout 0 reaches the pinpad listener: for example, timeout 5 with no interface
         * shows nothing. In that case pinpadListener must already be set, or the call throws a
         * NullPointerException.
         */
        public void onDisplay(String data, int timeout) {
            Log.d("NativeListener",">>>>>>>>>>>> onDisplay <<<<<<<<<<<<");
            if(userInterface != null)
            {
                userInterface.mensagemNotificacao(data, timeout);
            }
            else if(timeout == 0)
            {
                this.pinpadListener.onDisplay(data);
            }

        }

        // Use PinpadListener to handle this callbacks
        public void onCommandFinished(int result) {
            // The pinpad listener takes precedence: once onPinpadCmd has stored one, a result of 0
            // goes to its onCommandFinished and the wrapped onTransactionFinished is not called.
            Log.d("NativeListener",">>>>>>>>>>>> onCommandFinished <<<<<<<<<<<<");
            if (pinpadListener != null) {
                pinpadListener.onCommandFinished(result);
            } else if (transactionListener != null) {
                transactionListener.onTransactionFinished(result);
            } else {
                Logs.POS_Log("[PGWebNativeAccess] onCommandFinished: PPListener e TransactionListener nulos");
            }

        }
    }

    /**
     * Pure pass-through: each AutoInstallListener method forwards to the wrapped listener and
     * returns its result unchanged.
     */
    public static class PGWebNativeAutoInstallListener implements AutoInstallListener {

        public final AutoInstallListener autoInstallListener;

        public PGWebNativeAutoInstallListener(AutoInstallListener autoInstallListener)
        {
            this.autoInstallListener = autoInstallListener;
        }

        @Override
        public String onMoreDataAutoInstallation(GetData[] data) {
            return autoInstallListener.onMoreDataAutoInstallation(data);
        }

        @Override
        public int onDisplayMessageAutoInstallation(String message, int timeout) {
            return autoInstallListener.onDisplayMessageAutoInstallation(message, timeout);
        }

        @Override
        public int onConfigureWifi(boolean firstConfig) {
            return autoInstallListener.onConfigureWifi(firstConfig);
        }

        @Override
        public void onPrinterAutoInstall() {
            autoInstallListener.onPrinterAutoInstall();
        }

        @Override
        public void onTransactionFinishedAutoInstallation(int returnCode) {
            autoInstallListener.onTransactionFinishedAutoInstallation(returnCode);
        }
    }

    /**
     * Answers native queries about APN, firmware, device identifiers, telemetry, battery and
     * terminal settings by turning integer codes into enum constants and calling the matching
     * ConfigListener method.
     */
    public static class PGWebNativeConfigListener {
        public final ConfigListener configListener;

        public PGWebNativeConfigListener(final ConfigListener configListener) {
            this.configListener = configListener;
        }

        /**
         * The argument order differs between the two methods: apn comes first here but third in
         * insertApn, which takes user, password, apn, proxy.
         */
        public int setApn(final String apn, final String user, final String password, final String proxy) {
            return configListener.insertApn(user, password, apn, proxy);
        }

        public void setApnConnected(boolean codeError) {
            configListener.insertApnConnected(codeError);
        }

        public int getApnExists() {
            return configListener.getApnCorrect();
        }

        public String obtemValorApn(){
            return configListener.obtemValorAPn();
        }
        public String getFirmware(){
            return configListener.getFirmware();
        }
        public String getExternalDeviceInfo(int posInfoCode){
            // The native int code is turned into a PosInfo constant before the switch; switching
            // on a null enum would throw a NullPointerException, so this relies on fromValue
            // returning a constant.
            PosInfo posInfo = PosInfo.fromValue(posInfoCode);
            String valor;
            switch (posInfo){
                case POSINFO_SERNUM:
                    valor = configListener.getTerminalSerialNumber();
                    break;
                case POSINFO_MACADDR:
                    valor = configListener.getMacAdress();
                    break;
                case POSINFO_IMEI:
                    valor = configListener.getTerminalIMEI();
                    break;
                case POSINFO_SIMSERNUM:
                    valor = configListener.getSerialNumberSimCard();
                    break;
                // Any PosInfo constant not listed here yields the text "N/A" instead of a device
                // value.
                default:
                    valor = "N/A";
                    break;
            }
            return valor;
        }
        /**
         * Returns 0 when the code matches no DadosTelemetriaEnum value, and also for a matched
         * constant that has no case. SET_APP_EXCEPTION is handled like the others, but the method
         * it calls is a setter on the listener, so this query can change listener state.
         */
        public int getDadosTelemetria(int valor){
            int valorRetorno =0;
            // Resolved by the linear search in obtemValorDados below, which gives null for an
            // unknown code.
            DadosTelemetriaEnum valorDados = obtemValorDados(valor);
            if(valorDados != null) {
                switch (valorDados){
                    case ENDED_SELL:
                        Log.d("NativeConfigListerner", "getDadosTelemetria: ENDED_SELL");
                        valorRetorno = configListener.getTelemetriaEndedSell();
                        break;
                    case MENU_LATERAL:
                        Log.d("NativeConfigListerner", "getDadosTelemetria: MENU_LATERAL");
                        valorRetorno = configListener.getTelemetriaLateralMenu();
                        break;
                    case FIRST_OPEN:
                        Log.d("NativeConfigListerner", "getDadosTelemetria: FIRST_OPEN");
                        valorRetorno = configListener.getTelemetriaFirstOpen();
                        break;
                    case SCREEN_VIEW:
                        Log.d("NativeConfigListerner", "getDadosTelemetria: SCREEN_VIEW");
                        valorRetorno = configListener.getTelemetriaScreenView();
                        break;
                    case GET_APP_EXCEPTION:
                        Log.d("NativeConfigListerner", "getDadosTelemetria: GET_APP_EXCEPTION");
                        valorRetorno = configListener.getTelemetriaAppException();
                        break;
                    case SET_APP_EXCEPTION:
                        Log.d("NativeConfigListerner", "getDadosTelemetria: SET_APP_EXCEPTION");
                        valorRetorno = configListener.setTelemetriaAppExeptionsSuccess();
                        break;
                }
            }else {
                Log.d("NativeConfigListerner", "getDadosTelemetria: "+"Null");
            }
            return valorRetorno;
        }
        /**
         * Unknown battery parameters give -1, unlike getDadosTelemetria, whose fallback is 0.
         */
        public int getBatteryValue(int valor){
            int valorRetorno;
            // BatteryParam.getType must return a constant, since switching on a null enum throws a
            // NullPointerException.
            BatteryParam batteryParam = BatteryParam.getType(valor);
            switch (batteryParam) {
                case STATUS:
                    valorRetorno = configListener.getBatteryStatus();
                    break;

                case TEMPERATURE:
                    valorRetorno = configListener.getBatteryTemperature();
                    break;

                case BATTERY_POWER_SOURCE:
                    valorRetorno = configListener.getBatteryPowerSource();
                    break;

                default:
                    valorRetorno = -1;
                    break;
            }

            return valorRetorno;
        }
        /**
         * Same pattern as getBatteryValue: TerminalParam.getType picks the setting, and unmatched
         * constants give -1.
         */
        public int getTerminalValue(int valor){
            int valorRetorno ;
            TerminalParam terminalParam = TerminalParam.getType(valor);
            switch (terminalParam) {
                case TERMINAL_BRIGHT_ACTIVE:
                    valorRetorno = configListener.getTerminalBrightActive();
                    break;

                case TERMINAL_SOUND_LEVEL:
                    valorRetorno = configListener.getTerminalSoundLevel();
                    break;

                case TERMINAL_GRAY_LEVEL:
                    valorRetorno = configListener.getTerminalGraylevel();
                    break;

                default:
                    valorRetorno = -1;
                    break;
            }
            return valorRetorno;
        }
        public String obtemValorIMEI(){
            return configListener.getTerminalIMEI();
        }
        public String obtemValorICCID(){
            return configListener.getSerialNumberSimCard();
        }
        public long obtemEspacoDisco(){
            return  configListener.getEspacoDisco();
        }
        public void mobileNetworkTest(){
            configListener.mobileNetworkTest();
        }
        public void resetMobileNetworkStatTest(){
            configListener.resetMobileNetworkStatTest();
        }
        /**
         * Scans every constant in declaration order and returns the first whose getValorDados
         * equals value, or null if none does.
         */
        public DadosTelemetriaEnum obtemValorDados(int value) {
            DadosTelemetriaEnum[] dadosTelemetria = DadosTelemetriaEnum.values();
            for(DadosTelemetriaEnum dado: dadosTelemetria)
                if(dado.getValorDados() == value)
                    return dado;
            return null;
        }
    }

    /**
     * Adapts a TesteHardwareListener for native calls, turning an integer test code into a
     * TesteHardwareEnum and calling the matching test method.
     */
    public static class PGWebNativeTestHardwareListener {
        public final TesteHardwareListener testeHardwareListener;
        public PGWebNativeTestHardwareListener(final TesteHardwareListener testeHardwareListener){
            this.testeHardwareListener = testeHardwareListener;
        }
        public int onHardwareTest(final GetData[] data) {return this.testeHardwareListener.onHardwareTest(data);}

        /**
         * Example: testType 10 resolves to TST_HW_SIMCARD and calls
         * onExecuteHardwareTestSimCard(input); testType 11 matches no constant and returns -8
         * without calling the listener.
         */
        public int onExecuteHardwareTest(final int testType, final String input) {
            TesteHardwareEnum operation = obtemValueTeste(testType);
            int ret;
            // An unknown code has no constant, so it gets the default branch's XPLG_INVPARAM.
            if (operation == null) {
                return -8;
            }
            switch(operation){
                case TST_HW_PRINTER:
                    Log.d("NativeHardwareListener", "onExecuteHardwareTest: TST_HW_PRINTER");
                    ret = testeHardwareListener.onExecuteHardwareTestPrinter();
                    break;
                case TST_HW_DISPLAY:
                    Log.d("NativeHardwareListener", "onExecuteHardwareTest: TST_HW_DISPLAY");
                    ret = testeHardwareListener.onExecuteHardwareTestDisplay();
                    break;
                case TST_HW_KEYBOARD:
                    Log.d("NativeHardwareListener", "onExecuteHardwareTest: TST_HW_KEYBOARD");
                    ret = testeHardwareListener.onExecuteHardwareTestKeyboard();
                    break;
                case TST_HW_MAGSTRIPE:
                    Log.d("NativeHardwareListener", "onExecuteHardwareTest: TST_HW_MAGSTRIPE");
                    ret = testeHardwareListener.onExecuteHardwareTestTarja();
                    break;
                case TST_HW_CHIPCARD:
                    Log.d("NativeHardwareListener", "onExecuteHardwareTest: TST_HW_CHIPCARD");
                    ret = testeHardwareListener.onExecuteHardwareTestChip();
                    break;
                case TST_HW_CTLS:
                    Log.d("NativeHardwareListener", "onExecuteHardwareTest: TST_HW_CTLS");
                    ret = testeHardwareListener.onExecuteHardwareTestContactless();
                    break;
                case TST_HW_TOUCH:
                    Log.d("NativeHardwareListener", "onExecuteHardwareTest: TST_HW_TOUCH");
                    ret = testeHardwareListener.onExecuteHardwareTestTouchScreen();
                    break;
                case TST_HW_INFO:
                    Log.d("NativeHardwareListener", "onExecuteHardwareTest: TST_HW_INFO");
                    ret = testeHardwareListener.onExecuteHardwareTestPosInfo();
                    break;
                case TST_HW_NETWORK:
                    Log.d("NativeHardwareListener", "onExecuteHardwareTest: TST_HW_NETWORK");
                    ret = testeHardwareListener.onExecuteHardwareTestNetworkInfo();
                    break;
                case TST_HW_SIMCARD:
                    Log.d("NativeHardwareListener", "onExecuteHardwareTest: TST_HW_SIMCARD");
                    // The SIM card test is the only one that uses the input string; every other
                    // case ignores it.
                    ret = testeHardwareListener.onExecuteHardwareTestSimCard(input);
                    break;
                default:
                    Log.d("NativeHardwareListener", "onExecuteHardwareTest: XPLG_INVPARAM");
                    ret = -8;
                    break;
            }
            return ret;
        }
        /**
         * Linear search over the ten constants; it returns null for any value outside 1 to 10, and
         * onExecuteHardwareTest turns that null into -8.
         */
        public TesteHardwareEnum obtemValueTeste(int value){
            TesteHardwareEnum[] testesHw =TesteHardwareEnum.values();
            for (TesteHardwareEnum testeHw : testesHw)
                if(testeHw.getValueTeste() == value )
                    return testeHw;
            return null;
        }
        /**
         * The numbers given to these constants are the codes that obtemValueTeste compares, so
         * renumbering one changes which test a given testType runs.
         */
        public enum TesteHardwareEnum{
            TST_HW_PRINTER(1),
            TST_HW_DISPLAY(2),
            TST_HW_KEYBOARD(3),
            TST_HW_MAGSTRIPE(4),
            TST_HW_CHIPCARD(5),
            TST_HW_CTLS(6),
            TST_HW_TOUCH(7),
            TST_HW_INFO(8),
            TST_HW_NETWORK(9),
            TST_HW_SIMCARD(10);
            private final int testeValue;

            TesteHardwareEnum(final int valueTeste){
                this.testeValue=valueTeste;
            }
            public int getValueTeste(){
                return this.testeValue;
            }
        }
    }

}
