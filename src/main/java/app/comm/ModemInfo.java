/*
 * Reads the device's radio and network state through Android system services and turns it into
 * plain ints and strings. These cover cell signal as ASU or dBm, device and subscriber
 * identifiers, the Wi-Fi SSID, and connection type and status codes. Every method is static and
 * asks the platform afresh on each call, with one exception. getConnectionType stores its
 * ConnectivityManager in a shared static field, and getMobileNetworkType reads that field, so
 * getConnectionType has to run first for a mobile type to be found. Most failures come back as
 * sentinel values: negative or 99 codes, 0, an empty string or null, depending on the method.
 */
package app.comm;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import br.com.talrezo.posplug.logs.Logs;
import br.com.talrezo.posplug.modem.EnumConexaoMobile;
import br.com.talrezo.posplug.modem.EnumTipoConexao;
import br.com.talrezo.posplug.modem.EnumTipoConexaoPosNet;

import java.util.List;

/**
 * Final, with only static members, so it serves as a holder for helper functions and the one
 * shared field below.
 */
public final class ModemInfo {
    /**
     * Null until getConnectionType assigns it; getMobileNetworkType only reads it and treats null
     * as no connection, returning NONE. getConnectionStatus declares its own local of the same
     * name, so it never touches this field.
     */
    public static ConnectivityManager connectivityManager;

