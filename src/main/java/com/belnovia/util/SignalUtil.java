package com.belnovia.util;

public class SignalUtil {
    private final Object waitObject = new Object();
    private boolean done = false;

    public void waitForSignal() throws InterruptedException{
        synchronized (waitObject){
            while (!done)
                waitObject.wait();
        }
    }

    public void signalDone(){
        synchronized (waitObject){
            // Kept, so that a waiter that comes after the signal returns at once.
            done = true;
            waitObject.notifyAll();
        }
    }
}
