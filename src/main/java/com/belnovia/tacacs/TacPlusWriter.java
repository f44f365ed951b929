/*
 * Builds a TACACS+ server configuration file from the database: a header with the shared key and
 * accounting log path, the optional global include file, then one user block per user id holding
 * that user's newest code plus the optional per-user include file. Both include files are cached
 * in static fields and reread only when their size or modification time changes. getTacacsSecret
 * caches the key after its first successful query, and write does nothing when the key is null,
 * which is what getTacacsSecret stores when no host of type 3 has a secret.
 */
package com.belnovia.tacacs;

import com.belnovia.util.Config;
import com.belnovia.util.jcrypt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This writes the tacplus password file for users with devicemapped accounts.
 */
public class TacPlusWriter {
	private static final Logger log = LogManager.getLogger();
	/**
	 * The "UNSET" marker separates "never queried" from "queried, no row" (null); once any other
	 * value, null included, is stored, getTacacsSecret returns it without querying again.
	 */
	private static String tacacsSecret = "UNSET";
	/**
	 * Size and modification time seen at the last read of the global include file; together with
	 * the cached contents they let unchanged files skip rereading.
	 */
	private static long globalIncludeFileSize = 0;
	private static long globalIncludeFileDate = 0;
	private static String globalIncludeContents = "";
    private static long userIncludeFileSize = 0;
    private static long userIncludeFileDate = 0;
    private static String userIncludeContents = "";

	/**
	 * Returns the global include file wrapped in begin and end marker lines; when the file is
	 * absent or unreadable the result is just the two markers.
	 */
	private static String getGlobalIncludeContents()
	{
		StringBuffer sb = new StringBuffer(
			"# --- tacacs.local included content begin ---\n");
		try {
			File includeFile = new File(Config.getValue("BASEPATH")+"private/tacacs.local");
			if( includeFile.exists() && includeFile.canRead() )
			{
				// Both length and lastModified must match for a cache hit, so an edit that keeps
				// the same size but changes the timestamp still forces a reread.
				if( (globalIncludeFileSize == includeFile.length()) &&
					(globalIncludeFileDate == includeFile.lastModified()) )
				{
					return globalIncludeContents;
				}

				globalIncludeFileSize = includeFile.length();
				globalIncludeFileDate = includeFile.lastModified();
				BufferedReader br = new BufferedReader(new FileReader(includeFile));
				String line;
				while( (line = br.readLine()) != null )
				{
					sb.append(line).append("\n");
				}
			}
		} catch (FileNotFoundException e) {
			log.error(e,e);
		} catch (IOException e) {
			log.error(e,e);
		}
		// The end marker is also added after a read error, so the returned text always closes the
		// block it opened.
		sb.append("# --- tacacs.local included content end ---\n\n");
		globalIncludeContents = sb.toString();
		return globalIncludeContents;
	}

    private static String getuserIncludeContents()
    {
        // The tab indent is there because this text is inserted inside every user block.
        StringBuffer sb = new StringBuffer(
                "\t# --- tacacs.user included content begin ---\n");
        try {
            File includeFile = new File(Config.getValue("BASEPATH")+"private/tacacs.user");
            if( includeFile.exists() && includeFile.canRead() )
            {
                if( (userIncludeFileSize == includeFile.length()) &&
                        (userIncludeFileDate == includeFile.lastModified()) )
                {
                    return userIncludeContents;
                }

                userIncludeFileSize = includeFile.length();
                userIncludeFileDate = includeFile.lastModified();
                BufferedReader br = new BufferedReader(new FileReader(includeFile));
                String line;
                while( (line = br.readLine()) != null )
                {
                    sb.append(line).append("\n");
                }
            }
        } catch (FileNotFoundException e) {
            log.error(e,e);
        } catch (IOException e) {
            log.error(e,e);
        }
        sb.append("\t# --- tacacs.user included content end ---\n");
        userIncludeContents = sb.toString();
        return userIncludeContents;
    }

