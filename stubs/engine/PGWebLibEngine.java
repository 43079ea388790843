package engine;

import br.com.talrezo.pgweblib.PGWebLib;
import br.com.talrezo.pgweblib.entidades.ConfirmationParams;
import br.com.talrezo.pgweblib.entidades.GetData;
import br.com.talrezo.pgweblib.entidades.MerchantInfo;
import br.com.talrezo.pgweblib.entidades.Operation;
import br.com.talrezo.pgweblib.entidades.PaymentInfo;
import br.com.talrezo.pgweblib.entidades.TransactionOperation;
import br.com.talrezo.pgweblib.entidades.UpdateServerInfo;
import br.com.talrezo.pgweblib.implementacao.ConfigApplic;
import br.com.talrezo.pgweblib.implementacao.PGWebNativeAccess.PGWebNativeAutoInstallListener;
import br.com.talrezo.pgweblib.implementacao.PGWebNativeAccess.PGWebNativeConfigListener;
import br.com.talrezo.pgweblib.implementacao.PGWebNativeAccess.PGWebNativeListener;
import br.com.talrezo.pgweblib.implementacao.PGWebNativeAccess.PGWebNativeTestHardwareListener;
import br.com.talrezo.pgweblib.implementacao.connection.TestConnection;
import br.com.talrezo.pgweblib.implementacao.persistencia.certificado.AssinaturaResponse;
import br.com.talrezo.pgweblib.implementacao.persistencia.certificado.Certificado;
import br.com.talrezo.pgweblib.implementacao.persistencia.certificado.CertificadoResponse;
import br.com.talrezo.pgweblib.implementacao.persistencia.logs.ExtracaoLogs;
import br.com.talrezo.pgweblib.implementacao.persistencia.telemetria.Telemetria;
import br.com.talrezo.posplug.bas.POSPlugGetInfo;
import br.com.talrezo.posplug.files.File;
import br.com.talrezo.posplug.logs.Logs;
import br.com.talrezo.posplug.serial.Serial;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native payment engine (libPGWebLib), which can't be had and is not rebuilt.
 * stubs/engine/pgweblib.c forwards each native method of PGWebNativeAccess and Versao.setupApp to
 * the static method of the same name here. It computes from what it is given and calls back only
 * through the objects and public statics the Java code hands it.
 *
 * Value ids it reads or fills: 50 request number, 24 installments, 25 card type, 28 merchant
 * name, 29 merchant CNPJ/CPF, 32520 operations ("valor:texto;..."), 32521 products
 * ("nome;nome"), 32516 next idle time, 32560 key test, 32594 log export flag.
 * The system property pgweblib.server (for example https://127.0.0.1:8443) is the base URL for
 * telemetry, certificate download and log upload; unset, those steps answer -1 without sending.
 */
public final class PGWebLibEngine {

    static final short REQNUM = 50, INSTALLMENTS = 24, CARDTYPE = 25, MERCHANT_NAME = 28,
            MERCHANT_DOC = 29, OPERATIONS = 32520, PRODUCTS = 32521, NEXT_IDLE = 32516,
            KEY_TEST = 32560, EXPORT_LOG = 32594;
    static final int ABORTED = -2;

    static String version;
    static int cliType;
    static boolean cliCap;
    static final Map<Short, String> values = new LinkedHashMap<>();
    static byte operation;
    static int requestNumber;
    static String[] pendingConfirmation;
    static boolean installed;

    static PGWebNativeListener transactionListener;
    static PGWebNativeListener autoInstallListener;
    static PGWebNativeConfigListener config;
    static ExtracaoLogs logExtraction;
    static Certificado certificate;
    static Telemetria telemetria;
    static PGWebNativeTestHardwareListener hardwareTest;

    static final Object lock = new Object();
    /** Raised by abort, abortPP and close; an exchange or wait that sees it change ends. */
    static int abortCount;
    static boolean typing;
    static String typedCard;

    private PGWebLibEngine() {
    }

    static String server() {
        String s = System.getProperty("pgweblib.server");
        return s == null || s.isEmpty() ? null : s;
    }

    static String value(short id) {
        synchronized (values) {
            return values.get(id);
        }
    }

    static void put(short id, String text) {
        synchronized (values) {
            values.put(id, text);
        }
    }

    public static void setupApp(String version, int cliType) {
        PGWebLibEngine.version = version;
        PGWebLibEngine.cliType = cliType;
    }

    public static void init() {
        synchronized (values) {
            values.clear();
        }
        synchronized (lock) {
            pendingConfirmation = null;
            typing = false;
            typedCard = null;
        }
    }

    public static void close() {
        abortPP();
    }

    public static void configPwCliCapAutoInstall(boolean enable) {
        cliCap = enable;
    }

    public static void initAutoInstall(PGWebNativeListener listener) {
        autoInstallListener = listener;
    }

    public static void initPGWebListener(PGWebNativeListener listener) {
        transactionListener = listener;
    }

    public static void initConfig(PGWebNativeConfigListener listener, ExtracaoLogs extracaoLogs, Certificado certificado,
                                  Telemetria telemetry, TestConnection testConnection, boolean screenTranslator) {
        config = listener;
        logExtraction = extracaoLogs;
        certificate = certificado;
        telemetria = telemetry;
    }

    public static void initConfigTesteHardware(PGWebNativeTestHardwareListener listener) {
        hardwareTest = listener;
    }

    public static int newTransaction(byte op) {
        operation = op;
        return 0;
    }

    public static int addParam(short id, String text) {
        put(id, text);
        return 0;
    }

    public static String getResult(short id) {
        return value(id);
    }

    public static void execTransaction(PGWebNativeListener listener) {
        listener.onDisplayMessage(String.format("OPERACAO %02X", operation));
        List<Short> asked = new ArrayList<>();
        synchronized (values) {
            for (Map.Entry<Short, String> e : values.entrySet()) {
                if (e.getValue().isEmpty()) {
                    asked.add(e.getKey());
                }
            }
        }
        for (short id : asked) {
            GetData[] data = {new GetData()};
            data[0].identificador = id;
            data[0].prompt = "INFORME O DADO " + id;
            if (!listener.onMoreData(data)) {
                listener.onTransactionFinished(-1);
                return;
            }
            String answer = listener.onMoreDataGetString(data);
            put(id, answer == null ? "" : answer);
        }
        int status = 0;
        if (ConfigApplic.isPINpadAvailable()) {
            status = exchange(String.format("TRANSACAO %02X", operation), listener);
        }
        if (status == 0 && operation == (byte) 0xF1) {
            status = uploadLogs();
        }
        put(REQNUM, String.valueOf(++requestNumber));
        listener.onTransactionFinished(status);
    }

    static int uploadLogs() {
        String server = server();
        if (server == null || logExtraction == null) {
            return -1;
        }
        URI uri = URI.create(server);
        String today = new SimpleDateFormat("yyMMdd").format(new Date());
        if (!logExtraction.extraiLogs(uri.getScheme() + "://" + uri.getHost(), String.valueOf(cliType), today, today,
                uri.getPort())) {
            return -1;
        }
        synchronized (values) {
            values.remove(EXPORT_LOG);
        }
        return 0;
    }

    /**
     * The serial part of a pinpad exchange: the text goes out, the answer comes back. Returns the
     * answer, or null with the error in status[0].
     */
    static String serial(String text, int[] status) {
        int started;
        synchronized (lock) {
            started = abortCount;
        }
        if (!ConfigApplic.isPINpadAvailable()) {
            status[0] = -5;
            return null;
        }
        byte[] command = text.getBytes(StandardCharsets.UTF_8);
        byte[] answer = new byte[2048];
        int ret = Serial.HW_iSerialOpen();
        if (ret == 0) {
            ret = Serial.HW_iSerialTxBlk(command, command.length);
        }
        if (ret == 0) {
            ret = Serial.HW_iSerialRxBlk(2000, answer.length, answer);
        }
        Serial.HW_iSerialClose();
        synchronized (lock) {
            if (started != abortCount) {
                ret = ABORTED;
            }
        }
        status[0] = ret > 0 ? 0 : (ret == 0 ? -81 : ret);
        return ret > 0 ? new String(answer, 0, ret, StandardCharsets.UTF_8) : null;
    }

    static int exchange(String text, PGWebNativeListener listener) {
        listener.onPinpadCmd(0, false, text);
        int[] status = {0};
        String answer = serial(text, status);
        if (answer != null) {
            listener.onDisplay(answer, 0);
        }
        listener.onCommandFinished(status[0]);
        return status[0];
    }

    public static void display(String text, PGWebNativeListener listener) {
        exchange(text, listener);
    }

    public static int removeCard(PGWebNativeListener listener) {
        return exchange("RETIRE O CARTAO", listener);
    }

    public static void abort() {
        abortPP();
    }

    public static void abortPP() {
        synchronized (lock) {
            abortCount++;
            lock.notifyAll();
        }
    }

    public static void startTyping() {
        synchronized (lock) {
            typing = true;
            typedCard = null;
        }
    }

    public static void finishTyping(String number) {
        synchronized (lock) {
            if (typing) {
                typing = false;
                typedCard = number;
                lock.notifyAll();
            }
        }
    }

    public static void cancelTyping() {
        synchronized (lock) {
            typing = false;
            typedCard = null;
        }
    }

    /**
     * Blocks until a card number is typed (-200) or the wait is aborted or closed.
     */
    public static int initCardListener() {
        synchronized (lock) {
            int started = abortCount;
            while (typedCard == null && started == abortCount) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    return ABORTED;
                }
            }
            if (started != abortCount) {
                return ABORTED;
            }
            typedCard = null;
            return -200;
        }
    }

    public static int fileWrite(String reqNum, String locRef, String extRef, String virtMerch, String authSyst,
                                int status) {
        synchronized (lock) {
            pendingConfirmation = new String[]{reqNum, locRef, extRef, virtMerch, authSyst, String.valueOf(status)};
        }
        return 0;
    }

    public static void confirmation(ConfirmationParams params) {
        synchronized (lock) {
            if (pendingConfirmation != null && pendingConfirmation[0] != null
                    && pendingConfirmation[0].equals(params.getRequisitionNumber())) {
                Logs.POS_Log("[Engine] Confirmacao " + params.getRequisitionNumber() + " status " + params.getStatus());
                pendingConfirmation = null;
            }
        }
    }

    public static void idleProc() {
        synchronized (lock) {
            if (pendingConfirmation != null) {
                Logs.POS_Log("[Engine] Confirmacao pendente " + pendingConfirmation[0] + " resolvida");
                pendingConfirmation = null;
            }
        }
        Date next = new Date(System.currentTimeMillis() + 30 * 60 * 1000L);
        put(NEXT_IDLE, new SimpleDateFormat("yyMMddHHmmss").format(next));
    }

    public static String getReceiptFileName(byte type) {
        return "recibo_" + type + ".png";
    }

    public static PaymentInfo getPaymentInfo() {
        PaymentInfo info = new PaymentInfo();
        info.installments = value(INSTALLMENTS);
        info.cardType = value(CARDTYPE);
        return info;
    }

    public static MerchantInfo getMerchantInfo() {
        MerchantInfo info = new MerchantInfo();
        info.namePdc = value(MERCHANT_NAME);
        info.cnpjCpf = value(MERCHANT_DOC);
        return info;
    }

    public static UpdateServerInfo getUpdateServerInfo() {
        UpdateServerInfo info = new UpdateServerInfo();
        String server = server();
        if (server != null) {
            URI uri = URI.create(server);
            info.queryIPPorta = uri.getHost() + ":" + uri.getPort();
            info.notificationIPPorta = info.queryIPPorta;
        }
        return info;
    }

    static String[] list(short id, String separator) {
        String text = value(id);
        return text == null || text.isEmpty() ? new String[0] : text.split(separator);
    }

    public static Operation[] getOperations(byte mask) {
        String[] items = list(OPERATIONS, ";");
        Operation[] operations = new Operation[items.length];
        for (int i = 0; i < items.length; i++) {
            String[] parts = items[i].split(":", 2);
            operations[i] = new Operation();
            operations[i].valor = parts[0];
            operations[i].texto = parts.length > 1 ? parts[1] : "";
            operations[i].operType = mask;
        }
        return operations;
    }

    public static TransactionOperation[] getTransactionOperations() {
        String[] names = list(PRODUCTS, ";");
        TransactionOperation[] operations = new TransactionOperation[names.length];
        for (int i = 0; i < names.length; i++) {
            operations[i] = new TransactionOperation();
            operations[i].productName = names[i];
            operations[i].lenghtProductName = names[i].length();
        }
        return operations;
    }

    public static int telemetry() {
        String server = server();
        if (server == null || config == null || telemetria == null) {
            return -1;
        }
        JsonObject basic = new JsonObject();
        basic.addProperty("pdc", config.getExternalDeviceInfo(1));
        basic.addProperty("cli_type", String.valueOf(cliType));
        basic.addProperty("timestamp", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
        basic.addProperty("os_version", POSPlugGetInfo.getInfoString(26));
        basic.addProperty("pinpad_basic_data", "bateria=" + config.getBatteryValue(0) + ";brilho="
                + config.getTerminalValue(0));
        basic.addProperty("pw_clicap", String.valueOf(cliCap));
        JsonObject event = new JsonObject();
        event.addProperty("event_type", "telemetria");
        event.addProperty("battery_level", String.valueOf(POSPlugGetInfo.getInfoInt(48)));
        event.addProperty("ended_sell_qtd", String.valueOf(config.getDadosTelemetria(1)));
        event.addProperty("lateral_menu_qtd", String.valueOf(config.getDadosTelemetria(2)));
        event.addProperty("first_open_qtd", String.valueOf(config.getDadosTelemetria(3)));
        event.addProperty("screen_view_qtd", String.valueOf(config.getDadosTelemetria(4)));
        event.addProperty("app_exception_qtd", String.valueOf(config.getDadosTelemetria(5)
                + config.getDadosTelemetria(6)));
        event.addProperty("timestamp", basic.get("timestamp").getAsString());
        JsonArray events = new JsonArray();
        events.add(event);
        JsonObject body = new JsonObject();
        body.add("basic_data", basic);
        body.add("events", events);
        URI uri = URI.create(server);
        return telemetria.enviaTelemetria(server, String.valueOf(cliType), body.toString(), uri.getPort()) ? 0 : -1;
    }

    public static int getStatusAutoInstall(PGWebNativeAutoInstallListener listener) {
        return installed ? 0 : 1;
    }

    public static int executePreAutoInstall(PGWebNativeAutoInstallListener listener) {
        int status = listener.onConfigureWifi(true);
        if (status == 0 && config != null && config.getApnExists() == 0) {
            status = -1;
        }
        return status;
    }

    public static int executeAutoInstall(PGWebNativeAutoInstallListener listener) {
        GetData[] data = {new GetData()};
        data[0].prompt = "PONTO DE CAPTURA";
        String answer = listener.onMoreDataAutoInstallation(data);
        int status;
        if (answer == null || answer.isEmpty()) {
            status = -1;
        } else {
            listener.onDisplayMessageAutoInstallation("INSTALANDO " + answer, 0);
            status = downloadCertificates();
            installed = status == 0;
        }
        listener.onTransactionFinishedAutoInstallation(status);
        return status;
    }

    static int downloadCertificates() {
        String server = server();
        if (server == null || certificate == null) {
            return -1;
        }
        CertificadoResponse list = certificate.obtemCertificados(server);
        if (list.erro != 0) {
            return list.erro;
        }
        AssinaturaResponse signature = certificate.obtemAssinatura(server);
        if (signature.erro != 0) {
            return signature.erro;
        }
        byte[] listBytes = list.certificados.getBytes(StandardCharsets.UTF_8);
        File.HW_iFileDel("CERTIFICADOTEMP.crt");
        File.HW_iFileDel("CERTSIGTEMP.sig");
        File.HW_iFileWriteEx("CERTIFICADOTEMP.crt", 0, listBytes.length, listBytes);
        File.HW_iFileWriteEx("CERTSIGTEMP.sig", 0, signature.assinatura.length, signature.assinatura);
        return certificate.verifyKey() == 1 ? 0 : -2;
    }

    public static int executeMenuMainAutoInstall(PGWebNativeAutoInstallListener listener) {
        if (hardwareTest == null) {
            return -1;
        }
        GetData[] data = {new GetData()};
        data[0].prompt = "TESTE DE HARDWARE";
        int type = hardwareTest.onHardwareTest(data);
        int status = hardwareTest.onExecuteHardwareTest(type, config != null ? config.obtemValorICCID() : "");
        listener.onPrinterAutoInstall();
        return status;
    }

    public static void executeTestKey(PGWebLib.TestKeyListener listener) {
        String keys = value(KEY_TEST);
        int[] status = {0};
        String answer = serial("TESTE CHAVES " + keys, status);
        listener.onCommandFinished(status[0]);
        listener.onTestFinished(status[0], "chaves=" + keys + ";resposta=" + answer);
    }

    public static void sendT5() {
        Logs.POS_Log("[Engine] T5 requisicao " + requestNumber);
    }
}
