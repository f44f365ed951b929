/*
 * Moves rows older than a cutoff out of the access, le and tomcat_log tables into tab-separated
 * text files under /tmp and deletes those rows from the database. It also dumps, in full and
 * without deleting anything, the lookup tables whose ids the le rows reference, so the archived
 * ids stay readable. The nine files are then zipped into the archive directory under the
 * configured base path and the temporary files are removed. archive returns true only if the zip
 * exists afterwards. listDepotFiles and getDiskspaceInfo report the archive directory's contents
 * and disk usage.
 */
package com.belnovia.util;

import com.belnovia.db.PooledConnectionManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Archiver
{
   private static final Logger log = LogManager.getLogger();
   /**
    * The cutoff is bound as a string against the timestamp and ts columns, so its format must be
    * one the database compares correctly with them.
    */
   String archiveEndDate;
   /**
    * Resolved from Config's BASEPATH when the object is constructed, so it uses the default base
    * path if the configuration was never loaded.
    */
   File archiveDir = new File(Config.getValue("BASEPATH") + "log/ARCHIVE");

   public Archiver(String[] args)
   {
      // Requires at least one argument; main checks this before constructing.
      archiveEndDate = args[0];
   }

   public boolean archive()
   {
      Connection con = null;
      try
      {
         con = PooledConnectionManager.getConnection();
         // This plain statement is reused for the lookup queries below; each new executeQuery on
         // it closes the result set it returned before.
         Statement stmt = con.createStatement();
         File httpFile = new File("/tmp/WiKID-Archive-HTTP-" + archiveEndDate + ".log");
         FileWriter httpFW = new FileWriter(httpFile);
         PreparedStatement accessSelect = con.prepareStatement("select * from access " +
               "where timestamp < ? " +
               "order by timestamp asc");
         accessSelect.setString(1, archiveEndDate);
         ResultSet rs = accessSelect.executeQuery();
         // Writes only the first 11 columns of each row, tab-separated and newline-terminated; a
         // SQL NULL is written as the text "null".
         while (rs.next())
         {
            StringBuffer sb = new StringBuffer();
            sb.append(rs.getString(1) + "\t");
            sb.append(rs.getString(2) + "\t");
            sb.append(rs.getString(3) + "\t");
            sb.append(rs.getString(4) + "\t");
            sb.append(rs.getString(5) + "\t");
            sb.append(rs.getString(6) + "\t");
            sb.append(rs.getString(7) + "\t");
            sb.append(rs.getString(8) + "\t");
            sb.append(rs.getString(9) + "\t");
            sb.append(rs.getString(10) + "\t");
            sb.append(rs.getString(11) + "\n");
            httpFW.write(sb.toString());
            httpFW.flush();
         }

         // Uses the same predicate as the select, so the rows removed are the ones just written to
         // the file.
         PreparedStatement accessDelete = con.prepareStatement("delete from access where timestamp < ?");
         accessDelete.setString(1, archiveEndDate);
         accessDelete.execute();
         httpFW.close();

         File appFile = new File("/tmp/WiKID-Archive-APP-" + archiveEndDate + ".log");
         FileWriter appFW = new FileWriter(appFile);
         // Unlike the other log queries this orders by id_le, not by time, so the file follows
         // insertion-id order.
         PreparedStatement leSelect = con.prepareStatement("select id_le,id_lm,id_domain,id_devices,id_nc,id_usermap,id_letype," +
               "severity,ts,data,admin from le " +
               "where ts < ? " +
               "order by id_le asc");
         leSelect.setString(1, archiveEndDate);
         rs = leSelect.executeQuery();
         while (rs.next())
         {
            StringBuffer sb = new StringBuffer();
            sb.append(rs.getString(1) + "\t");
            sb.append(rs.getString(2) + "\t");
            sb.append(rs.getString(3) + "\t");
            sb.append(rs.getString(4) + "\t");
            sb.append(rs.getString(5) + "\t");
            sb.append(rs.getString(6) + "\t");
            sb.append(rs.getString(7) + "\t");
            sb.append(rs.getString(8) + "\t");
            sb.append(rs.getString(9) + "\t");
            sb.append(rs.getString(10) + "\t");
            sb.append(rs.getString(11) + "\n");
            appFW.write(sb.toString());
            appFW.flush();
         }

         appFW.close();
         // Here the file is closed before the delete runs, the reverse of the access table's
         // order.
         PreparedStatement leDelete = con.prepareStatement("delete from le where ts < ?");
         leDelete.setString(1, archiveEndDate);
         leDelete.execute();
         // Logged once the access and le deletions are done; the tomcat_log deletion below is not
         // covered by this message.
         log.info("Pre-" + archiveEndDate + " logs archived");

         File appFileLM = new File("/tmp/WiKID-Archive-APP-LM-" + archiveEndDate + ".log");
         FileWriter appFWLM = new FileWriter(appFileLM);
         // Lookup tables are dumped whole, with no cutoff, and are never deleted.
         rs = stmt.executeQuery("select id_lm,lm from lm order by id_lm asc");
         while (rs.next())
         {
            StringBuffer sb = new StringBuffer();
            sb.append(rs.getString(1) + "\t");
            sb.append(rs.getString(2) + "\n");
            appFWLM.write(sb.toString());
            appFWLM.flush();
         }
         appFWLM.close();

         File appFileDomain = new File("/tmp/WiKID-Archive-APP-Domain-" + archiveEndDate + ".log");
         FileWriter appFWDomain = new FileWriter(appFileDomain);
         rs = stmt.executeQuery("select id_domain, code, name, ddname from full_domain order by id_domain asc");
         while (rs.next())
         {
            StringBuffer sb = new StringBuffer();
            sb.append(rs.getString(1) + "\t");
            sb.append(rs.getString(2) + "\t");
            sb.append(rs.getString(3) + "\t");
            sb.append(rs.getString(4) + "\n");
            appFWDomain.write(sb.toString());
            appFWDomain.flush();
         }
         appFWDomain.close();

         File appFileDevices = new File("/tmp/WiKID-Archive-APP-Devices-" + archiveEndDate + ".log");
         FileWriter appFWDevices = new FileWriter(appFileDevices);
         rs = stmt.executeQuery("select id_devices,deviceid from full_devices order by id_devices asc");
         while (rs.next())
         {
            StringBuffer sb = new StringBuffer();
            sb.append(rs.getString(1) + "\t");
            sb.append(rs.getString(2) + "\n");
            appFWDevices.write(sb.toString());
            appFWDevices.flush();
         }
         appFWDevices.close();

         File appFileNC = new File("/tmp/WiKID-Archive-APP-NC-" + archiveEndDate + ".log");
         FileWriter appFWNC = new FileWriter(appFileNC);
         rs = stmt.executeQuery("select id_nc,name from full_network_client order by id_nc asc");
         while (rs.next())
         {
            StringBuffer sb = new StringBuffer();
            sb.append(rs.getString(1) + "\t");
            sb.append(rs.getString(2) + "\n");
            appFWNC.write(sb.toString());
            appFWNC.flush();
         }
         appFWNC.close();

         File appFileUsermap = new File("/tmp/WiKID-Archive-APP-Usermap-" + archiveEndDate + ".log");
         FileWriter appFWUsermap = new FileWriter(appFileUsermap);
         rs = stmt.executeQuery("select id_usermap,userid from full_usermap order by id_usermap asc");
         while (rs.next())
         {
            StringBuffer sb = new StringBuffer();
            sb.append(rs.getString(1) + "\t");
            sb.append(rs.getString(2) + "\n");
            appFWUsermap.write(sb.toString());
            appFWUsermap.flush();
         }
         appFWUsermap.close();

         File appFileLEType = new File("/tmp/WiKID-Archive-APP-LEType-" + archiveEndDate + ".log");
         FileWriter appFWLEType = new FileWriter(appFileLEType);
         rs = stmt.executeQuery("select id_letype, type from letype order by id_letype asc");
         while (rs.next())
         {
            StringBuffer sb = new StringBuffer();
            sb.append(rs.getString(1) + "\t");
            sb.append(rs.getString(2) + "\n");
            appFWLEType.write(sb.toString());
            appFWLEType.flush();
         }
         appFWLEType.close();

         File tomcatFile = new File("/tmp/WiKID-Archive-APPSRVR-" + archiveEndDate + ".log");
         FileWriter tomcatFW = new FileWriter(tomcatFile);
         PreparedStatement tomcatSelect = con.prepareStatement("select * from tomcat_log " +
               "where ts < ? " +
               "order by ts asc");
         tomcatSelect.setString(1, archiveEndDate);
         rs = tomcatSelect.executeQuery();
         while (rs.next())
         {
            StringBuffer sb = new StringBuffer();
            // Writes column 2 before column 1, so each line is in the reverse of the table's
            // column order.
            sb.append(rs.getString(2) + "\t");
            sb.append(rs.getString(1) + "\n");
            tomcatFW.write(sb.toString());
            tomcatFW.flush();
         }

         PreparedStatement tomcatDelete = con.prepareStatement("delete from tomcat_log where ts < ?");
         tomcatDelete.setString(1, archiveEndDate);
         tomcatDelete.execute();
         tomcatFW.close();

         // mkdir creates only the last directory; if its parent is missing it fails silently and
         // opening the zip below throws IOException.
         if (!archiveDir.isDirectory())
            archiveDir.mkdir();

         // This array sets the order of entries inside the zip.
         File files[] = new File[]{httpFile, appFile, appFileLM, appFileDomain, appFileDevices, appFileNC, appFileUsermap, appFileLEType, tomcatFile};

         byte buf[] = new byte[1024];
         int len;
         // A second run with the same cutoff overwrites the earlier zip of that name.
         String outFilename = Config.getValue("BASEPATH") + "log/ARCHIVE/WiKID-Log-Archive-" + archiveEndDate + ".zip";

         try
         {
            int i = 0;
            ZipOutputStream out =
                  new ZipOutputStream(new FileOutputStream(outFilename));
            out.setLevel(Deflater.BEST_COMPRESSION);
            for (i = 0; i < files.length; i++)
            {
               FileInputStream in = new FileInputStream(files[i]);
               out.putNextEntry(new ZipEntry(files[i].getName()));

               // Copies in chunks of up to 1024 bytes until read returns -1. For example, a
               // 2500-byte file is copied as 1024, 1024 and 452 bytes.
               while ((len = in.read(buf)) > 0)
               {
                  out.write(buf, 0, len);
               }

               out.closeEntry();
               in.close();
            }

            out.close();
            // The text files are deleted only after the zip is closed, and each delete result is
            // ignored.
            for (i = 0; i < files.length; i++)
               files[i].delete(); //delete source files once the archive is written
         }
         catch(IOException e)
         {
            //the source files stay for the rows already deleted
            e.printStackTrace();
            return false;
         }

         // Success means only that the zip file is present, not that every entry was written
         // completely.
         return new File(outFilename).exists();   //return success if achive exists
      }
      catch(Exception e)
      {
         // Any SQL or I/O failure before the zip step also returns false, but deletions already
         // executed are not undone here.
         e.printStackTrace();
         return false;
      }
      finally
      {
         // The pooled connection is released whichever way archive exits.
         PooledConnectionManager.closeConnection(con);
      }
   }

   public static void main(String[] args)
   {
      if (args.length < 1)
      {
         System.out.println("Usage: Archiver endDate");
         System.exit(1);
      }

      // The boolean result is discarded, so the process exit status does not reflect success.
      new Archiver(args).archive();
   }

   /**
    * @return the contents of the archive directory
    */
   public static File[] listDepotFiles()
   {
      File archiveDir = new File(Config.getValue("BASEPATH") + "log/ARCHIVE");
      // Returns null, not an empty array, when the directory does not exist.
      return archiveDir.listFiles();
   }

   public static String[] getDiskspaceInfo()
   {
      try
      {
         // df -P prints its POSIX format: one header line, then one line per filesystem, here only
         // the root filesystem.
         BufferedReader dfReader = new BufferedReader(
               new InputStreamReader(Runtime.getRuntime().exec("/bin/df -P /").getInputStream()));
         // Returns the header and the root filesystem line; either element is null if the command
         // printed fewer lines.
         return new String[]{dfReader.readLine(), dfReader.readLine()};
      }
      catch(java.io.IOException ex)
      {
         return null;
      }
   }
}