    // Retorna o nivel do sinal da rede mobile ou um erro
    public static int getMobileSignalLevel(Context context) {
        // The result is -7 when telephony or location permission is missing, 99 when no level can
        // be read, or else the ASU level of the first registered cell, with LTE rescaled.
        Logs.POS_Log("[ModemInfo] verificaNivelMobile");
        TelephonyManager telephonyManager = (TelephonyManager)
                context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            // -7 marks missing access, both for an absent telephony service and for the permission
            // check below.
            return -7;
        }
        // getAllCellInfo needs location access: fine from Android 10, before it coarse or fine.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
            ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return -7;
        }

        List<CellInfo> mobileInfo = telephonyManager.getAllCellInfo();
        if (mobileInfo == null) {
            Logs.POS_Log("[ModemInfo] verificaNivelMobile [not mobileInfo]: 99");
            // A null list means the platform gave no cell data, and it is reported as the same 99
            // as an unknown level.
            return 99;
        }

        for (CellInfo cellInfo : mobileInfo) {
            // Cells that are seen but not registered are skipped; the first registered one decides
            // the result.
            if (!cellInfo.isRegistered()) {
                continue;
            }

            boolean isLte = false;
            CellSignalStrength cellSignalStrength;

            if (cellInfo instanceof CellInfoWcdma) {
                cellSignalStrength = ((CellInfoWcdma) cellInfo).getCellSignalStrength();
                Logs.POS_Log("[ModemInfo] verificaNivelMobile [CellInfoWcdma]");
            } else if (cellInfo instanceof CellInfoGsm) {
                cellSignalStrength = ((CellInfoGsm) cellInfo).getCellSignalStrength();
                Logs.POS_Log("[ModemInfo] verificaNivelMobile [CellInfoGsm]");
            } else if (cellInfo instanceof CellInfoLte) {
                cellSignalStrength = ((CellInfoLte) cellInfo).getCellSignalStrength();
                isLte = true;
                Logs.POS_Log("[ModemInfo] verificaNivelMobile [CellInfoLte]");
            } else {
                // Any other registered cell type, such as CDMA, ends the search with 99 instead of
                // trying later cells, unlike getCellDbm, which moves past it.
                Logs.POS_Log("[ModemInfo] verificaNivelMobile [nivelSinal else]: 99");
                return 99;
            }
            int nivelSinal = cellSignalStrength.getAsuLevel();
            // LTE ASU has a wider scale than GSM/WCDMA, so it is divided to fit 0-31, e.g. 62 /
            // 3.1 = 20 and 97 / 3.1 = 31.29, which rounds to 31. 99 (unknown) is kept as it is.
            if(isLte && nivelSinal != 99) {
                // Converte o nivelSinal LTE para a base 0-31
                nivelSinal = (int) Math.round(nivelSinal/3.1);
            }
            Logs.POS_Log("[ModemInfo] verificaNivelMobile [nivelSinal]: " + nivelSinal);
            return nivelSinal;
        }
        Logs.POS_Log("[ModemInfo] verificaNivelMobile [!isRegistered]: 99");
        // Reached when the list is empty or holds no registered cell.
        return 99;
    }

    // Retorna o dBm da primeira celula registrada com sinal conhecido, ou 0
    public static int getCellDbm(Context context) {
        // Unlike getMobileSignalLevel, this uses the given context directly and checks no
        // permission before reading cells; without one, the platform's refusal gives 0.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return 0;
        }

        List<CellInfo> allCellInfo;
        try {
            // A SecurityException from missing permission is turned into 0, the same value as no
            // telephony service or no usable cell.
            allCellInfo = telephonyManager.getAllCellInfo();
        } catch (SecurityException e) {
            return 0;
        }
        if (allCellInfo != null) {
            for (CellInfo cellInfo : allCellInfo) {
                if (!cellInfo.isRegistered()) {
                    continue;
                }
                // CDMA is read here as well, and any other cell type leaves qualidade null, so the
                // loop moves on to the next registered cell instead of giving up.
                CellSignalStrength qualidade = null;
                if (cellInfo instanceof CellInfoWcdma) {
                    qualidade = ((CellInfoWcdma) cellInfo).getCellSignalStrength();
                } else if (cellInfo instanceof CellInfoLte) {
                    qualidade = ((CellInfoLte) cellInfo).getCellSignalStrength();
                } else if (cellInfo instanceof CellInfoCdma) {
                    qualidade = ((CellInfoCdma) cellInfo).getCellSignalStrength();
                } else if (cellInfo instanceof CellInfoGsm) {
                    qualidade = ((CellInfoGsm) cellInfo).getCellSignalStrength();
                }
                if (qualidade != null) {
                    // Returns the dBm of the first registered cell of a known type, whatever value
                    // the platform gives for it.
                    return qualidade.getDbm();
                }
            }
        }
        return 0;
    }

    /**
     * Retorna o deviceId do equipamento (depende da versao do Android)
     */
    public static String getDeviceId(Context context) {
        // Stays empty on Android 10 and later, when READ_PHONE_STATE is not granted, or when no
        // telephony service exists.
        String deviceId = "";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager telephonyManager = (TelephonyManager)
                        context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    // Through Android 8.0 the generic getDeviceId is used. On 8.1 and 9, getImei
                    // is read only when the device has GSM telephony, so a device without it
                    // returns an empty string.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
                        deviceId = telephonyManager.getDeviceId();
                    } else {
                        PackageManager packageManager = context.getPackageManager();
                        if (packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_GSM)) {
                            deviceId = telephonyManager.getImei();
                        }
                    }
                }
            }
        }
        return deviceId;
    }

    /**
     * Retorna o subscriberId ou MCC/MNC em dispositivos Android gte 10
     */
    public static String getSubscriberId(Context context) {
        // Empty unless READ_PHONE_STATE is granted; the two version branches below exclude each
        // other, so at most one of them fills it.
        String subscriberId = "";
        boolean permissionGranted = ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (permissionGranted) {
                SubscriptionManager subscriptionManager = (SubscriptionManager)
                        context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                if (subscriptionManager != null) {
                    List<SubscriptionInfo> list = subscriptionManager.getActiveSubscriptionInfoList();
                    if (list != null && !list.isEmpty()) {
                        // Only the first active subscription is read; its MCC and MNC strings are
                        // joined, e.g. "123" and "45" give "12345".
                        SubscriptionInfo subscriptionInfo = list.get(0);
                        if (subscriptionInfo != null) {
                            subscriberId = subscriptionInfo.getMccString() + subscriptionInfo.getMncString();
                        }
                    }
                }
            }
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (permissionGranted) {
                TelephonyManager telephonyManager = (TelephonyManager)
                        context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    // Before Android 10 the subscriber identity comes straight from
                    // TelephonyManager instead of the MCC/MNC pair.
                    subscriberId = telephonyManager.getSubscriberId();
                }
            }
        }
        return subscriberId;
    }

    /**
     * Retorna o SSID da rede atual WI-FI ou NULL
     */
    public static String getWifiSsid(Context context) {
        // Null when Wi-Fi is off or the Wi-Fi manager is absent.
        String wifiSSID = null;
        WifiManager wifiManager = (WifiManager)
                context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ConnectivityManager connectivityManager = (ConnectivityManager)
                        context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    // From Android 8.0 the SSID is read only while the active network is a
                    // connected Wi-Fi one, so Wi-Fi that is on but not the active connection gives
                    // null.
                    if (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        if(wifiInfo == null) {
                            return null;
                        }
                        wifiSSID = wifiInfo.getSSID();
                        if (wifiSSID != null) {
                            // A quoted name has its outer quotes removed, e.g. "Loja" with quotes
                            // becomes Loja; a name without both quotes is returned unchanged.
                            if (wifiSSID.startsWith("\"") && wifiSSID.endsWith("\"")) {
                                wifiSSID = wifiSSID.substring(1, (wifiSSID.length() - 1));
                            }
                        }
                    }
                }
            } else {
                // Before 8.0 no active-network check is made; the SSID comes straight from the
                // Wi-Fi connection info, with the same quote stripping.
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    wifiSSID = wifiInfo.getSSID();
                    if (wifiSSID != null) {
                        if (wifiSSID.startsWith("\"") && wifiSSID.endsWith("\"")) {
                            wifiSSID = wifiSSID.substring(1, (wifiSSID.length() - 1));
                        }
                    }
                }
            }
        }
        return wifiSSID;
    }

    public static int getConnectionType(Context context) {
        // Assigned to the static field rather than a local, because getMobileNetworkType reuses
        // it.
        connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeConnection =
                (connectivityManager != null) ? connectivityManager.getActiveNetworkInfo() : null;
        // Connecting counts as active here, so a link still coming up is already reported by its
        // type id, mapped through EnumTipoConexao.
        if ((activeConnection != null) && activeConnection.isConnectedOrConnecting()) {
            int tipoConexao = EnumTipoConexao.getConexao(activeConnection.getType());
            Logs.POS_Log("[ModemInfo] verificaConexao [TipoConexao]: " + tipoConexao);
            return tipoConexao;
        }
        Logs.POS_Log("[ModemInfo] verificaConexao [TipoConexao]: NONE");
        // No service, no active network, or one that is neither connected nor connecting all give
        // NONE.
        return EnumTipoConexao.NONE.id;
    }

    public static int getMobileNetworkType() {
        Logs.POS_Log("[ModemInfo] verificaTipoMobile");
        // Relies on the field set by the latest getConnectionType call; before any such call it is
        // null and this returns NONE.
        NetworkInfo activeConnection =
                (connectivityManager != null) ? connectivityManager.getActiveNetworkInfo() : null;
        // Verifica se a conexao esta ativa
        if ((activeConnection != null) && activeConnection.isConnectedOrConnecting()) {
            // Verifica se a conexao e do tipo mobile
            if (EnumTipoConexao.getConexao(activeConnection.getType()) == EnumTipoConexao.MOBILE.id) {
                // Only an active connection of mobile type has its subtype mapped through
                // EnumConexaoMobile; Wi-Fi or other types fall through to NONE.
                return EnumConexaoMobile.getConexaoMobile(activeConnection.getSubtype());
            }
        }
        // Se chegou aqui e porque nao possui conexao mobile
        Logs.POS_Log("[ModemInfo] verificaTipoMobile [EnumTipoConexao]: NONE");
        return EnumTipoConexao.NONE.id;
    }

    /**
     * Verifica o status da conexao solicitada (Wifi,Mobile,Ethernet)
     *
     * @param posnetTipoConexao identifica qual conexao sera feita
     * @param context contexto da aplicacao
     * @return status da conexao
     */
    public static int getConnectionStatus(int posnetTipoConexao, Context context) {
        boolean connected;
        boolean connecting;
        ConnectivityManager connectivityManager;

        // The requested kind is mapped to an EnumTipoConexaoPosNet constant. Each branch reports
        // 101 for connected and its own codes otherwise, and any other constant gives 71.
        switch (EnumTipoConexaoPosNet.getConexaoPosNet(posnetTipoConexao)) {
            case WIFI:
                connectivityManager = (ConnectivityManager)
                        context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                connected = (networkInfo != null && networkInfo.isConnected());
                connecting = (networkInfo != null &&
                        networkInfo.getState() == NetworkInfo.State.CONNECTING);
                // Wi-Fi gives 101 when connected, 9 while connecting, and -87 when it is absent,
                // disconnected or in any other state.
                return connected ? 101 :
                               connecting ? 9 :
                                            -87;
            case MOBILE:
                connectivityManager = (ConnectivityManager)
                        context.getSystemService(Context.CONNECTIVITY_SERVICE);
                connected = false;
                connecting = false;
                // Before Android 6.0 the per-type lookup is used, with 3 for connecting and -79
                // otherwise.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    connected = (networkInfo != null && networkInfo.isConnected());
                    connecting = (networkInfo != null &&
                            networkInfo.getState() == NetworkInfo.State.CONNECTING);
                    return connected ? 101 :
                                   connecting ? 3 :
                                                -79;
                }
                // Apenas a primeira rede mobile encontrada e considerada
                for (Network network : connectivityManager.getAllNetworks()) {
                    networkInfo = connectivityManager.getNetworkInfo(network);
                    // The first network whose info has the mobile type decides at once; if that
                    // one is disconnected the result is -79, even if a later mobile network is up.
                    if ((networkInfo != null) && (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)) {
                        if (networkInfo.isConnected()) {
                            connected = true;
                        } else if (networkInfo.getState() == NetworkInfo.State.CONNECTING) {
                            connecting = true;
                        }
                        return connected ? 101 :
                                       connecting ? 3 :
                                                    -79;
                    }
                }
                // No network among all networks has the mobile type.
                return -79;
            case ETHERNET:
                connectivityManager = (ConnectivityManager)
                        context.getSystemService(Context.CONNECTIVITY_SERVICE);
                networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
                connected = (networkInfo != null && networkInfo.isConnected());
                // Ethernet has no connecting code, only 101 or -94.
                return connected ? 101 : -94;
            default:
                return 71;
        }
    }
}
