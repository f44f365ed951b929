package com.belnovia.server;

import com.thoughtworks.xstream.XStream;
import com.belnovia.data.WiKIDEvent;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * EventListener accepts connections from clients reporting WiKIDEvents and
 * forwards each received event to every registered callback client, stored in
 * the <code>callbackClients</code> list. Callback clients that fail to receive
 * an event are removed from the list.
 */
class EventListener

    implements Runnable {

    /**
     * Each instance serves one reporter connection. run() accepts once and starts the next
     * instance right after accept returns.
     */
    Socket socket;
    ObjectInputStream in;
    final List<OutputStream> callbackClients;
    ServerSocket ss;
    boolean running = true;
    private static final XStream xs;
    static {
        xs = new XStream();
        xs.allowTypesByWildcard(new String[]{
            "com.belnovia.**"
        });
    }
    private static final Logger log = LogManager.getLogger();

    public EventListener(ServerSocket ss, List<OutputStream> callbackClients) {
        this.ss = ss;
        this.callbackClients = callbackClients;
    }

    @Override
    public void run() {

        Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

        try {

            socket = ss.accept();

            /**
             * Start a new listener so the next client can connect.
             */
            newListener();

            log.debug("Event Reporter Connection Established: " +
                    socket.getInetAddress().getHostAddress() + ":" + socket.getLocalPort() + " -> " + socket.getPort());

            in = new ObjectInputStream(socket.getInputStream());
            // The first event is read before the loop. Each pass forwards the current event and
            // then blocks reading the next one.
            WiKIDEvent eventIn = (WiKIDEvent) xs.fromXML(in.readUTF());

            List<OutputStream> deadCallbacks = new ArrayList<>();
            while (running) {
                /**
                 * Send events to Callback
                 */

                synchronized (callbackClients) {
                    for (OutputStream cco : callbackClients) {
                        try {
                            wAuth.writeEvent(cco, eventIn);
                        } catch (Exception e) {
                            log.error("Caught exception writing to callback, removing.");
                            // Failing streams are only collected here, because removing them
                            // during the for-each would throw ConcurrentModificationException.
                            deadCallbacks.add(cco);
                        }
                    }

                    if (!deadCallbacks.isEmpty()) {
                        for (OutputStream os : deadCallbacks) {
                            callbackClients.remove(os);
                        }
                        deadCallbacks.clear();
                    }
                }

                if (running) { // if we were told to die while writing, just go
                    // ahead and die even if this means
                    // one or more responses don't make
                    // it back to the clients
                    eventIn = (WiKIDEvent) xs.fromXML(in.readUTF());
                }

            }

        } catch (EOFException ee) {
            log.debug("Event Reporter Client disconnected.");

        } catch (java.io.IOException ioe) {

            // Also thrown when .stop() closes the ServerSocket; ignored.

        } catch (Throwable t) {

            log.error(t, t);

        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (socket != null && !socket.isClosed()) {
                    socket.close();
                }
                // An instance is not reused once its connection ends. The next connection is
                // served by the successor thread.
                running = false;
            } catch (java.io.IOException ioe) {
                ;
            }
        }
    }

    public boolean isRunning() {

        return running;

    }

    public void setRunning(boolean b) {

        running = b;

    }

    public void stop()
            throws java.io.IOException {

        running = false;
        // Closing the server socket makes the pending accept() throw, which ends the chain of
        // listeners.
        ss.close();
    }

    private void newListener() {
        new Thread(new EventListener(this.ss, this.callbackClients)).start();
    }
}
