package reactive;

import android.os.Handler;
import android.os.Looper;

import com.fenvolia.reactive.rx.util.DialogRx;

import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Sets the app's reactive helpers up: DialogRx gets the main-thread scheduler on which it shows its dialogs.
 * With async that scheduler always posts; else it runs at once when already on the main thread.
 */
public class ReactiveSetup {
    private final boolean async;

    private ReactiveSetup(boolean async) {
        this.async = async;
    }

    public static ReactiveSetup create(boolean async) {
        return new ReactiveSetup(async);
    }

    public void apply(DialogRx dialogRx) {
        Handler handler = new Handler(Looper.getMainLooper());
        dialogRx.setScheduler(Schedulers.from(runnable -> {
            if (!async && Looper.myLooper() == Looper.getMainLooper()) runnable.run();
            else handler.post(runnable);
        }));
    }
}
