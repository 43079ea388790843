/*
 * Callbacks given to init for hardware tests. onHardwareTest receives capture items, and each
 * onExecuteHardwareTest method covers one check (printer, display, keyboard, Tarja, chip,
 * contactless, touch screen, POS, network or SIM) and returns an int.
 */
package br.com.talrezo.pgweblib.entidades;

public interface TesteHardwareListener {

    public abstract int onHardwareTest(GetData[] getData);

    public abstract int onExecuteHardwareTestPrinter();

    public abstract int onExecuteHardwareTestDisplay();

    public abstract int onExecuteHardwareTestKeyboard();

    public abstract int onExecuteHardwareTestTarja();

    public abstract int onExecuteHardwareTestChip();

    public abstract int onExecuteHardwareTestContactless();

    public abstract int onExecuteHardwareTestTouchScreen();

    public abstract int onExecuteHardwareTestPosInfo();

    public abstract int onExecuteHardwareTestNetworkInfo();

    public abstract int onExecuteHardwareTestSimCard(String getData);
}
