package app.card;

import br.com.talrezo.pgweblib.PGWebLib;
import br.com.talrezo.pgweblib.implementacao.PGWebNativeAccess;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * @brief Monitora a presença de cartão no leitor através de uma thread em background.
 */
public final class CardWatcher {

    public final PGWebLib.CardEventListener listener;
    public volatile boolean running;
    public Future<?> future;
    public ExecutorService executor;

    public CardWatcher(PGWebLib.CardEventListener listener) {
        this.listener = listener;
    }

    /**
     * @brief Inicia o monitoramento da presença de cartão.
     */
    public void start() {
        // A shut-down executor rejects new tasks, so a fresh single-thread one is created;
        // otherwise each start queues its task behind any still-blocked earlier one.
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }
        // Set before submit and volatile, so the background thread sees true unless it is cleared
        // while the native call blocks.
        running = true;
        future = executor.submit(() -> {
            // Chamada nativa bloqueante; executada em background através desta Thread
            int retorno = PGWebNativeAccess.initCardListener();
            if (!running) return; // ignora o resultado se o monitoramento foi desativado enquanto bloqueado
            if (retorno == -200) {
                listener.onCardPresented();
            }
            // Qualquer outro retorno é ignorado
        });
    }
}
