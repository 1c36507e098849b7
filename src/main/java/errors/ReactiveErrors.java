package errors;

import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

/**
 * Routes the errors that RxJava cannot deliver to a subscriber.
 */
public class ReactiveErrors {
    public static void setHandler(Consumer<Throwable> handler) {
        RxJavaPlugins.setErrorHandler(handler);
    }
}
