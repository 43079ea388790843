/*
 * Wraps a pinpad library's direct-access object as a SerialDevice and maps its results to integer
 * codes; open obtains that object using whatever userInterface holds at the time, and transmit and
 * receive depend on it until close clears it.
 */
package app.pinpad;

import android.util.Log;

import br.com.talrezo.bibliotecapinpad.AcessoDiretoPinpad;
import br.com.talrezo.bibliotecapinpad.GestaoBibliotecaPinpad;
import br.com.talrezo.bibliotecapinpad.InterfaceUsuarioPinpad;
import br.com.talrezo.bibliotecapinpad.definicoes.BibliotecaPinpadNaoEncontradaExcecao;
import br.com.talrezo.posplug.serial.SerialDevice;

public final class PinpadSerialDriver implements SerialDevice {

	/**
	 * Null until open succeeds and again after close; transmit and receive return -10 while it is
	 * null.
	 */
	public AcessoDiretoPinpad directAccess;
	public InterfaceUsuarioPinpad userInterface;

	@Override
	public final int open() {
		int ret = 0;
		try {
			directAccess = GestaoBibliotecaPinpad
					.obtemInstanciaAcessoDiretoPinpad(userInterface);
		} catch (BibliotecaPinpadNaoEncontradaExcecao e) {
			Log.d("SerialPPComp", "Error", e);
			// On failure directAccess keeps its previous value.
			ret = -82;
		}
		return ret;
	}

	@Override
	public final int listen() {
		return -9;
	}

	@Override
	public final int transmit(int timeout, byte[] command) {
		int ret;
		if (null != directAccess) {
			// Any nonzero library result becomes -83.
			int nRet = directAccess.enviaComando(command, timeout);
			Log.d("SerialPPComp","SerialTX ret: " + nRet);
			if (nRet != 0) {
				ret = -83;
			} else {
				ret = 0;
			}
		} else {
			Log.d("SerialPPComp","SerialTX with null ref");
			ret = -10;
		}
		return ret;
	}

	@Override
	public final int receive(long pSize, int timeout, byte[] response) {
		int ret;
		if (null != directAccess) {
			// Zero bytes maps to -81, a negative result to -82, and a positive count is returned
			// as is, so 12 bytes returns 12.
			int nRet = directAccess.recebeResposta(response, pSize);
			if (nRet == 0) {
				ret = -81;
			} else if (nRet < 0) {
				ret = -82;
				Log.d("SerialPPComp","SerialRX Err: " + nRet);
			} else {
				ret = nRet;
			}
		} else {
			Log.d("SerialPPComp","SerialRX with null ref");
			ret = -10;
		}
		return ret;
	}

	@Override
	public final int close() {
		// Only drops the reference, so transmit and receive return -10 until open runs again.
		directAccess = null;
		return 0;
	}

}