	public static void write(String filename, Connection con, String secret) {
		if (secret == null)
			return;
		File tempFile = null;
		try {
			File outputFile = new File(filename);

			// Rows come newest first, so the first row seen for each userid carries its current
			// code and the duplicate check below drops older ones.
			String sql = "select userid,code from curr_codes, usermap "
					   + "where curr_codes.id_devicemap=usermap.id_devicemap "
					   + "order by id_curr_codes DESC"; // newest code per userID comes first
			
			Statement stmt = con.createStatement();
			ResultSet rs = stmt.executeQuery(sql);

			// Create the file if it doesnt exist
			if (!outputFile.exists())
				outputFile.createNewFile();

			if (!outputFile.canWrite()) {
				System.out.println("Can't write tacacs file!");
				throw new IOException("Can't write tacacs file!");
			}

			// Each call rewrites the whole file: it is written beside the old one, with its
			// permissions, and moved over it only when complete, so a failure leaves the old file.
			tempFile = File.createTempFile("tacacs", ".tmp", outputFile.getAbsoluteFile().getParentFile());
			// Gives the new file the old file's permissions; on a filesystem without POSIX
			// attributes this throws and the catch below keeps the old file.
			Files.setPosixFilePermissions(tempFile.toPath(), Files.getPosixFilePermissions(outputFile.toPath()));
			FileWriter fw = new FileWriter(tempFile);

			writeHeader(fw,secret);

			fw.write(getGlobalIncludeContents());

			List<String> writtenUserIDs = new ArrayList<String>();

			// write the DES passwords for the tacplus server
			while (rs.next()) {
				//check to see if we already have an entry for this userid to avoid writing muliple passwords per user.
				String userid = rs.getString("userid").trim();

				// For example rows (alice, newer), (bob, …), (alice, older) produce one alice
				// block with the newer code.
				if (writtenUserIDs.contains(userid))
				{
					continue;
				} else {
					writtenUserIDs.add(userid);
				}

				String code = rs.getString("code").trim();

				fw.write("user = " + userid + " { \n");
				fw.write("\t" + "chap = cleartext " 	+ "\"" + code + "\"" + "\n");
				fw.write("\t" + "pap = cleartext " 	+ "\"" + code + "\"" + "\n");
				fw.write("\t" + "arap = cleartext " + "\"" + code + "\"" + "\n");
				fw.write("\t" + "login = des " 		+ jcrypt.crypt(userid, code) + "\n");
				// Called once per user, but the size and timestamp check means the file is read
				// from disk only when it changes.
				fw.write(getuserIncludeContents());
				fw.write("}" + "\n" + "\n");
			}
			
			fw.write("\n#End of generated config file.\n");

			// Closing flushes buffered output, so the temp file is complete before it replaces the
			// live one.
			fw.close();
			// With ATOMIC_MOVE, readers see either the whole old file or the whole new one; if the
			// move cannot be atomic it throws and the temp file is deleted below.
			Files.move(tempFile.toPath(), outputFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (Exception e) {
			// Any failure is logged and the old file stays in use; the callers go on (TimeCop's
			// loop would end on an exception), and the next call writes the file again.
			log.error(e,e);
			// tempFile is still null when the query or the writability check fails, since both
			// come before the temp file is created.
			if (tempFile != null)
				tempFile.delete();
		}
	}

	private static void writeHeader(FileWriter fw,String secret) throws IOException {
		fw.write(
			"# This file is dynamically written by the WiKID server" +
			"\n# manual changes to this file will be overwritten almost immediately" +
			"\n# You may place content you wish included in this file in "+Config.getValue("BASEPATH")+"private/tacacs.local\n\n"+
			"key = \"" + secret + "\"\n" +
			"accounting file = "+Config.getValue("BASEPATH")+"log/tacacs.accounting.log"+
        	"\n\n"
        );
	}

	/**
	 * Only the first row is used when several hosts match; an exception leaves the value "UNSET",
	 * so the next call queries again.
	 */
	public static String getTacacsSecret(Statement stmt)
	{
		if( ! "UNSET".equals(tacacsSecret))
			return tacacsSecret;

		try {
			ResultSet rs = stmt.executeQuery("select secret from network_client, host_nc_map, host "+
				"where host.id_host=host_nc_map.host and "+
				"network_client.id_nc=host_nc_map.nc and "+
				"host.type=3");

			if( rs.next())
				tacacsSecret = rs.getString("secret").trim();
			else
				tacacsSecret = null;
		} catch (Throwable t) {
			log.error(t,t);
		}
		return tacacsSecret;
	}
}
