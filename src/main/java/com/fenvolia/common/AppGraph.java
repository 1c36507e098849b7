package com.fenvolia.common;

import injection.AppComponent;

/**
 * Makes the one AppComponent of the app.
 */
public class AppGraph {
    private final AppComponent component;

    public AppGraph(App app) {
        component = new AppComponent(app);
    }

    public AppComponent getComponent() {
        return component;
    }
}
