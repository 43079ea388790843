package br.com.talrezo.bibliotecapinpad.definicoes;

/**
 * Stand-in for the embedded pinpad's own library (a device, not rebuilt here).
 * The contactless LEDs the pinpad lights while it processes a card.
 */
public enum LedsContactless {
    AZUL, AMARELO, VERDE, VERMELHO
}
