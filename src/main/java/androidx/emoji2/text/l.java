package androidx.emoji2.text;

import app.startup2.AppStartup;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Init callback of the background emoji load: a failure is handed to the caller's callback, and
 * the loading pool is shut down once the load has ended either way.
 */
public final class l extends EmojiCompat.InitCallback {
    public final AppStartup initResult;
    public final ThreadPoolExecutor threadPool;

    public l(AppStartup initResult, ThreadPoolExecutor threadPool) {
        this.initResult = initResult;
        this.threadPool = threadPool;
    }

    @Override
    public void onInitialized() {
        threadPool.shutdown();
    }

    @Override
    public void onFailed(Throwable throwable) {
        try {
            initResult.onFailure(throwable);
        } finally {
            threadPool.shutdown();
        }
    }
}
