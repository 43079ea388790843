package br.com.talrezo.bibliotecapinpad;

import br.com.talrezo.bibliotecapinpad.definicoes.BibliotecaPinpadNaoEncontradaExcecao;

/**
 * Stand-in for the embedded pinpad's own library (a device, not rebuilt here).
 */
public final class GestaoBibliotecaPinpad {

    private GestaoBibliotecaPinpad() {
    }

    /**
     * Opens the embedded pinpad; the user interface receives its prompts.
     */
    public static AcessoDiretoPinpad obtemInstanciaAcessoDiretoPinpad(InterfaceUsuarioPinpad interfaceUsuario)
            throws BibliotecaPinpadNaoEncontradaExcecao {
        if (interfaceUsuario == null) {
            throw new BibliotecaPinpadNaoEncontradaExcecao("Interface de usuario ausente");
        }
        return new AcessoDiretoPinpad(interfaceUsuario);
    }
}
