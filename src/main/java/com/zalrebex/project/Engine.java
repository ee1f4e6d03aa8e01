/*
 * Holds the engine's single instance, created when this class loads.
 */
package com.zalrebex.project;

public class Engine extends ZangiEngine {

    private static final Engine instance = new Engine();

    public static Engine getInstance() {
        return instance;
    }
}
