/*
 * Answers integer-coded information requests by reading Android system services, network
 * interfaces and Build fields. Each public lookup switches on an id and returns a fixed fallback
 * for ids it does not handle: null for strings and bytes, -9 for numbers. Every branch that
 * touches a service reads the static context. So initGetInfoModule or setContext must run first,
 * and the logging paths also need initGetInfoModule. Serial lookup tries the optional
 * TerminalSerialProvider before the Build serial. getConexao and id 25 of getInfoInt poll and
 * sleep on the calling thread, blocking it for up to about 30 seconds.
 */
package br.com.talrezo.posplug.bas;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import br.com.talrezo.posplug.logs.Logs;
import br.com.talrezo.posplug.modem.EnumTipoConexao;

import app.comm.ModemInfo;

import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Classe criada para pegar infos do device
 */

public class POSPlugGetInfo {

    /**
     * Receives log text. initGetInfoModule installs one that writes to the Android debug log when
     * the caller passes none.
     */
    public interface LogCallback {
        void log(String message);
    }
    /**
     * Lets the consuming app supply the terminal serial. getSerial returns a non-empty value from
     * it before trying any Build serial access.
     */
    public interface TerminalSerialProvider {
        String getTerminalSerialNumber();
    }


    /**
     * Stays null until setTerminalSerialProvider is called; while null, getSerial goes straight to
     * the Build serial path.
     */
    public static TerminalSerialProvider terminalSerialProvider;
    /**
     * Shared by every lookup. Branches that use it dereference it without a null check, so it must
     * be set before they run.
     */
    public static Context context;
    /**
     * Set only by initGetInfoModule. getPosTickMs, getSerial and getConecTypeMob call it
     * unchecked, so setContext alone does not prepare them.
     */
    public static LogCallback logger;

    /**
     * Stores the context and installs the log callback. A null callback is replaced by a Log.d
     * sink tagged GetInfo, so logger is never left null after this call.
     */
    public static void initGetInfoModule(Context context, LogCallback logCallback) {
        setContext(context);
        POSPlugGetInfo.logger = (logCallback != null) ? logCallback : m -> Log.d("GetInfo", m);
    }

    /**
     * Replaces only the context and leaves the logger as it was.
     */
    public static void setContext(Context ctx) {
        POSPlugGetInfo.context = ctx;
    }

    /**
     * Passing null removes the provider, which sends getSerial back to the Build serial path.
     */
    public static void setTerminalSerialProvider(TerminalSerialProvider provider) {
        POSPlugGetInfo.terminalSerialProvider = provider;
    }

    /**
     * Id 45 returns the raw hardware address of the wlan0 interface. Any other id, or a wlan0 with
     * no readable address, yields null.
     */
    public static byte[] getInfoByte(int idInfo) {
        switch (idInfo) {
            case 45:
                return getWifiMacAddress();
            default:
                return null;
        }
    }

