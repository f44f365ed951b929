package com.belnovia.util;

public class SignalUtil {
    private final Object waitObject = new Object();

    public void waitForSignal() throws InterruptedException{
        synchronized (waitObject){
            waitObject.wait();
        }
    }

    public void signalDone(){
        synchronized (waitObject){
            // Wakes only threads already waiting; with no stored flag, an earlier signal is not
            // seen.
            waitObject.notifyAll();
        }
    }
}
