/*
 * Callbacks through which the library asks the host app for device state. They cover APN setup and
 * its connected flag, firmware and identity strings, telemetry counters, battery, brightness,
 * sound and gray levels, disk space, and a mobile network test with its reset. Most return their
 * value directly to the caller.
 */
package br.com.talrezo.pgweblib.entidades;

public interface ConfigListener {

    int insertApn(String username,
                  String password,
                  String apn,
                  String ipAtual);
    void insertApnConnected(boolean apnConnected);

    int getApnCorrect();

    String obtemValorAPn();

    String getFirmware();

    int getTelemetriaEndedSell();
    int getTelemetriaLateralMenu();
    int getTelemetriaFirstOpen();

    int getTelemetriaScreenView();

    int getTelemetriaAppException();

    int setTelemetriaAppExeptionsSuccess();

    int getBatteryStatus();
    int getBatteryTemperature();
    int getBatteryPowerSource();

    int getTerminalBrightActive();

    int getTerminalSoundLevel();

    int getTerminalGraylevel();

    String getTerminalIMEI();
    String getSerialNumberSimCard();

    long getEspacoDisco();

    void mobileNetworkTest();

    void resetMobileNetworkStatTest();

    String getTerminalSerialNumber();

    String getMacAdress();
}
