package injection;

import android.app.Application;

/**
 * The app's dependency container: it holds the application it was made for.
 */
public class AppComponent {
    public final Application application;

    public AppComponent(Application application) {
        this.application = application;
    }
}
