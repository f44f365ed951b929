/*
 * Answers a device's request for a domain's registered URL and URL hash, sent back with two layers
 * of encryption. doGet reads the raw body, takes the device id D and the domain code S from the
 * parameters, and loads the domain row. It then unpacks an AES seed from the body using the key
 * object that ServletCrypto returns. The URL and hash are packaged with the device key from
 * devicemap and then AES-encrypted under that seed. Every failure is reported as a single status
 * byte from sendError rather than as an HTTP error status, and doPost simply calls doGet.
 */
package com.belnovia.server;

import com.belnovia.crypto.wCryptoException;
import com.belnovia.crypto.wEncKeys;
import com.belnovia.crypto.wEncKeysFactory;
import com.belnovia.db.PooledConnectionManager;
import com.belnovia.util.AESBlockCrypt;
import com.belnovia.util.Config;
import com.belnovia.util.Sanitizer;
import com.belnovia.util.keyList;
import com.belnovia.util.stringUtils;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Returns the registered URL and its hash for a domain, encrypted for the requesting device.
 */
public class GetDomainHash extends HttpServlet
{
    private static final Logger log = LogManager.getLogger();
    private keyList keys;
    public GetDomainHash() {}
    
    public void destroy() {}
    public static final String PROPERTIESFILE = Config.getValue("BASEPATH")+"conf/WikidCode.properties";
    /**
     * Failures are only printed, so the servlet still starts when keyList cannot be built.
     */
    public void init(ServletConfig config) throws ServletException
    {
        try {
            keys = new keyList("wikidadmin","");
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        } catch (ClassNotFoundException cnfe) {
            cnfe.printStackTrace();
        }
    }
    
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        doGet(request, response);
    }
    
    /**
     * These fields are shared by every request this servlet instance handles; doGet resets
     * id_usermap and id_domain on entry and sets id_domain from the domain row.
     */
    long id_domain = -1;
    long id_devices = -1;
    long id_usermap = -1;
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        //Variable Init
        Connection con = null;
        PreparedStatement pstmt = null;
        byte[] body = new byte[0];
        wEncKeys domKeys = null;
        long deviceID = -1;
        id_usermap =-1 ;
        id_domain =  -1;
        deviceID = -1;
        //Get Post Data
        try {
            
            int contentLen = request.getContentLength();
            
            // With no declared length (-1), the body is read one byte at a time until EOF, and the
            // array grows by one byte per read. The EOFException marks the normal end; for
            // example, a 3-byte body takes three reads, the fourth throws, and body.length is 3.
            if (contentLen <= 0)
            {
                ServletInputStream is = request.getInputStream();
                DataInputStream dis = new DataInputStream(is);
                log.debug("bytes available: "+is.available());
                
                try {
                    for (;;)
                    {
                        byte temp[] = new byte[body.length+1];
                        System.arraycopy(body, 0, temp, 0, body.length);
                        temp[body.length] = dis.readByte();
                        body = temp;
                        temp = null;
                    }
                }catch (EOFException eof){
                    log.debug("Byte:: Got "+body.length+" bytes of POST data");
                }catch (Exception ex){
                    log.error("ERROR100:Processing POST input",ex);
                    sendError(100,response);
                    return;
                }
            } else {
                // With a known length, readFully reads exactly contentLen bytes and throws
                // EOFException if the stream ends early; the outer catch maps that to error 101.
                DataInputStream dis = new DataInputStream(request.getInputStream());
                body = new byte[contentLen];
                dis.readFully(body);
                log.debug("Bulk:: Got "+body.length+" bytes of POST data");
            }
        } catch (Exception e) {
            log.error("ERROR101:doGet:Processing POST data",e);
            sendError(101,response);
            return;
        }
        //Get request Params
        try {
            // A missing D makes parseLong throw NumberFormatException as well, so a missing id and
            // a malformed id both answer 101.
            deviceID = Long.parseLong(request.getParameter("D"));
        } catch (NumberFormatException nfe) {
            log.error("Invalid Device ID Format During Online Passcode Request",nfe);
            sendError(101,response);
            return;
        }
        String requested_url = Sanitizer.url(request.getParameter("H"));
        String registered_url = null;
        String registered_url_hash = null;
        String servercode = Sanitizer.domainCode(request.getParameter("S"));
        // query object
        try
        {
            log.debug("PIN :: Recieved " + body.length + " bytes from client.");
            con = PooledConnectionManager.getConnection();
            wEncKeysFactory[] wkeyfactoryOut = new wEncKeysFactory[1];
            // The key object is the return value, and the matching factory comes back through the
            // one-element array.
            domKeys = ServletCrypto.getDomKeyAndFactory(request, con, wkeyfactoryOut);
            wEncKeysFactory wkeyfactory = wkeyfactoryOut[0];
            pstmt = con.prepareStatement("SELECT registered_url, registered_url_hash, id_domain FROM domain WHERE code=?");;
            pstmt.setString(1,servercode);
            ResultSet rs = pstmt.executeQuery();
            // No domain row for the code S gives error 102.
            if (!rs.next())
            {
                log.error("Error102: Cant find the domain client requested: ; requested_url:"+requested_url);
                sendError(102,response);
                return;
            }
            id_domain = rs.getLong("id_domain");
            registered_url = rs.getString("registered_url");
            registered_url_hash = stringUtils.decode(rs.getString("registered_url_hash"));
            // A null hash becomes an empty string so the reply always holds two strings.
            if (registered_url_hash == null)
            {
                registered_url_hash = "";
            }
            pstmt.close();
            
            //Decrypt AESSeed Data:
            byte AESSeed[];
            try{
                // The decrypted payload starts with a 4-byte big-endian length followed by that
                // many seed bytes; for example, 00 00 00 10 followed by 16 bytes gives a 16-byte
                // seed. A crypto failure answers 108, while a short or malformed payload falls to
                // the outer catch and answers 105.
                byte plaintext[] = domKeys.unpackagePayload(body);
                ByteArrayInputStream bais = new ByteArrayInputStream(plaintext);
                DataInputStream dis = new DataInputStream(bais);
                AESSeed = new byte[dis.readInt()];
                dis.read(AESSeed);
            } catch (wCryptoException e) {
                log.error("Error decrypting data in passcode request: @#DATA#@",e);
                sendError(108,response);
                return;
            }
            
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            // The string concatenation writes a null URL as the text null instead of throwing;
            // writeUTF puts a two-byte length before each string.
            dout.writeUTF(""+registered_url);
            dout.writeUTF(""+registered_url_hash);
            // The device key is looked up by device id joined with devicemap; no matching row
            // gives error 101.
            pstmt = con.prepareStatement("select ckey from devices,devicemap where devices.deviceid=devicemap.deviceid and devices.deviceid=?");
            pstmt.setLong(1, deviceID);
            rs = pstmt.executeQuery();
            
            
            if (rs.next())
            {
                byte[] key;
                key = rs.getBytes("ckey");
                log.debug("device key length: "+key.length);
                
                // The URL and hash bytes are packaged first with a key object built from the
                // device key, then AES-encrypted under the seed sent by the client.
                byte[] ciphertext = wkeyfactory.create(key,null).packagePayload(bout.toByteArray());
                ciphertext=AESBlockCrypt.AESEncrypt(AESSeed, ciphertext);
                log.debug("ciphertext length: "+ciphertext.length);
                // dout writes into bout, so after the reset the buffer holds only the ciphertext,
                // which is sent with no length prefix.
                bout.reset();
                dout.write(ciphertext,0,ciphertext.length);
                
                byte data[] = bout.toByteArray();
                
                // The reply carries a fixed image content type and is marked no-store so that it
                // is not cached.
                response.setContentType("image/vnd.wap.wbmp");
                response.setHeader("Cache-Control","must-revalidate, no-store");
                OutputStream out;
                out = response.getOutputStream();
                out.write(data);
                out.close();
                
                log.debug("PIN :: Sent "+data.length+" bytes to client.");
            }
            else
            {
                log.error("Error101: Cant find the key of the device client requested: deviceID:"+deviceID);
                sendError(101,response);
                return;
            }
            log.info("Passcode Request Successful");
            return;
        } catch (wCryptoException wce) {
            log.error("ERROR107:Crypto:Crypto error while generating code",wce);
            sendError(107,response);
            return;
        } catch (Exception e) {
            log.error("ERROR105:doGet:Generating code",e);
            sendError(105,response);
            return;
        } finally {
            // This finally block runs after every return above, so the statement and the pooled
            // connection are released on every path.
            try {
                if (pstmt != null)
                    pstmt.close();
                PooledConnectionManager.closeConnection(con);
            }catch (Exception SQLE) {
                log.debug("Error Closing the db connection",SQLE);
                sendError(105,response);
                return;
            }
        }
    }
    
    /**
     * Writes the code as one byte, the low 8 bits of the int (102 becomes 0x66), and leaves the
     * HTTP status unchanged.
     */
    private void sendError(int code, HttpServletResponse res)
    {
        try {
            OutputStream out = res.getOutputStream();
            out.write(code);
            out.close();
        } catch (IOException ioe) {
            log.debug("Exception writing error reply", ioe);
        }
    }
}
