package startup;

import android.app.Application;
import android.util.Log;

import com.fenvolia.log.Logger;

/**
 * The app's first start-up step: an uncaught exception is written to the app's log, then handed to the handler
 * that was there before.
 */
public class ContextInitializer {
    public static void install(Application app) {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            Logger.get(app).log(Log.getStackTraceString(throwable));
            if (previous != null) previous.uncaughtException(thread, throwable);
        });
    }
}
