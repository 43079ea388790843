/*
 * Connects an Android app to a native payment library, wrapping the calls in PGWebNativeAccess and
 * passing native callbacks on to the client's listeners. A single-thread executor runs these tasks
 * one at a time, in the order they are submitted: transaction starts, transaction execution,
 * executeAutoInstall, executePreAutoInstall, idle processing, and starting and stopping the card
 * watcher. newTransaction and the two auto-install entry points block until their task finishes.
 * init must run first: it sets the working directory, starts the support modules, registers the
 * listeners and replays any confirmation data saved in SharedPreferences. The transactionRunning
 * flag is set when a transaction starts, and idleProc reads it to skip native idle processing
 * while a transaction is open. After a successful finish, the confirmation references are saved
 * under "ConfirmationData" until confirmation clears them, and the graphic receipts are loaded.
 */
package br.com.talrezo.pgweblib.implementacao;

import app.card.CardWatcher;
import app.pinpad.PinpadSerialDriver;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import br.com.talrezo.bibliotecapinpad.InterfaceUsuarioPinpad;
import br.com.talrezo.pgweblib.PGWebLib;
import br.com.talrezo.pgweblib.entidades.AutoInstallListener;
import br.com.talrezo.pgweblib.entidades.ConfigListener;
import br.com.talrezo.pgweblib.entidades.ConfirmationParams;
import br.com.talrezo.pgweblib.entidades.GetData;
import br.com.talrezo.pgweblib.entidades.GraphicReceipts;
import br.com.talrezo.pgweblib.entidades.MerchantInfo;
import br.com.talrezo.pgweblib.entidades.Operation;
import br.com.talrezo.pgweblib.entidades.PaymentInfo;
import br.com.talrezo.pgweblib.entidades.PinpadListener;
import br.com.talrezo.pgweblib.entidades.ServerUpdateListener;
import br.com.talrezo.pgweblib.entidades.TesteHardwareListener;
import br.com.talrezo.pgweblib.entidades.TransactionListener;
import br.com.talrezo.pgweblib.entidades.TransactionOperation;
import br.com.talrezo.pgweblib.entidades.UpdateServerInfo;
import br.com.talrezo.pgweblib.implementacao.connection.TestConnection;
import br.com.talrezo.pgweblib.implementacao.persistencia.certificado.Certificado;
import br.com.talrezo.pgweblib.implementacao.persistencia.logs.CrashLogger;
import br.com.talrezo.pgweblib.implementacao.persistencia.logs.ExtracaoLogs;
import br.com.talrezo.pgweblib.implementacao.persistencia.telemetria.Telemetria;
import br.com.talrezo.posplug.bas.POSPlugGetInfo;
import br.com.talrezo.posplug.files.File;
import br.com.talrezo.posplug.logs.Logs;
import br.com.talrezo.posplug.modem.Modem;
import br.com.talrezo.posplug.pinembarcado.SerialExtendedFactory;
import br.com.talrezo.posplug.serial.ConfigSerial;
import br.com.talrezo.posplug.serial.Serial;
import br.com.talrezo.posplug.serial.SerialTypes;

