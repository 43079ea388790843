/*
 * Holds the fixed display texts that the PIN-pad flow shows, one public array per message. Every
 * array has exactly four entries in the same order: Portuguese in upper case, English, Spanish,
 * then Portuguese in mixed case with accents. A caller picks the same index across arrays to keep
 * one language and style. Embedded "\n" characters split a text into two display lines.
 */
package br.com.talrezo.pgweblib.implementacao;


/**
 * Only static constant arrays live here, so the class is used without creating an instance.
 */
public class Messages {

    public static final String[] processingMessages = {"PROCESSANDO...", "PROCESSING...", "PROCESANDO...", "Processando..."};
    public static final String[] insertOrSwipeCardPrompts = {"INSIRA OU\nPASSE O CARTAO", "INSERT OR SWIPE\nCARD", "INSERTAR O\nPASE LA TARJETA", "Insira ou\npasse o cartão"};
    public static final String[] approachInsertOrSwipePrompts = {"APROXIME, INSIRA\nOU PASSE CARTAO", "APPROACH, INSERT OR\nSWIPE CARD", "ACÉRQUESE, INSERTAR O\nPASE LA TARJETA", "Aproxime, insira\nou passe o cartão"};
    public static final String[] selectPrompts = {"SELECIONE:", "SELECT:", "SELECCIONE:", "Selecione:"};
    public static final String[] selectedPrompts = {"SELECIONADO:", "SELECTED:", "SELECCIONADO:", "Selecionado:"};
    public static final String[] applicationInvalidMessages = {"APLICACAO\nINVALIDA", "APPLICATION\nINVALID", "APLICACIÓN\nINVÁLIDA", "Aplicação\ninválida"};
    /**
     * This warning is two lines in all four variants. The line break falls before the part about
     * blocking the PIN.
     */
    public static final String[] nextErrorBlocksPinWarnings = {"CUIDADO! O PROXIMO ERRO\nBLOQUEARA A SENHA", "WARNING! THE NEXT ERROR\nBLOCKS THE PIN", "¡CUIDADO! EL PRÓXIMO ERROR\nBLOQUEA LA CONTRASEÑA", "Cuidado! O próximo erro\nbloqueará a senha"};
    public static final String[] pinBlockedMessages = {"SENHA BLOQUEADA", "PIN BLOCKED", "CONTRASEÑA BLOQUEADA", "Senha bloqueada"};
    public static final String[] cardBlockedMessages = {"CARTAO\nBLOQUEADO", "CARD BLOCKED", "TARJETA\nBLOQUEADA", "Cartão\nbloqueado"};
    public static final String[] removeCardPrompts = {"RETIRE O CARTAO ", "REMOVE CARD", "RETIRE LA TARJETA ", "Retire o cartão"};
    public static final String[] updatingParametersMessages = {"ATUALIZANDO\nTABELAS", "UPDATING\nPARAMETERS", "ACTUALIZANDO\nTABLAS", "Atualizando\ntabelas"};
    /**
     * Each variant has one %d placeholder, so String.format must be given the number of remaining
     * attempts. For example, English with 2 gives "INVALID PIN" on one line and "(2 REMAINING
     * ATTEMPTS)" on the next.
     */
    public static final String[] remainingPinAttemptsMessages = {"SENHA INCORRETA\n(RESTAM %d TENTATIVAS)", "INVALID PIN\n(%d REMAINING ATTEMPTS)", "CONTRASEÑA INCORRECTA\n(QUEDAN %d INTENTOS)", "Senha incorreta\n(restam %d tentativas)"};
    public static final String[] cardInvalidatedMessages = {"CARTAO INVALIDADO\nUSE CHIP/TARJA ", "CARD INVALIDATED\nINSERT OR SWIPE", "TARJETA INVALIDADA\nUSE CHIP/TARJA", "Cartão invalidado\nuse CHIP/tarja"};
    public static final String[] invalidCardMessages = {"CARTAO INVALIDO\nUSE CHIP/TARJA", "INVALID CARD\nINSERT OR SWIPE", "TARJETA INVÁLIDA\nUSE CHIP/TARJA", "Cartão inválido\nuse CHIP/tarja"};
    public static final String[] invalidModeInsertChipMessages = {"MODO INVALIDO\nUSE CHIP", "INVALID MODE\nINSERT CHIP", "MODO INVÁLIDO\nUSE CHIP", "Modo inválido\nuse CHIP"};
    public static final String[] invalidModeSwipeCardMessages = {"MODO INVALIDO\nPASSE O CARTAO", "INVALID MODE\nSWIPE CARD", "MODO INVÁLIDO\nPASE LA TARJETA", "Modo inválido\npase o cartão"};
    /**
     * Portuguese and Spanish share the same word here, so indices 0 and 2 display identical text.
     */
    public static final String[] valueLabels = {"VALOR", "VALUE", "VALOR", "Valor"};
    public static final String[] pinLabels = {"SENHA", "PIN", "CONTRASEÑA", "Senha"};
    public static final String[] operationCanceledMessages = {"OPERACAO CANCELADA", "TRANSACTION CANCELED", "OPERACIÓN CANCELADA", "Operação cancelada"};
    public static final String[] requestPinMessages = {"SOLICITE A SENHA", "REQUEST PIN", "SOLICITE CONTRASEÑA", "Solicite a senha"};
}