    /**
     * Dispatches string lookups by id and returns null for ids it does not handle. The
     * permission-gated branches (11 and 21) return an empty string instead of null when access is
     * denied.
     */
    public static String getInfoString(int idInfo) {

        switch (idInfo) {
            // May return null when neither the provider nor Build supplies a serial.
            case 1: return getSerial();

            case 11:{
                String simSerialNumber = "";

                    // The SIM serial is read only below Android 10 (Q) and only with
                    // READ_PHONE_STATE granted. Otherwise the empty default is returned.
                    boolean hasPhonePerm = (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) &&
                                (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);

                if (hasPhonePerm) {
                    TelephonyManager telephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

                    if (telephonyManager != null)
                        simSerialNumber = telephonyManager.getSimSerialNumber();
                }

                return simSerialNumber;
            }
            case 26:
                return Build.VERSION.RELEASE;

            case 44:
                return Build.MODEL;

            case 52:
                // Ids 52 and 32 delegate to ModemInfo with the shared context.
                return ModemInfo.getSubscriberId(context);

            case 32:
                return ModemInfo.getDeviceId(context);

            case 62:

                // getDNS depends on ConnectivityManager.getAllNetworks and LinkProperties, which
                // exist from Lollipop. Older releases therefore get an empty string.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { //Valida pq o metodo get dns só e asssim.
                    return getDNS();
                } else {
                    return "";
                }
            case 10:
                // Returns the first non-loopback IPv4 address across all interfaces, so whichever
                // interface the system lists first decides the result.
                return getIP();

            case 21:
                String operatorName = "";

                // Unlike id 11, the operator name has no API-level limit; READ_PHONE_STATE alone
                // gates it.
                boolean hasPermRead = ContextCompat.
                        checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;

                if (hasPermRead) {
                    TelephonyManager telephonyManager = (TelephonyManager)
                            context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

                    if (telephonyManager != null)
                        operatorName = telephonyManager.getSimOperatorName();
                }
                return operatorName;
            default:
                return null;
        }
    }

    /**
     * Only info 26 is handled, returning the Wi-Fi SSID from ModemInfo. conType plays no part
     * here, and every other info yields null.
     */
    public static String getStringInfoPosNet(int conType, int info) {
        switch (info) {
            case 26:
                return ModemInfo.getWifiSsid(context);
            default:
                return null;
        }
    }

    /**
     * Integer network info by id. conType is passed on only for the connection status of info 1,
     * and unhandled ids return -9.
     */
    public static int getIntInfoPosNet(int conType, int info) {
        switch (info) {
            case 1:
                return ModemInfo.getConnectionStatus(conType, context);
            case 16: {
                int signalLevel;
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager == null) {
                    Logs.POS_Log("[ModemInfo] verificaNivelWifi [null]");
                    signalLevel = -7;
                } else {
                    // calculateSignalLevel maps the current RSSI onto 256 buckets, so the result
                    // lies in 0..255. An RSSI at or below the platform minimum gives 0, and -7
                    // marks a missing WifiManager.
                    signalLevel = WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), 256);
                    Logs.POS_Log("[ModemInfo] verificaNivelWifi [Signal level]: " + signalLevel);
                }
                return signalLevel;
            }
            case 8:
                return ModemInfo.getMobileSignalLevel(context);
            default:
                return -9;
        }
    }

    /**
     * Id 11 looks at interfaces named with the prefixes rmnet, ccmni or usb, and id 31 at wlan0
     * only. Each returns the first non-loopback IPv4 address found there. Any other id, no match,
     * or an enumeration error yields null.
     */
    public static String getIpConexao(int idInfo) {

        if (idInfo == 11) {
            try {
                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                while (interfaces.hasMoreElements()) {
                    NetworkInterface networkInterface = interfaces.nextElement();
                    // Interfaces are visited in system enumeration order, so when several
                    // mobile-style interfaces carry an address, the first one listed wins.
                    if (networkInterface.getName().startsWith("rmnet") || networkInterface.getName().startsWith("ccmni") || networkInterface.getName().startsWith("usb")) {
                        Enumeration<InetAddress> addrs = networkInterface.getInetAddresses();
                        while (addrs.hasMoreElements()) {
                            InetAddress addr = addrs.nextElement();
                            if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                                return addr.getHostAddress();
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // The error is only printed, and execution falls through to the null return below.
                ex.printStackTrace();
            }
        } else if (idInfo == 31) {
            try {
                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                while (interfaces.hasMoreElements()) {
                    NetworkInterface networkInterface = interfaces.nextElement();
                    if (networkInterface.getName().equalsIgnoreCase("wlan0")) {
                        for (Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                            InetAddress inetAddress = enumIpAddr.nextElement();
                            if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                                return inetAddress.getHostAddress();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * - Método getPosTickMs() Retorna em milissegundos o período decorrido desde o start do
     * dispositivo.
     * - Fica a cargo da aplicação efetuar a equalização deste valor para manutenção dos milissegundos decorridos.
     *
     * @return long - Retorna a quantidade de tempo em milissegundos.
     */
    public static long getPosTickMs() {
        // elapsedRealtime counts from boot and keeps running in deep sleep. The difference between
        // two calls is therefore real elapsed time that wall-clock changes cannot alter.
        long elapsed = SystemClock.elapsedRealtime();
        // Needs initGetInfoModule to have run, since logger is called directly.
        logger.log("[getPosTickMs] Tempo decorrido: " + elapsed);
        return elapsed;
    }

    /**
     * Scans every interface for wlan0 and returns its raw hardware address bytes. A wlan0 without
     * an address does not stop the loop, and reaching the end or hitting an exception gives null.
     */
    private static byte[] getWifiMacAddress() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (nif.getName().equalsIgnoreCase("wlan0")) {
                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes != null) {
                        return macBytes;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Walks every network known to ConnectivityManager and returns the first IPv4 DNS server in
     * network order. IPv6-only server lists are skipped, and an empty string means no IPv4 server
     * was found.
     */
    private static String getDNS() {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] networks = connMgr.getAllNetworks();
        for (Network network : networks) {
            LinkProperties linkProperties = connMgr.getLinkProperties(network);
            List<InetAddress> dnsServers = linkProperties.getDnsServers();
            if (dnsServers.size() > 0) {
                for (InetAddress dns : dnsServers) {
                    if (dns instanceof Inet4Address) {
                        return dns.getHostAddress();
                    }
                }
            }
        }
        return "";
    }

    /**
     * Unlike getIpConexao, no interface filter is applied, so Wi-Fi, mobile or any other interface
     * may supply the address. Exceptions are swallowed silently and give null.
     */
    private static String getIP() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        if (inetAddress instanceof Inet4Address) {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (Exception ex) {}
        return null;
    }

    @SuppressLint("MissingPermission")
    private static String getSerial() {
        String serial = null;

        // Prioridade: o app fornece o serial (GetSerial na lib / app consumidor)
        if (terminalSerialProvider != null) {
            serial = terminalSerialProvider.getTerminalSerialNumber();
            // A null or empty provider result is logged, and the Build path is then tried instead
            // of returning it.
            if (serial != null && !serial.isEmpty()) {
                return serial;
            }
            logger.log("[GetInfo] TerminalSerialProvider retornou serial vazio.");
        }

        // Build serial access is attempted only below Android 10 (Q), and then only with
        // READ_PHONE_STATE. On newer releases serial stays null unless the provider supplied one.
        if (isSupportsDeviceIdentifiers()) {
            if (hasReadPhoneStatePermission(context)) {
                // Above Android 8.0 (O) the Build.getSerial method is used. At O and below, the
                // static Build.SERIAL field is read.
                serial = (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) ? Build.getSerial() : Build.SERIAL;
            } else {
                logger.log("[GetInfo] Permissao READ_PHONE_STATE nao concedida!");
            }
        } else {
            logger.log("[GetInfo] Api 29 e posterior nao tem suporte para Build.getSerial()!");
        }
        return serial;
    }

    /**
     * Recupera as informações do modo de conexão.
     * Caso não tenha conexão, verifica se há chip com operadora e, se houver, retorna mobile;
     * senão retorna -209.
     */
    public static int getConexao() {
        // Inicialização do modo de conexão
        int retConexao;

        // The start time and the attempt counter together bound the polling; whichever limit is
        // reached first ends the wait.
        long start = System.currentTimeMillis();
        long end;
        long tempo = 0;

        //Variável que guarda o valor do número de vezes que o laço irá rodar.
        int contLaco = 0;

        //O laço aguarda a resposta da conexão por até 30 segundos ou 30 tentativas.
        do {
            try {
                Log.d("Init Modo de conexao: ", "");

                // A -1 from ModemInfo keeps the loop running. Any other value ends it after this
                // pass, which still includes the sleep.
                retConexao = ModemInfo.getConnectionType(context);

                end = System.currentTimeMillis();
                tempo = end - start;

                // The sleep runs even when a type was already found, so every call costs at least
                // 500 ms. With fast ModemInfo calls, the 30-attempt limit triggers after roughly
                // 15 s, before the 30 s time limit.
                Thread.sleep(500);

                //Aumenta o contador do laço e atualizado o contador
                contLaco++;

                //Contador pra mostar pra saber quantas vezes o laço rodou
                String pass = contLaco+"";
                Log.d("Cont ", pass);

                //Valida se o laço chegou em 30 tentativas ou 30 segundos
                if((tempo >= 30000 || contLaco >= 30) && retConexao == -1){
                    //Desligar o laço através do valor - 209
                    retConexao = -209;
                    Log.d("TO Modo de conexao: ", "");
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
                // An interrupt ends polling with -209 and then falls into the SIM operator check
                // below.
                retConexao = -209;
            }
            //Se a variável de conexão for igual -1, então ele continua o laço
        }while (retConexao == -1);

        //Sem conexão: verifica se a conexão é mobile.
        if(retConexao == -209){
            Log.d("Modo de conexao: ", "Null - vai falar que \u00e9 mobile");

            TelephonyManager mobileManager = (TelephonyManager)(context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE));

            // Without a telephony service the result stays -209, even though a SIM might be
            // present.
            if (mobileManager != null){
                Log.d("Modo de conexao: ", "mobileManager - diferente de null");
                //Validação, porque o valor do MCC + MNC sempre retorna
                String SimOperator   =  mobileManager.getSimOperator();
                Log.d("Modo de conexao: ", "valoOperator: "+SimOperator);
                String SimOperatorNome =  mobileManager.getSimOperatorName();
                Log.d("Modo de conexao: ", "valoOperatorName: "+SimOperatorNome);
                //Se não for vazio a variável, ele seta o valor como mobile.
                if (!SimOperator.equals("")) {
                    retConexao = EnumTipoConexao.MOBILE.id;
                }else {
                    retConexao = -209;
                }
            }else {
                retConexao = -209;
            }
            //Apenas validando o modo de chip
            String modochip = (retConexao + "");
            Log.d("Ret Modo de chip: ", modochip);
        }
        String status = (retConexao + "");
        Log.d("Modo de conexao: ", status);

        return retConexao;
    }

    /**
     * Recupera o modo de conexão de dados móvel.
     * Caso não tenha conexão móvel válida, retorna -209.
     */
    public static int getConecTypeMob(){
        int conecType;

        logger.log ("[GetInfo] getConecTypeMob");

        // ModemInfo reports an EnumTipoConexao id. Only NONE is translated to -209, and every
        // other id passes through unchanged.
        conecType = ModemInfo.getMobileNetworkType();
        if(conecType != EnumTipoConexao.NONE.id) {
            logger.log("[GetInfo] getConecTypeMob [EnumTipoConexao]: " + conecType);
        }else {
            logger.log("[GetInfo] getConecTypeMob [EnumTipoConexao]: NONE");
            conecType = -209;
        }

        return conecType;
    }
    /**
     * Integer device info by id, returning -9 for unhandled ids. Ids 41 and 18 repeat the Wi-Fi
     * and mobile signal logic of ids 16 and 8 in getIntInfoPosNet.
     */
    public static int getInfoInt(int idInfo) {
        switch (idInfo)
        {
            case 41: {
                int signalLevel;
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager == null) {
                    Logs.POS_Log("[ModemInfo] verificaNivelWifi [null]");
                    signalLevel = -7;
                } else {
                    signalLevel = WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), 256);
                    Logs.POS_Log("[ModemInfo] verificaNivelWifi [Signal level]: " + signalLevel);
                }
                return signalLevel;
            }
            case 18:
                return ModemInfo.getMobileSignalLevel(context);
            case 25: {
                // Verifica se os dados móveis estão conectados e com acesso à internet
                Log.d("ModemInfo", "isMobileDataConnected");
                // Reads ModemInfo's static connectivityManager. When that field is null, the
                // branch returns -1 at once without waiting.
                if (ModemInfo.connectivityManager != null) {
                    // Either coarse or fine location permission is enough to enter the polling
                    // loop. Without both, -1 is returned immediately.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        // Polls once per second for up to 30 s until the mobile network reports
                        // connected. A connected state gets a single HTTP probe, with no retry.
                        long timeout = System.currentTimeMillis() + 30000;
                        while (System.currentTimeMillis() < timeout) {
                            NetworkInfo mobileInfo = ModemInfo.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                            if (mobileInfo != null && mobileInfo.isConnected()) {
                                Log.d("ModemInfo", "isMobileDataConnected: Conex\u00e3o m\u00f3vel est\u00e1 conectada.");
                                boolean hasInternet;
                                try {
                                    HttpURLConnection connection = (HttpURLConnection) new URL("http://www.google.com").openConnection();
                                    connection.setRequestProperty("User-Agent", "Test");
                                    connection.setRequestProperty("Connection", "close");
                                    // Only the connect phase is bounded, at 1500 ms. The probe
                                    // returns 0 on status 200 and -2 on any other status or on an
                                    // error.
                                    connection.setConnectTimeout(1500);
                                    connection.connect();
                                    hasInternet = connection.getResponseCode() == 200;
                                    connection.disconnect();
                                } catch (Exception e) {
                                    Log.e("ModemInfo", "Erro ao realizar uma conex\u00e3o com a internet: ", e);
                                    hasInternet = false;
                                }
                                if (hasInternet) {
                                    return 0;
                                }
                                Log.d("ModemInfo", "isMobileDataConnected: N\u00e3o foi poss\u00edvel verificar a conex\u00e3o com a internet.");
                                return -2;
                            }
                            try {
                                // An interrupt is printed and polling continues until the
                                // deadline.
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        Log.d("ModemInfo", "isMobileDataConnected: Conex\u00e3o m\u00f3vel n\u00e3o est\u00e1 conectada.");
                        return -1;
                    }
                    Log.d("ModemInfo", "isMobileDataConnected: Permiss\u00e3o de localiza\u00e7\u00e3o n\u00e3o concedida.");
                } else {
                    Log.d("ModemInfo", "isMobileDataConnected: ConnectivityManager est\u00e1 nulo.");
                }
                Log.d("ModemInfo", "isMobileDataConnected: Conex\u00e3o m\u00f3vel n\u00e3o est\u00e1 conectada.");
                return -1;
            }
            case 48:
                // Registering a null receiver for the sticky battery intent returns its last
                // broadcast without subscribing to further ones.
                Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                int level = -1;
                if (batteryStatus != null) {
                    level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                    // The raw level is scaled to a truncated percentage; for example, level 2 on
                    // scale 3 gives 66. When no battery intent is available, -1 is returned.
                    level = (int) (((float) level / (float) scale) * 100.0f);
                }
                return level;
            case 61:
                return ModemInfo.getCellDbm(context);
            case 39: {
                WifiManager wifiManager;
                WifiInfo currentWifi;
                List<ScanResult> wifiList;
                String currentAP, security;
                // Finds the scan result whose BSSID matches the connected access point and maps
                // its capabilities text to a code: WPA2 6, other WPA 2, WEP-64 4, WEP-128 5, other
                // WEP 3, anything else 1.
                wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (null != wifiManager) {
                    if (wifiManager.isWifiEnabled()) {
                        currentWifi = wifiManager.getConnectionInfo();
                        wifiList = wifiManager.getScanResults();
                        currentAP = currentWifi.getBSSID();
                        for (ScanResult result : wifiList) {
                            if ((null != currentAP) && (currentAP.equals(result.BSSID))) {
                                // WPA2 is tested before WPA because any text containing WPA2 also
                                // contains WPA. In the same way, the specific WEP sizes are
                                // checked inside the general WEP test.
                                if (result.capabilities.contains("WPA2"))
                                    return 0x06;
                                else if (result.capabilities.contains("WPA"))
                                    return 0x02;
                                else if (result.capabilities.contains("WEP")) {
                                    if (result.capabilities.contains("WEP-64"))
                                        return 0x04;
                                    else if (result.capabilities.contains("WEP-128"))
                                        return 0x05;
                                    else
                                        return 0x03;
                                } else
                                    return 0x01;
                            }
                        }
                        // Wi-Fi disabled, a missing WifiManager, an unknown BSSID or no matching
                        // scan result all fall back to 1.
                        return 0x01;
                    }
                }
                return 0x01;
            }

            default:
                return -9;
        }
    }

    /**
     * Only id 22 is handled, building a battery bit mask starting from 0. Every other id returns
     * -9.
     */
    public static long getInfoLong(int idInfo) {
        long statusBat = 0;
        Intent batteryStatus;
        switch (idInfo)
        {
            case 22:

                batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

                if (batteryStatus != null) {
                    int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

                    // Full sets 1 and charging sets 32. The two never combine, because status
                    // holds a single value.
                    if (status == BatteryManager.BATTERY_STATUS_FULL) {
                        statusBat = 1L;
                    } else if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                        statusBat = 32L;
                    }

                    int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

                    // USB or AC power adds 0x10, while any other plug value adds nothing.
                    if ((plugged == BatteryManager.BATTERY_PLUGGED_USB) ||
                            (plugged == BatteryManager.BATTERY_PLUGGED_AC)) {
                        statusBat |= 0x10L;
                    }

                    int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                    level = (int)((float)level / (float)scale * 100);

                    // The percentage selects at most one band: 0 adds 8, 1-15 adds 4, 16-25 adds
                    // 2, and above 25 adds nothing. For example, charging on AC at 10% gives 32 |
                    // 0x10 | 4 = 52, and full on USB at 100% gives 17.
                    if (level == 0) {
                        statusBat |= 8L;
                    }
                    else if (level <= 15 && level >= 1) {
                        statusBat |= 4L;
                    }
                    else if (level <= 25 && level >= 16) {
                        statusBat |= 2L;
                    }
                }

                return statusBat;

            default:
                return -9;
        }
    }

    /**
     * True below Android 10 (Q), the only range in which getSerial attempts Build serial access.
     */
    private static boolean isSupportsDeviceIdentifiers() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }

    /**
     * Checks READ_PHONE_STATE against the given context, which getSerial supplies from the shared
     * static field.
     */
    private static boolean hasReadPhoneStatePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }
}
