package br.com.talrezo.bibliotecapinpad.definicoes;

/**
 * Stand-in for the embedded pinpad's own library (a device, not rebuilt here).
 */
public class BibliotecaPinpadNaoEncontradaExcecao extends Exception {
    public BibliotecaPinpadNaoEncontradaExcecao(String mensagem) {
        super(mensagem);
    }
}