import java.text.DateFormat;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public class PGWebLibImpl
        implements PGWebLib, ServerUpdateListener, TransactionListener, AutoInstallListener, POSPlugGetInfo.LogCallback {

    static {
        // Runs once, when the class is first initialised, before any instance can be built.
        System.loadLibrary("PGWebLib");
    }

    /**
     * Handed to the native layer by initPGWebListener, execTransaction, removeCard and
     * initAutoInstall; it is built with this instance and the context.
     */
    public final PGWebNativeAccess.PGWebNativeListener nativeListener;


    /**
     * Handed to the native layer by getStatusAutoInstall, executeAutoInstall,
     * executePreAutoInstall and executeMenuMainAutoInstall.
     */
    public final PGWebNativeAccess.PGWebNativeAutoInstallListener nativeAutoInstallListener;


    public final Context context;


    /**
     * Null until startCheckEvents creates a watcher; restartCheckEvents stops this same object and
     * starts it again instead of building a new one.
     */
    public CardWatcher checkEventsTask;


    /**
     * Has one thread, so native calls submitted here never overlap and run in submission order; a
     * caller blocking on a Future waits for every task queued before its own.
     */
    public final ExecutorService executor;


    /**
     * Schedules the idle-processing and log-export alarms that setIdleOper asks for.
     */
    public final AlarmReceiver alarmReceiver;


    public TransactionListener transactionListener;


    public CardEventListener cardEventListener;


    public AutoInstallListener autoInstallListener;


    /**
     * Set by startNewTransacion and the auto-install runs, and by
     * onTransactionFinishedAutoInstallation; cleared by finalizaTransacao, by a failed start and
     * after auto-install; getCurrentOperation returns it.
     */
    public final AtomicBoolean transactionRunning = new AtomicBoolean(false);


    /**
     * True only while executeAutoInstall or executePreAutoInstall is waiting on its native call;
     * getCurrentAutoInstallOperation returns it.
     */
    public final AtomicBoolean autoInstallRunning = new AtomicBoolean(false);


    /**
     * Lets the native newTransaction run on the executor thread; call returns the native status,
     * which startNewTransacion reads as success only when it is 0.
     */
    public static class NewTransactionCallable implements Callable<Integer> {


        public final byte transactionType;


        public NewTransactionCallable(byte transactionType) {
            this.transactionType = transactionType;
        }


        @Override
        public Integer call() {
            return PGWebNativeAccess.newTransaction(this.transactionType);
        }


    }


    // Modulo pin
    public InterfaceUsuario interfaceUsuario;

    /**
     * Built again on every iniciaModuloPIN call, so validateCheckEvent and testKey see the latest
     * pin type; null until that method first runs.
     */
    public ConfigSerial configSerial;


    /**
     * Only builds helper objects and makes no native call; init must be called before any
     * transaction method.
     */
    public PGWebLibImpl(final Context context) {
        this.context = context;
        this.executor = Executors.newSingleThreadExecutor();
        this.alarmReceiver = new AlarmReceiver(this, context);
        this.nativeListener = new PGWebNativeAccess.PGWebNativeListener(this, context);
        this.nativeAutoInstallListener = new PGWebNativeAccess.PGWebNativeAutoInstallListener(this);
    }


    /**
     * Called before every transaction, auto-install, idle run and card-watcher start, so a change
     * in the serial setting takes effect at the next operation.
     */
    private void iniciaModuloPIN() {

        configSerial = new ConfigSerial(this.context);

        if(configSerial.getPinType()!=null){
            Serial.iniciaModuloSerial(configSerial.getPinType(), this.context, new SerialExtendedFactory());
        }
        // A null pin type is not TCP, so the user-interface singleton is still fetched when no
        // serial type is set.
        if (configSerial.getPinType() != SerialTypes.TCP) {
            this.interfaceUsuario = InterfaceUsuario.getInstance();
        }
        // The embedded type is the only case where the interface is attached to the serial device;
        // setInterfaceUsuarioPinpad casts that device to PinpadSerialDriver.
        if (configSerial.getPinType() == SerialTypes.PIN_EMBARCADO) {
            Log.d("PGWebLibImpl", "PGWPinpadImpl <<<<<<<<<< getInstance >>>>>>>>>>");
            setInterfaceUsuarioPinpad(this.interfaceUsuario);
        }

    }

    /**
     * Associa a interface de usuário do pinpad ao dispositivo serial embarcado.
     *
     * @param pinpadUserInterface - Interface com os métodos para utilização do periférico PINPAD
     */


    private void setInterfaceUsuarioPinpad(InterfaceUsuarioPinpad pinpadUserInterface) {
        ((PinpadSerialDriver) Serial.getSerialDevice()).userInterface = pinpadUserInterface;
    }


    /**
     * Called after init, after each executeTransaction task, after confirmation and after
     * idleProc, so both alarms follow the values the native layer reports after each operation.
     */
    private void setIdleOper() {
        idleProcConfig();
        exportLogConfig();
    }


    private void exportLogConfig() {
        if (this.isExportLogNeeded()) {
            Log.d("PGWebLibImpl", "Agendando exportacao de logs");
            this.alarmReceiver.setExportLogAlarm();
        }
    }


    private boolean isExportLogNeeded() {
        // True only when the native result for this key is exactly "1"; a null or any other value
        // gives false.
        return "1".equals(this.getResult((short) 32594));
    }


    private void idleProcConfig() {
        try {
            // A null result means nothing is scheduled; otherwise the value must match the
            // "yyMMddHHmmss" pattern below.
            String procTime = this.getResult((short) 32516);
            if (procTime == null) {
                Log.d("PGWebLibImpl", "idleProcConfig: procTime é nulo");
                return;
            }
            DateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss");
            Date agora = new Date();
            Date tempoProc = dateFormat.parse(procTime);
            // A time already past is replaced with now plus three minutes, so an overdue run still
            // happens soon.
            if (tempoProc.before(agora)) {
                Calendar c = Calendar.getInstance();
                c.setTime(agora);
                c.add(Calendar.MINUTE, 3);
                procTime = dateFormat.format(c.getTime());
            }
            this.alarmReceiver.setProcAlarm(procTime);
        } catch (ParseException e) {
            // A malformed value is only logged; no alarm is set in that case.
            Log.d("PGWebLibImpl", "idleProcConfig:  erro ao converter procTime");
        }
    }


    /**
     * The native layer names the receipt file. For the listed client types the file is in a
     * "pgweblib" folder under the app files directory; for the others it is in the app's private
     * file storage. The result is null when there is no file name or when BitmapFactory cannot
     * decode the file.
     */
    private Bitmap getBitmapRcptFile(byte eReceipt) {
        String file = PGWebNativeAccess.getReceiptFileName(eReceipt);
        if (file == null) {
            return null;
        } else {
            String fullPath = "";

            if ((Versao.getCliType() == 41) ||
                    (Versao.getCliType() == 38) ||
                    (Versao.getCliType() == 42) ||
                    (Versao.getCliType() == 44) ||
                    (Versao.getCliType() == 45) ||
                    (Versao.getCliType() == 47)||
                    (Versao.getCliType() == 48)) {
                fullPath = this.context.getFilesDir().getAbsolutePath() + "/pgweblib/" + file;
            } else {
                fullPath = this.context.getFileStreamPath(file).getPath();
            }
            return BitmapFactory.decodeFile(fullPath);
        }
    }


    /**
     * Replaces graphicReceipts with a fresh object on every successful finish. The ordinal of each
     * receipt found is added to NONE's ordinal, and parseReceipts maps the total to the constant
     * with that ordinal, or to NONE if there is none.
     */
    private void TreatGraphicReceipts() {
        int receipts = GraphicReceipts.Receipts.NONE.ordinal();
        GraphicReceipts.Receipts eReceipt;
        Bitmap receipt;

        this.graphicReceipts = new GraphicReceipts();
        eReceipt = GraphicReceipts.Receipts.MERCHANT;
        receipt = this.getBitmapRcptFile((byte) eReceipt.ordinal());
        if (receipt != null) {
            receipts += eReceipt.ordinal();
            this.graphicReceipts.setMerchantReceipt(receipt);
        }

        eReceipt = GraphicReceipts.Receipts.CARDHOLDER;
        receipt = this.getBitmapRcptFile((byte) eReceipt.ordinal());
        if (receipt != null) {
            receipts += eReceipt.ordinal();
            this.graphicReceipts.setCardholderReceipt(receipt);
        }

        this.graphicReceipts.setReceipts(this.parseReceipts(receipts));
    }


    /**
     * Linear search over the enum; a value that matches no ordinal gives NONE rather than an
     * exception.
     */
    private GraphicReceipts.Receipts parseReceipts(int receipt) {
        for (GraphicReceipts.Receipts eReceipt : GraphicReceipts.Receipts.values()) {
            if (receipt == eReceipt.ordinal()) {
                return eReceipt;
            }
        }
        return GraphicReceipts.Receipts.NONE;
    }


    /**
     * Set to null by each callNewTransac and filled by TreatGraphicReceipts after a successful
     * finish, so getGraphicReceipts gives null while a transaction runs or after a failed one.
     */
    public GraphicReceipts graphicReceipts;


    /**
     * Reads configSerial, so it must run after iniciaModuloPIN has built it. It returns true only
     * with a card listener and the embedded pin type, and it fetches the user interface if that is
     * still missing.
     */
    private boolean validateCheckEvent() {
        if (this.cardEventListener != null &&
                configSerial.getPinType() == SerialTypes.PIN_EMBARCADO) {
            if (this.interfaceUsuario == null) {
                this.interfaceUsuario = InterfaceUsuario.getInstance();
            }
            return true;
        } else {
            return false;
        }
    }


    private void abortCheckEvents() {
        this.removeCheckEvents();
    }


    /**
     * Reloads the serial setting first, so the pin-type check in validateCheckEvent uses the
     * current setting.
     */
    private void startCheckEvents() {
        iniciaModuloPIN();
        if (this.cardEventListener == null) {
            return;
        } else if (this.validateCheckEvent()) {
            this.abortCheckEvents();
            // The removal queued just above stops the previous watcher; the new one starts on the
            // executor after it.
            this.checkEventsTask = new CardWatcher(this.cardEventListener);
            this.executor.execute(this.checkEventsTask::start);
        }
    }


    /**
     * Blocks the caller until the executor has run everything queued before it and then the native
     * start. An execution failure or an interruption comes out as a RuntimeException.
     */
    private int callNewTransac(byte transacType) {
        this.graphicReceipts = null;

        this.iniciaModuloPIN();

        Future<Integer> futurePGWebLibCall =
                this.executor.submit(new PGWebLibImpl.NewTransactionCallable(transacType));

        Integer status = 0;
        try {
            status = futurePGWebLibCall.get();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        return status;
    }


    /**
     * If a transaction is still marked as running, only the flag is cleared; no native abort is
     * sent. The value 0xF0 is rejected here because testKey starts that type itself.
     */
    private int startNewTransacion(byte transacType) {
        int status = 0;
        if (this.transactionRunning.get()) {
            this.finalizaTransacao();
        }

        if (transacType == (byte) 0xF0) {
            throw new IllegalArgumentException("Utilizar a funcao testKey para esta finalidade!");
        } else {
            // Set before the native call is queued, so an idleProc task queued afterwards sees a
            // transaction in progress. On success the flag stays set until the executeTransaction
            // task ends.
            this.transactionRunning.set(true);

            status = this.callNewTransac(transacType);

            if (status != 0) {
                this.transactionRunning.set(false);
            }
        }
        return status;
    }

    // Vars globais
    public String workingDirectory = "";
    /**
     * These four are created by initModulesInternal during init and are null before it runs.
     */
    public ExtracaoLogs logExtraction = null;
    public Telemetria telemetry = null;
    public Certificado certificate = null;
    public TestConnection testConnection = null;

    /**
     * A null listener registers null with the native layer, which removes any earlier
     * hardware-test listener.
     */
    private void setTesteHardwareListener(TesteHardwareListener listener) {
        if (listener != null) {
            // Registra o listener nativo para receber callbacks
            PGWebNativeAccess.initConfigTesteHardware(
                new PGWebNativeAccess.PGWebNativeTestHardwareListener(listener)
            );
        } else {
            // Remove o listener
            PGWebNativeAccess.initConfigTesteHardware(null);
        }
    }

    /**
     * Only clears the running flag; it makes no native call.
     */
    private void finalizaTransacao() {
        Log.d("PGWebLibImpl", "finalizaTransacao");
        this.transactionRunning.set(false);
    }

    /**
     * Remove acentos e caracteres não ASCII da string.
     */
    private String normalizaStringParaASCII(String input) {

        // NFD splits accented letters into a base letter plus a combining mark, and the mark is
        // then dropped: "ação" becomes "acao". Characters with no ASCII base, such as "ß", are
        // removed entirely. A null input makes Normalizer throw NullPointerException.
        return Normalizer.normalize(input, Normalizer.Form.NFD).replaceAll(
                "[^\\p{ASCII}]", "");
    }

    /**
     * Holds the last confirmation data, either read back from preferences at init or taken from
     * native results after a successful finish.
     */
    public String confirmationReqNum;
    public String confirmationAutLocRef;
    public String confirmationAutExtRef;
    public String confirmationVirtMerch;
    public String confirmationAuthSyst;
    public int confirmationStatus;

    /**
     * Runs once in init. It reads the saved confirmation, clears it, and sends it to the native
     * layer only if at least one reference is non-empty or the status is non-zero; a request
     * number alone does not count. It always returns 0.
     */
    private int verificaDadosConfirmacao() {
        SharedPreferences preferences = this.context
                .getApplicationContext()
                .getSharedPreferences("ConfirmationData", Context.MODE_PRIVATE);

        this.confirmationReqNum = preferences.getString("PWINFO_REQNUM", "");
        this.confirmationAutLocRef = preferences.getString("PWINFO_AUTLOCREF", "");
        this.confirmationAutExtRef = preferences.getString("PWINFO_AUTEXTREF", "");
        this.confirmationVirtMerch = preferences.getString("PWINFO_VIRTMERCH", "");
        this.confirmationAuthSyst = preferences.getString("PWINFO_AUTHSYST", "");
        this.confirmationStatus = preferences.getInt("status", 0);

        // commit writes to storage before returning, so the saved data is gone before fileWrite
        // runs and is never sent twice across restarts.
        preferences.edit().clear().commit();

        if ((!this.confirmationAutLocRef.equals("")) ||
                (!this.confirmationAutExtRef.equals("")) ||
                (!this.confirmationVirtMerch.equals("")) ||
                (!this.confirmationAuthSyst.equals("")) ||
                (this.confirmationStatus != 0)) {
            PGWebNativeAccess.fileWrite(
                    this.confirmationReqNum,
                    this.confirmationAutLocRef,
                    this.confirmationAutExtRef,
                    this.confirmationVirtMerch,
                    this.confirmationAuthSyst,
                    this.confirmationStatus);
        }

        return 0;
    }

    /**
     * Método que inicializa os módulos.
     */


    private void initModulesInternal() {
        //Inicialização de extracao logs
        logExtraction = new ExtracaoLogs(this.context, workingDirectory);
        //Inicialização telemetria
        telemetry = new Telemetria(this.context, workingDirectory);
        //Definir local dos certificados
        certificate = new Certificado(this.context, workingDirectory);
        // Unlike the three modules above, it does not get the working directory. setConfigListener
        // passes all four to initConfig, so this must run before it, as init does.
        testConnection = new TestConnection(this.context);
    }

    /**
     * Inicializa a biblioteca e registra os listeners informados.
     *
     * @param transactionListener   {@link TransactionListener}.
     * @param pinpadListener        {@link PinpadListener}
     * @param cardEventListener     {@link br.com.talrezo.pgweblib.PGWebLib.CardEventListener}
     * @param configListener        {@link ConfigListener}
     * @param testeHardwareListener {@link TesteHardwareListener}
     */


    @Override
    public void init(TransactionListener transactionListener, PinpadListener pinpadListener,
                     CardEventListener cardEventListener, ConfigListener configListener,TesteHardwareListener testeHardwareListener, boolean modScreenTranslator,String workingDirectory) {
        // Set first, because the file, modem and internal modules below all read it. The native
        // layer is started before initModulesInternal and setConfigListener, and before
        // setIdleOper and verificaDadosConfirmacao make native calls.
        this.workingDirectory = workingDirectory;
        POSPlugGetInfo.initGetInfoModule(this.context,this);
        File.iniciaArquivos(this.context, true,this.workingDirectory);
        Modem.inicializaModuloModem(this.context,this.workingDirectory);
        Logs.iniciaLog(this.context);
        CrashLogger.install(this.context);
        Versao.setupAppVersion(this.context, true);
        PGWebNativeAccess.init();
        initModulesInternal();
        setConfigListener(configListener, modScreenTranslator);
        setTesteHardwareListener(testeHardwareListener);

        iniciaModuloPIN();
        Log.d("PGWebLibImpl", "init success");

        setIdleOper();

        verificaDadosConfirmacao();

        this.transactionListener = transactionListener;
        // Passing null keeps any card listener set by an earlier init instead of clearing it.
        if (cardEventListener != null) {
            this.cardEventListener = cardEventListener;
        }

        if(pinpadListener != null) {
            this.interfaceUsuario = InterfaceUsuario.getInstance();
            this.interfaceUsuario.setPinpadUserInterface(pinpadListener);

            // Set on nativeListener before initPGWebListener registers that listener below.
            this.nativeListener.setPinpadListener(pinpadListener);
        }

        PGWebNativeAccess.initPGWebListener(this.nativeListener);

        if (configListener != null) {
            // The serial-number supplier is the config listener's own method; with no config
            // listener the provider is reset to null.
            POSPlugGetInfo.setTerminalSerialProvider(configListener::getTerminalSerialNumber);
        } else {
            POSPlugGetInfo.setTerminalSerialProvider(null);
        }
    }

    @Override
    public void configPwCliCapAutoInstall(boolean autoInstallCap) {
        PGWebNativeAccess.configPwCliCapAutoInstall(autoInstallCap);
    }

    @Override
    public void initAutoInstall(AutoInstallListener autoInstallListener) {
        // Stores the listener that receives the auto-install callbacks below; nativeListener, not
        // nativeAutoInstallListener, is what gets registered here.
        this.autoInstallListener = autoInstallListener;
        PGWebNativeAccess.initAutoInstall(this.nativeListener);
    }

    @Override
    public int getStatusAutoInstall() {
        return PGWebNativeAccess.getStatusAutoInstall(nativeAutoInstallListener);
    }

    @Override
    public int executeAutoInstall() {
        this.iniciaModuloPIN();
        this.transactionRunning.set(true);
        this.autoInstallRunning.set(true);
        Future<Integer> futurePGWebLibCall =
                this.executor.submit(() -> PGWebNativeAccess.executeAutoInstall(nativeAutoInstallListener));

        // Stays -1 if the Future fails; both flags are cleared on either path, so a failed install
        // does not block later idleProc runs.
        int status = -1;
        try {
            status = futurePGWebLibCall.get();
            Log.d("PGWebLibImpl", "executeAutoInstall :: retorno= " + status);
            this.transactionRunning.set(false);
            this.autoInstallRunning.set(false);
        } catch (Exception e) {
            e.printStackTrace();
            this.transactionRunning.set(false);
            this.autoInstallRunning.set(false);
        }

        return status;
    }

    @Override
    public int executePreAutoInstall() {
        // Works like executeAutoInstall but calls the native pre-install entry point.
        this.iniciaModuloPIN();
        this.transactionRunning.set(true);
        this.autoInstallRunning.set(true);
        Future<Integer> futurePGWebLibCall =
                this.executor.submit(() -> PGWebNativeAccess.executePreAutoInstall(nativeAutoInstallListener));

        int status = -1;
        try {
            status = futurePGWebLibCall.get();
            Log.d("PGWebLibImpl", "executePreAutoInstall :: retorno= " + status);
            this.transactionRunning.set(false);
            this.autoInstallRunning.set(false);
        } catch (Exception e) {
            e.printStackTrace();
            this.transactionRunning.set(false);
            this.autoInstallRunning.set(false);
        }

        return status;
    }

    @Override
    public int executeMenuMainAutoInstall() {
        // Runs on the caller's thread, not on the executor, so it is not ordered with queued
        // tasks.
        int status = PGWebNativeAccess.executeMenuMainAutoInstall(nativeAutoInstallListener);
        // An install finished from the menu leaves transactionRunning set by
        // onTransactionFinishedAutoInstallation; it is cleared here, as executeAutoInstall does.
        this.finalizaTransacao();
        return status;
    }

    @Override
    public int telemetry() {
        return PGWebNativeAccess.telemetry();
    }

    @Override
    public int newTransaction(byte transacType) {

        // Refreshed before each transaction, with false where init passes true.
        Versao.setupAppVersion(this.context, false);

        return this.startNewTransacion(transacType);
    }


    @Override
    public int addParameters(Map<Short, String> params) {
        int status = 0;

        for (Map.Entry<Short, String> entry : params.entrySet()) {
            short key = entry.getKey();
            String value = entry.getValue();

            // Values are stripped to ASCII before they reach the native layer; a null value throws
            // from the Normalizer.
            status = PGWebNativeAccess.addParam(key, normalizaStringParaASCII(value));
            if (status != 0) {
                break;
            }
            Log.d("PGWebLibImpl", "addParameters: " + status + " for " + key);
        }

        return status;
    }


    @Override
    public synchronized void executeTransaction() {
        this.executor.execute(() -> {
            PGWebNativeAccess.execTransaction(nativeListener);
            setIdleOper();
            finalizaTransacao();
        });
    }


    @Override
    public String getResult(Short key) {
        // Callers treat a null result as a missing value.
        return PGWebNativeAccess.getResult(key);
    }


    @Override
    public int removeCard() {
        // Runs on the caller's thread, not on the executor.
        return PGWebNativeAccess.removeCard(nativeListener);
    }


    @Override
    public void confirmation(ConfirmationParams params) {
        // Cleared before the native confirmation, so data already confirmed is not replayed by
        // verificaDadosConfirmacao at the next init.
        this.context.getSharedPreferences("ConfirmationData", Context.MODE_PRIVATE)
                .edit()
                .clear()
                .commit();

        PGWebNativeAccess.confirmation(params);
        this.setIdleOper();
    }


    @Override
    public Operation[] getOperations(byte mask) {
        return PGWebNativeAccess.getOperations(mask);
    }


    @Override
    public PaymentInfo getPaymentInfo() {
        return PGWebNativeAccess.getPaymentInfo();
    }


    @Override
    public TransactionOperation[] getTransactionOperations() {
        return PGWebNativeAccess.getTransactionOperations();
    }


    @Override
    public MerchantInfo getMerchantInfo() {
        return PGWebNativeAccess.getMerchantInfo();
    }


    @Override
    public UpdateServerInfo getUpdateServerInfo() {
        return PGWebNativeAccess.getUpdateServerInfo();
    }


    /**
     * Registra o listener de configuração e os módulos internos na biblioteca nativa.
     */


    @Override
    public void setConfigListener(ConfigListener configListener, boolean modScreenTranslator) {

        // Both branches hand over the internal modules, which are still null if init has not run
        // initModulesInternal yet.
        if (configListener != null) {
            PGWebNativeAccess.PGWebNativeConfigListener listener = new PGWebNativeAccess.PGWebNativeConfigListener(configListener);
            PGWebNativeAccess.initConfig(listener,this.logExtraction, this.certificate, this.telemetry, testConnection, modScreenTranslator);
        }else {
            PGWebNativeAccess.initConfig(null,this.logExtraction, this.certificate, this.telemetry, testConnection, modScreenTranslator);
        }
    }


    @Override
    public void testKey(TestKeyListener testKeyListener) {

        // Calls callNewTransac directly, so it skips startNewTransacion's 0xF0 check and never
        // sets transactionRunning.
        int status = this.callNewTransac((byte) 0xF0);
        if (status == 0) {
            this.executor.execute(() -> {
                final Map<Short, String> params = new HashMap<>();
                // This parameter is queued on the executor, so it is added after the transaction
                // start has completed.
                params.put((short) 32560, "27");
                this.addParameters(params);

                // For TCP pins the parameter is still added, but no key test runs and the listener
                // is never called.
                if (configSerial.getPinType() != SerialTypes.TCP) {
                    InterfaceUsuario.getInstance().setPinpadUserInterface(testKeyListener);
                    PGWebNativeAccess.executeTestKey(testKeyListener);
                }
            });
        }else{
            // On a failed start the listener is told at once, on the caller's thread, with a null
            // second argument.
            testKeyListener.onTestFinished(status,null);
        }
    }

    @Override
    public boolean getCurrentOperation() {
        return this.transactionRunning.get();
    }


    @Override
    public boolean getCurrentAutoInstallOperation() {
        return this.autoInstallRunning.get();
    }


    @Override
    public GraphicReceipts getGraphicReceipts() {
        return graphicReceipts;
    }

    /*
     * Método que chama o onMoreData do cliente de forma sincrona
     */


    @Override
    public boolean onMoreData(GetData[] getDatas) {
        // Called by the native layer during a transaction and answered synchronously; it needs the
        // non-null transactionListener given to init.
        return this.transactionListener.onMoreData(getDatas);
    }

    /*
     * Método que chama o onMoreDataGetString do cliente de forma sincrona
     */


    @Override
    public String onMoreDataGetString(GetData[] getDatas) {
        return this.transactionListener.onMoreDataGetString(getDatas);
    }


    @Override
    public String onMoreDataAutoInstallation(GetData[] getDatas) {
        // The auto-install callbacks go to the listener stored by initAutoInstall and need it to
        // be non-null.
        return this.autoInstallListener.onMoreDataAutoInstallation(getDatas);
    }

    /*
     * Método que chama o onPinpadCommand do cliente de forma sincrona
     */


    @Override
    public PinpadListener onPinpadCommand(int command, boolean showMessage, String message) {
        return this.transactionListener.onPinpadCommand(command, showMessage, message);
    }


    @Override
    public String onTypedData(GetData getData) {
        return this.transactionListener.onTypedData(getData);
    }

    @Override
    public void onDisplayMessage(String message) {
        this.transactionListener.onDisplayMessage(message);
    }

    @Override
    public void onDisplayQRCode(String message, String successMessage) {
        this.transactionListener.onDisplayQRCode(message, successMessage);
    }

    @Override
    public int onDisplayMessageAutoInstallation(String message, int param) {
        return this.autoInstallListener.onDisplayMessageAutoInstallation(message, param);
    }

    /*
     * Método que chama o onConfigureWifi do cliente de forma sincrona
     */


    @Override
    public int onConfigureWifi(boolean isConfigEnabled) {
        return this.autoInstallListener.onConfigureWifi(isConfigEnabled);
    }

    @Override

    public void onPrinterAutoInstall() {
        this.autoInstallListener.onPrinterAutoInstall();
    }


    @Override
    public void onTransactionFinished(int status) {

        Log.d("PGWebLibImpl", "onTransactionFinished");

        if (status == 0) {
            // clear is only staged; it takes effect when apply runs, so if any reference is empty,
            // the data saved earlier stays.
            SharedPreferences.Editor editor = this.context.getSharedPreferences("ConfirmationData", Context.MODE_PRIVATE).edit();

            editor.clear();

            this.confirmationReqNum = this.getResult((short) 50);
            this.confirmationAutLocRef = this.getResult((short) 68);
            this.confirmationAutExtRef = this.getResult((short) 69);
            this.confirmationVirtMerch = this.getResult((short) 54);
            this.confirmationAuthSyst = this.getResult((short) 53);
            // Saved only when all four references are non-empty, while verificaDadosConfirmacao
            // replays the data when any one is. apply writes asynchronously, unlike the commit
            // used at init.
            this.confirmationStatus = 0x0121;

            if ((!"".equals(this.confirmationAutLocRef)) &&
                (!"".equals(this.confirmationAutExtRef)) &&
                (!"".equals(this.confirmationVirtMerch)) &&
                (!"".equals(this.confirmationAuthSyst))) {

                editor.putString("PWINFO_REQNUM", this.confirmationReqNum);
                editor.putString("PWINFO_AUTLOCREF", this.confirmationAutLocRef);
                editor.putString("PWINFO_AUTEXTREF", this.confirmationAutExtRef);
                editor.putString("PWINFO_VIRTMERCH", this.confirmationVirtMerch);
                editor.putString("PWINFO_AUTHSYST", this.confirmationAuthSyst);
                editor.putInt("status", this.confirmationStatus);

                editor.apply();
            }

            this.TreatGraphicReceipts();
        }

        // Result key 2 decides the log-preference update. With value 1 and success, the key 17
        // result is saved; with -2 and an empty or missing key 17 result, the saved preferences
        // are erased. This is skipped for the "EP5855" client type.
        String paymType = getResult((short) 2);

        if (paymType != null && !Versao.getCliTypeString().equals("EP5855")) {
            // parseInt throws NumberFormatException on a non-numeric result. The byte cast
            // wraps, so "254" compares equal to -2.
            int paymTypeInt = Integer.parseInt(paymType);
            if ((byte) paymTypeInt == 1 && status == 0) {
                String ic = getResult((short) 17);
                logExtraction.escrevePreferencias(ic);
            } else if ((byte) paymTypeInt == -2) {
                String conditionCode = getResult((short) 17);
                if (conditionCode == null || conditionCode.isEmpty()) {
                    logExtraction.apagaPreferencias();
                }
            }
        }

        // The client is told last, after the confirmation data and graphicReceipts are ready, so
        // it can read them inside this callback.
        this.transactionListener.onTransactionFinished(status);
    }


    @Override
    public void onTransactionFinishedAutoInstallation(int status) {

        // Does the same saving and log-preference work as onTransactionFinished, but tells
        // autoInstallListener instead.
        if (status == 0) {
            SharedPreferences.Editor editor = this.context.getSharedPreferences("ConfirmationData", Context.MODE_PRIVATE).edit();

            editor.clear();

            this.confirmationReqNum = this.getResult((short) 50);
            this.confirmationAutLocRef = this.getResult((short) 68);
            this.confirmationAutExtRef = this.getResult((short) 69);
            this.confirmationVirtMerch = this.getResult((short) 54);
            this.confirmationAuthSyst = this.getResult((short) 53);
            this.confirmationStatus = 0x0121;

            if ((!"".equals(this.confirmationAutLocRef)) &&
                (!"".equals(this.confirmationAutExtRef)) &&
                (!"".equals(this.confirmationVirtMerch)) &&
                (!"".equals(this.confirmationAuthSyst))) {

                editor.putString("PWINFO_REQNUM", this.confirmationReqNum);
                editor.putString("PWINFO_AUTLOCREF", this.confirmationAutLocRef);
                editor.putString("PWINFO_AUTEXTREF", this.confirmationAutExtRef);
                editor.putString("PWINFO_VIRTMERCH", this.confirmationVirtMerch);
                editor.putString("PWINFO_AUTHSYST", this.confirmationAuthSyst);
                editor.putInt("status", this.confirmationStatus);

                editor.apply();
            }

            this.TreatGraphicReceipts();
        }

        String paymType = getResult((short) 2);

        if (paymType != null && !Versao.getCliTypeString().equals("EP5855")) {
            // Parsed and compared as in onTransactionFinished.
            int paymTypeInt = Integer.parseInt(paymType);
            if ((byte) paymTypeInt == 1 && status == 0) {
                String ic = getResult((short) 17);
                logExtraction.escrevePreferencias(ic);
            } else if ((byte) paymTypeInt == -2) {
                String conditionCode = getResult((short) 17);
                if (conditionCode == null || conditionCode.isEmpty()) {
                    logExtraction.apagaPreferencias();
                }
            }
        }

        // When this callback comes during executeAutoInstall or executePreAutoInstall, those
        // methods clear the flag after their native call returns.
        this.transactionRunning.set(true);
        this.autoInstallListener.onTransactionFinishedAutoInstallation(status);
    }


    @Override
    public void log(String stringLog) {
        // init registers this method with POSPlugGetInfo, which calls it to send text to the POS
        // log.
        Logs.POS_Log(stringLog);
    }

    /**
     * Does nothing unless the export flag is "1". It starts transaction type 0xf1 synchronously,
     * adds four parameters, and queues execution only when both steps return 0; any other status
     * stops it without a report.
     */
    public void exportLog() {
        if (this.isExportLogNeeded()) {
            Log.d("PGWebLibImpl", "Agendando exportacao de logs");
            if (this.newTransaction((byte) 0xf1) == 0) {
                final Map<Short, String> params = new HashMap<>();
                params.put((short) 21, "PGWebLib Android");
                params.put((short) 22, "4.1.63.9");
                params.put((short) 0x17, "Example Corp");
                params.put((short) 36, "431");
                if (this.addParameters(params) == 0) {
                    this.executeTransaction();
                }
            }
        }
    }

    /**
     * The whole check runs on the executor, so it sees the flag after earlier queued tasks have
     * finished. While a transaction is open, it only reschedules the alarms.
     */
    public void idleProc() {
        this.executor.execute(() -> {
            Log.d("PGWebLibImpl", "idleProc");
            if (!this.transactionRunning.get()) {
                this.iniciaModuloPIN();
                PGWebNativeAccess.idleProc();
                this.setIdleOper();
                this.finalizaTransacao();
            } else {
                this.setIdleOper();
            }
        });
    }


    @Override
    public void restartCheckEvents() {
        if (this.cardEventListener == null) {
            return;
        }

        if (this.checkEventsTask == null) {
            this.startCheckEvents();
        } else {
            // abortCheckEvents queues a removal of this CardWatcher on the executor; the watcher is
            // restarted on the executor after that removal.
            if (this.validateCheckEvent()) {
                this.abortCheckEvents();
                CardWatcher cardWatcherLocal = this.checkEventsTask;

                // Stops the watcher at once on the caller's thread; cancel(true) interrupts its
                // task. The queued removal later stops the same object again and also aborts the
                // pinpad.
                cardWatcherLocal.running = false;
                if (cardWatcherLocal.future != null) {
                    cardWatcherLocal.future.cancel(true);
                }
                if (cardWatcherLocal.executor != null) {
                    cardWatcherLocal.executor.shutdownNow();
                }

                // The same watcher object is started again, after the removal queued above.
                this.executor.execute(cardWatcherLocal::start);
            }
        }
    }


    @Override
    public void removeCheckEvents() {
        // Runs on the executor, so it waits behind a running transaction. It also aborts the
        // pinpad and closes the native session. Exceptions are logged, not thrown. The watcher
        // stopped is the one current when the removal was asked for.
        CardWatcher cardWatcherLocal = this.checkEventsTask;
        executor.execute(() -> {
            try {
                if (cardWatcherLocal != null) {
                    cardWatcherLocal.running = false;
                    if (cardWatcherLocal.future != null) {
                        cardWatcherLocal.future.cancel(true);
                    }
                    if (cardWatcherLocal.executor != null) {
                        cardWatcherLocal.executor.shutdownNow();
                    }
                }

                // Runs even when no watcher exists, so every removal also aborts the pinpad and
                // closes the native session.
                PGWebNativeAccess.abortPP();
                PGWebNativeAccess.close();

                Log.d("PGWebLibImpl", "Abort executado com segurança");

            } catch (Exception e) {
                Log.e("removeCheckEvents", "Erro ao abortar eventos", e);
            }
        });
    }


}
