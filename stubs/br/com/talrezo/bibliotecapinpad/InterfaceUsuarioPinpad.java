package br.com.talrezo.bibliotecapinpad;

import br.com.talrezo.bibliotecapinpad.definicoes.LedsContactless;
import br.com.talrezo.bibliotecapinpad.definicoes.Menu;
import br.com.talrezo.bibliotecapinpad.definicoes.NotificacaoCapturaPin;
import br.com.talrezo.bibliotecapinpad.definicoes.TipoNotificacao;

/**
 * Stand-in for the embedded pinpad's own library (a device, not rebuilt here).
 * The prompts the pinpad library asks the application to show.
 */
public interface InterfaceUsuarioPinpad {

    void mensagemNotificacao(String mensagem, TipoNotificacao tipoNotificacao);

    void notificacaoCapturaPin(NotificacaoCapturaPin notificacaoCapturaPin);

    void menu(Menu menu);

    void ledsProcessamentoContactless(LedsContactless ledsContactless);
}
