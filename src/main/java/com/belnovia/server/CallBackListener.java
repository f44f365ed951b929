/*
 * Serves callback clients on a shared server socket, one connection per thread. Each run accepts a
 * single connection, starts a fresh listener thread on the same socket for the next client, forces
 * the TLS handshake, then answers text commands from that client. REGCALLBACK adds the client's
 * object output stream to the shared callbackClients list and DEREGCALLBACK removes it, and that
 * list is what event forwarding writes to. A disconnect or I/O failure also removes the stream and
 * closes the socket, while stop closes the server socket and every registered stream.
 */
package com.belnovia.server;

import com.thoughtworks.xstream.XStream;
import com.belnovia.data.WiKIDEvent;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Date;
import java.util.List;

import javax.net.ssl.SSLSocket;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Listens for and handles connections from callback clients. Maintains the list of clients waiting for
 * callbacks.
 */
class CallBackListener implements Runnable {
    private final ServerSocket serverCallBackSocket;
    private final List<OutputStream> callbackClients;
    private static final Logger log = LogManager.getLogger();

    private boolean running;
    /**
     * One XStream instance is shared by every listener thread; here it only serializes the
     * acknowledgement events that follow a registration or deregistration.
     */
    private static final XStream xs;
    static {
        xs = new XStream();
        xs.allowTypesByWildcard(new String[]{
            "com.belnovia.**"
        });
    }

    CallBackListener(ServerSocket serverSocket, List<OutputStream> callbackClients) {
        this.serverCallBackSocket = serverSocket;
        this.callbackClients = callbackClients;
        this.running = true;
    }

    private void newCBListener() {
        new Thread(new CallBackListener(this.serverCallBackSocket, callbackClients)).start();
    }

    private void startCBCommunication(Socket socket) {
        ObjectInputStream in;
        ObjectOutputStream out = null;
        try {
            in = new ObjectInputStream(socket.getInputStream());
            out = new ObjectOutputStream(socket.getOutputStream());
            String transIn = in.readUTF();
            while (!socket.isClosed()) {
                if (transIn.startsWith("CONNECT:")) {
                    // The limit of 2 keeps later colons in the client name, so "CONNECT: host:1"
                    // gives parts[1] " host:1", which is logged as "host:1".
                    String[] parts = transIn.split(":", 2);
                    log.debug("Connection " + parts[1].trim());
                    out.writeUTF("CONNECT:ACCEPT\n");
                } else if (transIn.startsWith("REGCALLBACK:")) {
                    WiKIDEvent event = new WiKIDEvent(0,null,new Date());
                    // The contains check keeps each stream in the list at most once when a client
                    // sends REGCALLBACK repeatedly.
                    if (!callbackClients.contains(out)) {
                        callbackClients.add(out); // add to keep up with the clients for callbacks
                    }
                    out.writeUTF("REGCALLBACK:SUCCESS");
                    // The reply is the status string followed by an XML event with code 0;
                    // deregistration answers the same way with code -1.
                    out.writeUTF(xs.toXML(event));
                } else if (transIn.startsWith("DEREGCALLBACK:")) {
                    WiKIDEvent event = new WiKIDEvent(-1,null,new Date());
                    callbackClients.remove(out);
                    out.writeUTF("DEREGCALLBACK:SUCCESS");
                    out.writeUTF(xs.toXML(event));
                } else {
                    out.writeUTF("[Invalid Transaction 1]\n");
                }
                out.flush();
                // The loop ends through an exception: readUTF throws EOFException when the client
                // closes, because isClosed reports only this side's close.
                transIn = in.readUTF();
            }
        } catch (EOFException e) {
            // Called when the socket has been closed by the client side
            log.info("Callback Client Disconnected, removing callback from active list.");
            callbackClients.remove(out);
        } catch (SocketException e) {
            // Typically means the connection was reset
            log.error("Callback client socket connection closed unexpectedly.", e);
            callbackClients.remove(out);
        } catch (IOException e) {
            log.error("Unexpected IO error writing to callback socket.", e);
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ioe) {
                ;
            }
            callbackClients.remove(out);
        } finally {
            // however the client went, its connection is released
            try {
                // The socket is closed on every exit path, whatever caught the failure.
                socket.close();
            } catch (IOException ioe) {
                ;
            }
        }
    }

    //Run Thread to start the Server listening.
    @Override
    public void run() {
        if (running) {
            Socket socket;
            try {
                // If accept fails, for example after stop has closed the server socket, this
                // thread returns without starting a successor, which ends the chain of listener
                // threads.
                socket = serverCallBackSocket.accept();
                socket.setKeepAlive(true);
            } catch (java.io.IOException e) {
                return;
            }

            // The successor starts before this client is served, so another thread is already
            // waiting on accept while this one handles its client.
            newCBListener();

            try {
                // The cast expects the server socket to produce SSL sockets; any failure here or
                // in the session is only logged.
                SSLSocket ssocket = (SSLSocket) socket;
                // forces the SSL handshake before communicating
                ssocket.getSession();
                startCBCommunication(socket);
            } catch (Exception ex) {
                log.error("Error creating listener for this thread ... closing.", ex);
            }
        }
    }

    public void stop()
            throws java.io.IOException {
        // The running flag is checked only when run starts, so threads already serving clients end
        // when their streams or sockets fail, not through this flag.
        running = false;
        serverCallBackSocket.close();
        for (OutputStream os : callbackClients) {
            os.close();
        }
    }


}
