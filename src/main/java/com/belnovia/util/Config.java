/*
 * A servlet used only for its lifecycle. init loads the main properties file into a static
 * Properties object that all code reads through getValue and getWikidProperties, publishes that
 * object as a servlet context attribute, and then loads the security properties file. destroy
 * shuts down the connection pool. Because the state is static, only the BASEPATH default is
 * visible before init runs. getSecurityValue rereads the security file whenever a requested key is
 * missing.
 */
package com.belnovia.util;

import com.belnovia.db.PooledConnectionManager;

import jakarta.servlet.GenericServlet;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Read the configuration file to load the WiKID properties. Accessible anywhere in the project
 * with a call such as <br>
 * {@code Properties prop = Config.getWikidProperties();}
 * <br>or<br>
 * {@code String property = Config.getValue(<propertyName>);}
 */
public class Config
   extends GenericServlet
{
   /** WiKID Properties object */
   private static Properties WiKIDproperties = new Properties();
   /** Security Properties object */
   private static Properties SecurityProperties = new Properties();

   private static final Logger log = LogManager.getLogger();

   /**
    * Set at class load so getValue("BASEPATH") answers even if init never runs or the file is
    * missing; a BASEPATH in the loaded file replaces it.
    */
   static
   {
      WiKIDproperties.setProperty("BASEPATH", "/opt/WiKID/");
   }

   public void init(ServletConfig servletConfig)
      throws ServletException
   {
      final String fileSeparator = System.getProperty("file.separator");

      // The path under etc/opt is tried first.
      File wikidProps = new File(fileSeparator + "etc" + fileSeparator + "opt" +
                                 fileSeparator + "WiKID" +
                                 fileSeparator + "WiKID.properties");

      // The fallback is chosen without checking that it exists; if it is missing, the
      // FileNotFoundException below handles it.
      if (!wikidProps.exists())
      {
         //fall back to the alternate configuration location
         wikidProps = new File(fileSeparator + "etc" + fileSeparator  + "WiKID" +
               fileSeparator + "WiKID.properties");
      }

      System.out.println("Loading configuration from "+ wikidProps.getAbsolutePath());
      log.debug("wClient(propertiesFile) called ...");

      try (FileInputStream in = new FileInputStream(wikidProps))
      {
         // load adds to the existing object, so keys absent from the file keep their earlier
         // values, such as the BASEPATH default.
         WiKIDproperties.load(in);
      }
      catch(FileNotFoundException e)
      {
         System.out.println("WARNING: Could not load configuration from " + wikidProps.getAbsolutePath() + "\nUsing default BASEDIR of /opt/WiKID/");
      }
      catch(IOException e)
      {
         System.out.println("Error while loading configuration from " + wikidProps.getAbsolutePath() + "\nUsing default BASEDIR of /opt/WiKID/");
      }

      // The context attribute is the same static object, not a copy, so reads through it see the
      // same values as getValue.
      servletConfig.getServletContext().setAttribute("WiKID Properties", WiKIDproperties);

      loadSecurityProperties();
   }

   public static void loadSecurityProperties()
   {
      final String fileSeparator = System.getProperty("file.separator");
      File securityPropsFile = new File(fileSeparator + "etc" + fileSeparator + "WiKID" +
                                         fileSeparator + "security");

      System.out.println("Loading security configuration from " + securityPropsFile.getAbsolutePath());
      log.debug("Loading security configuration from "+ securityPropsFile.getAbsolutePath());

      try (FileInputStream in = new FileInputStream(securityPropsFile))
      {
         SecurityProperties.load(in);

         //remove double quotes from properties if necessary (if file read by property class)
         Enumeration e = SecurityProperties.propertyNames();
         while (e.hasMoreElements())
         {
            String key = (String)e.nextElement();
            String value = SecurityProperties.getProperty(key); // value = "xxx"
            // Strips at most one double quote at the start and one at the end, keeping inner
            // quotes: "abc" becomes abc, "abc becomes abc, and a"b stays a"b.
            value = value.replaceAll("^\"|\"$","");
            SecurityProperties.setProperty(key, value);         // value = xxx
         }
      }
      catch(FileNotFoundException e)
      {
         // On failure, previously loaded security values stay in place.
         System.out.println("WARNING: Could not load configuration from " + securityPropsFile.getAbsolutePath() + "\n");
      }
      catch(IOException e)
      {
         System.out.println("Error while loading configuration from " + securityPropsFile.getAbsolutePath() + "\n");
      }
   }

   public ServletConfig getServletConfig()
   {
      // Returns null rather than the ServletConfig passed to init.
      return null;
   }

   /**
    * Left empty: this servlet handles no requests.
    */
   public void service(ServletRequest servletRequest, ServletResponse servletResponse)
      throws ServletException, IOException
   {
   }

   public String getServletInfo()
   {
      return "WiKID Configuration Loading Servlet";
   }

   public void destroy()
   {
      // Shutting down the pool here ties the database pool's lifetime to this servlet's unloading.
      PooledConnectionManager.shutdown();
   }

   /**
    * gets the properties object
    *
    * @return WiKID Properties object
    */
   public static Properties getWikidProperties()
   {
      // The loaded values become the defaults of a new Properties object, so getProperty on it
      // sees them while its own table starts empty; setProperty on it does not change the shared
      // values.
      return new Properties(WiKIDproperties);
   }

   /**
    * gets a security property, reloading the security file if the key is missing
    *
    * @return the property value, or null if not set
    */
   public static String getSecurityValue(String key)
   {
      String value = SecurityProperties.getProperty(key);
      if (value == null){
         // Every lookup of a key absent from the file rereads the whole file, so a missing key
         // costs a file read on each call.
         loadSecurityProperties();
         value = SecurityProperties.getProperty(key);
      }
      return value;
   }

   /**
    * gets a WiKID property
    *
    * @return the property value, or null if not set
    */
   public static String getValue(String key)
   {
      // Unlike getSecurityValue, this never reloads; a missing key simply yields null.
      return WiKIDproperties.getProperty(key);
   }
}
