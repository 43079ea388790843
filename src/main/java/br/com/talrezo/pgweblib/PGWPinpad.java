package br.com.talrezo.pgweblib;

import android.bluetooth.BluetoothDevice;

import br.com.talrezo.pgweblib.entidades.PinpadListener;

import java.util.List;
import java.util.Map;

/**
 * Pinpad control surface. The CFG_ constants below are meant as the Integer keys of the map given
 * to configurePinPad, and every value in that map is a String, port number included.
 */
public interface PGWPinpad {

    int CFG_MODO_PINPAD = 0;
    /*!< Configura se o Pinpad será local ou remoto a aplicação. */

    int CFG_NOME_PP = 1;
    /*!< Configura o nome do Pinpad. */

    int CFG_ENDERECO_PP = 2;
    /*!< Configura o endereço do Pinpad. */

    int CFG_IPAddress_PP = 3;
    /*!< Configura o endereço IP do Pinpad. */

    int CFG_TCP_PORT = 4;
    /*!< Configura porta TCP do Pinpad.*/

    void configurePinPad(Map<Integer, String> map);

    /**
     * Returns only devices already bonded; nothing here scans for or pairs new ones.
     */
    List<BluetoothDevice> getBondedBluetoothDevices();

    void abort();

    void display(String message, PinpadListener pinpadListener);

    void typeCardNumber();

    void setCardNumber(String cardNumber);

    void cancelTyping();
}
