/*
 * Exposes one shared Mediator, created when the class loads, through a static field and
 * getInstance.
 */
package com.renrara.speech.utils;

public class GSpeechMediator {
    public static Mediator mediator = new Mediator();
    /**
     * Returns whatever the public, non-final field holds at call time.
     */
    public static Mediator getInstance(){
        return mediator;
    }
}
