/*
 * Sends each event to two local listeners: as XML over an object stream to a socket on port 8387,
 * and as JSON in an HTTP POST to a relay URL. The constructor opens the socket and then builds a
 * small pooled HTTP client, all in one try block. If the socket connect fails, both stay null:
 * report then skips the socket write, and transmit only logs a warning. Call close once the
 * reporter is no longer needed, to release the socket and the connection pool.
 */
package com.belnovia.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.thoughtworks.xstream.XStream;
import com.belnovia.data.WiKIDEvent;
import com.belnovia.util.WiKIDProperties;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WiKIDEventReporter {
  private static final Logger log = LogManager.getLogger();
  /**
   * Shared by every report call on this instance, and null when the constructor could not connect.
   */
  ObjectOutputStream out;
  private static XStream xs = new XStream();

  private final Gson gson = new GsonBuilder()
    .setDateFormat(WiKIDProperties.getProperty("json.dateFormat", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"))
    .create();

  static {
    // The wildcard lets XStream handle any class in com.belnovia and its subpackages.
    xs.allowTypesByWildcard(new String[] {  
      "com.belnovia.**"
    });


  }

  
  private PoolingHttpClientConnectionManager cm;
  private CloseableHttpClient httpClient;
  
  public WiKIDEventReporter() {
    try {
      xs.allowTypesByWildcard(new String[] {  
          "com.belnovia.**"
        });


      
      SocketFactory factory = SocketFactory.getDefault();
      // If this throws, the catch below is reached before the pool and client are built, so
      // httpClient also stays null.
      Socket socket =  factory.createSocket(InetAddress.getByName("localhost"),8387);
      out = new ObjectOutputStream(socket.getOutputStream());

      cm = new PoolingHttpClientConnectionManager();
      // All posts go to one route, so at most two transmits run at once; any further caller waits
      // for a pooled connection.
      cm.setMaxTotal(2);
      cm.setDefaultMaxPerRoute(2);
      httpClient = HttpClients.custom()
          .setConnectionManager(cm)
          .build();
      
    }
    catch(IOException e) {
      System.err.println("Could not connect to wAuth socket event logger @ loclahost:8387. Error: "+e.getMessage());
    }
  }

  public void report(final WiKIDEvent event) throws IOException {
    if(out != null) {
      // writeUTF fails if the XML encodes to more than 65535 bytes, and that IOException reaches
      // the caller before transmit runs.
      out.writeUTF(xs.toXML(event));
      out.flush();
    }
    // Runs even when the socket is absent, so the HTTP relay still gets the event.
    transmit(gson.toJson(event), "http://localhost/wikid/eventrelay");
  }
  
  /**
   * Transmit an event to a call back url.
   * 
   * @param jsonEvent the event as JSON
   * @param url the callback url
   * @throws IOException
   */
  private void transmit(String jsonEvent, String url) throws IOException {
    
    if(httpClient == null) {
      log.warn("No valid event reporting connection is available.  Event notices are not being delivered.  Check the status of the wAuth daemon process.");
      return;
    }
    HttpPost httpPost = new HttpPost(url);
    CloseableHttpResponse response = null;

    try {
      httpPost.setEntity(new StringEntity(jsonEvent));
      response = httpClient.execute(httpPost);
      // Reading the body to its end lets the pooled connection be reused.
      EntityUtils.consume(response.getEntity());
    } catch (UnsupportedEncodingException | ClientProtocolException e) {
      // Only encoding and protocol errors are handled here; any other IOException from execute
      // goes to the caller of report.
      e.printStackTrace();

    } finally {
      try {

        if (response != null) {
          response.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
      
      httpPost.completed();
    }
  }

  public void close() {
    try {
      if(out != null) {
        out.close();
      }
      // Any exception here, including one from the line above, skips the rest of this block and is
      // dropped by the catch below.
      httpClient.close();
      cm.close();
    }
    catch(Exception e) {
      // errors while closing are ignored
    }
  }
}
