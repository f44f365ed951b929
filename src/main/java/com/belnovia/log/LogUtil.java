/*
 * Reads and changes the log4j2 logger configuration of the running process, loads it from or saves
 * it to XML files, and asks two other processes over IPC to reload. Each runtime change edits the
 * Configuration of the current LoggerContext and then calls updateLoggers, so existing loggers
 * pick up the new settings. Every logger built by createLogger has additivity false and a
 * reference to the appender named by DB_APPENDER_REF. Loading replaces every named logger with the
 * Logger elements read from a file by JDOM. Saving rebuilds those elements from memory and writes
 * the file after moving the old one to a backup path.
 */
package com.belnovia.log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belnovia.server.ipc.WikidIPCListener;
import com.belnovia.server.ipc.wIPCClient;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class LogUtil {

  private static final Logger log = LogManager.getLogger();
  private static final Gson gson = new GsonBuilder().create();

  /**
   * createLogger looks this name up in the active configuration, so an appender with this name
   * must be defined there.
   */
  public static final String DB_APPENDER_REF = "Database";
  public static final String LOG4J_RUN_CONFIG = "/etc/WiKID/log4j2.xml";
  public static final String LOG4J_FACTORY_CONFIG = "/etc/WiKID/log4j2.xml.factory";
  public static final String LOG4J_BACKUP_CONFIG = "/etc/WiKID/log4j2.xml.backup";

  /**
   * Get a snapshot of the current logging configuration in-memory
   *
   * @return Map<String, String>
   */
  public static Map<String, String> getLoggerMap() {
    Map<String, LoggerConfig> currentLoggers = getCurrentLoggers();
    Map<String, String> m = new HashMap<>();

    for (String name : currentLoggers.keySet()) {
      LoggerConfig l = currentLoggers.get(name);

      // The root logger has an empty name and is skipped here. Each entry maps a logger name to
      // its level text, for example "DEBUG".
      if (l.getLevel() == null || name.isEmpty()) continue;
      else m.put(l.getName(), l.getLevel().toString());
    }
    return m;
  }

  /**
   * Get the collection of loggers currently in-use
   *
   * @return Map<String, LoggerConfig>
   */
  private static Map<String, LoggerConfig> getCurrentLoggers() {

    // The cast needs the log4j-core implementation behind LogManager, because the Configuration
    // API belongs to core.
    LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
    Configuration config = ctx.getConfiguration();

    return config.getLoggers();
  }

  public static void addLogger(String loggerName, String loggerLevel) {

    LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
    Configuration config = ctx.getConfiguration();

    LoggerConfig newLogger = createLogger(loggerName, loggerLevel, config);
    config.addLogger(loggerName, newLogger);
    ctx.updateLoggers();
  }

  public static void updateCurrentLoggers(Map<String, String> updates) {

    LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
    Configuration config = ctx.getConfiguration();

    for (String loggerName : updates.keySet()) {
      // Level names are upper-cased, so "debug" works. getLoggerConfig returns the nearest
      // ancestor's config for a name that has none of its own, so an unknown name changes that
      // ancestor, for example the root.
      config.getLoggerConfig(loggerName).setLevel(Level.getLevel(updates.get(loggerName).toUpperCase()));
    }

    ctx.updateLoggers();
  }

  public static void deleteLogger(String loggerName) {

    LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
    Configuration config = ctx.getConfiguration();

    config.removeLogger(loggerName);
    ctx.updateLoggers();
  }

  /**
   * For a name without its own config, this returns the nearest ancestor's config.
   */
  public static LoggerConfig getLogger(String loggerName) {

    LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
    Configuration config = ctx.getConfiguration();

    return config.getLoggerConfig(loggerName);
  }

  private static LoggerConfig createLogger(String loggerName, String loggerLevel, Configuration config) {
    // Level.getLevel returns null for an unknown name, which leaves the new logger without a level
    // of its own.
    Level lvl = Level.getLevel(loggerLevel.toUpperCase());
    AppenderRef[] ara = {AppenderRef.createAppenderRef(DB_APPENDER_REF, null, null)};
    LoggerConfig newLogger = LoggerConfig.createLogger(false, lvl, loggerName, "false", ara, null, config, null);
    newLogger.addAppender(config.getAppender(DB_APPENDER_REF), null, null);
    return newLogger;
  }

  /**
   * Returns false when the file is missing or unreadable, since getConfig then returns null and
   * replaceRunningConfig fails on it, or when any exception occurs.
   */
  public static boolean loadStartup() {
    try {
      Document doc = getConfig("current");
      return replaceRunningConfig(doc);
    } catch (Exception e) {
      return false;
    }
  }

  public static boolean loadFactory() {
    try {
      Document doc = getConfig("factory");
      return replaceRunningConfig(doc);
    } catch (Exception e) {
      return false;
    }
  }

  public static void updateIpcLoggers() {
    signalIpcRefresh(getLoggerMap());
  }

  /**
   * A null map sends a null payload. Each process is contacted in its own try, so a failed
   * connection to the first does not stop the second. Only IOException is caught.
   */
  public static void signalIpcRefresh(Map<String, String> updates) {

    String loggersJson = null;

    if (updates != null) {
      loggersJson = gson.toJson(updates);
    }

    // TimeCop process IPC port
    try {
      wIPCClient.ipcCommand(WikidIPCListener.TIMECOP, "RELOAD", loggersJson);
    } catch (IOException e) {
      log.warn("IPC connection to TimeCop process failed.  Logging configuration was not updated.");
    }

    // wAuth process IPC port
    try {
      wIPCClient.ipcCommand(WikidIPCListener.WAUTH, "RELOAD", loggersJson);
    } catch (IOException e) {
      log.warn("IPC connection to wAuth process failed.  Logging configuration was not updated.");
    }

  }

  public static void reloadLogConfig() {
    LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
    ctx.reconfigure();
  }

  /**
   * Unlike getLoggerMap, this also includes the root logger, under its empty name.
   */
  public static Map<String, String> exportLoggerConfig() {
    Map<String, String> export = new HashMap<>();
    Map<String, LoggerConfig> loggers = getCurrentLoggers();
    for (String loggerName : loggers.keySet()) {
      LoggerConfig logger = loggers.get(loggerName);
      export.put(logger.getName(), logger.getLevel().name());
    }
    return export;
  }

  /**
   * Every named logger is removed before the map's entries are added. The root logger stays,
   * because clearLoggers skips the empty name.
   */
  public static void importLoggerConfig(Map<String, String> loggers) {
    LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
    Configuration config = ctx.getConfiguration();

    clearLoggers(config);

    for (String loggerName : loggers.keySet()) {
      config.addLogger(loggerName, createLogger(loggerName, loggers.get(loggerName), config));
    }
    ctx.updateLoggers();
  }

  private static boolean replaceRunningConfig(Document doc) {

    try {
      // The file must have root, then Loggers, then Logger elements. The list is read before
      // clearLoggers runs, so a document without Loggers fails here and the running loggers stay
      // unchanged.
      List<Element> loggersInFile = doc.getRootElement().getChild("Loggers").getChildren("Logger");

      LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
      Configuration config = ctx.getConfiguration();

      clearLoggers(config);

      for (Element loggerElem : loggersInFile) {
        config.addLogger(loggerElem.getAttributeValue("name"), createLogger(loggerElem.getAttributeValue("name"), loggerElem.getAttributeValue("level"), config));
      }
      ctx.updateLoggers();
    } catch (Exception e) {
      return false;
    }


    return true;
  }

  private static void clearLoggers(Configuration config) {
    // The root logger's config has an empty name and is never removed.
    Set<String> loggerNames = config.getLoggers().keySet();

    for (String loggerName : loggerNames) {
      if (!loggerName.isEmpty()) config.removeLogger(loggerName);
    }
  }


  /**
   * Only the Logger children of Loggers are rebuilt. Root and the rest of the file are kept as
   * read from the live file.
   */
  public static boolean saveCurrent() throws SQLException {

    Document doc = getConfig("current");
    Element rootElem = doc.getRootElement();
    Element loggersElem = rootElem.getChild("Loggers");

    loggersElem.removeChildren("Logger");

    int indexOfRootLogTag = loggersElem.indexOf(loggersElem.getChild("Root"));
    Map<String, LoggerConfig> currentLoggers = getCurrentLoggers();

    for (String loggerName : currentLoggers.keySet()) {
      LoggerConfig l = currentLoggers.get(loggerName);

      if (l.getLevel() == null || l.getName().isEmpty())
        continue;

      // add
      Element newLogger = new Element("Logger");
      newLogger.setAttribute("name", l.getName());
      newLogger.setAttribute("level", l.getLevel().toString());
      newLogger.setAttribute("additivity", "false");
      // add AppenderRef
      newLogger.addContent(new Element("AppenderRef").setAttribute("ref", DB_APPENDER_REF));

      // The index is computed once, so each new Logger is inserted at the same position before
      // Root. Later loggers therefore land ahead of earlier ones.
      loggersElem.addContent(indexOfRootLogTag - 1, newLogger);
    }

    return writeNewConfig(doc);
  }

  private static Document getConfig(String type) {
    Document doc = null;
    try {
      SAXBuilder sax = new SAXBuilder();
      // External general and parameter entities are turned off, so the parser does not pull entity
      // content from outside this file.
      sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
      sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      File loggerFile = null;
      // A type other than "current" or "factory", or a missing or unreadable file, makes this
      // return null. Parse and read errors are only logged.
      if ("current".equals(type)) {
        loggerFile = new File(LOG4J_RUN_CONFIG);
      } else if ("factory".equals(type)) {
        loggerFile = new File(LOG4J_FACTORY_CONFIG);
      }
      if (loggerFile != null && loggerFile.exists() && loggerFile.canRead())
        doc = sax.build(new FileReader(loggerFile));
    } catch (JDOMException | IOException e) {
      log.error(e, e);
    }

    return doc;
  }

  /**
   * Steps run in this order: delete the old backup, rename the live file to the backup, create an
   * empty live file, then write the document.
   */
  private static boolean writeNewConfig(Document doc) throws SQLException {

    File backupFile = new File(LOG4J_BACKUP_CONFIG);
    File liveFile = new File(LOG4J_RUN_CONFIG);
    try {
      // This condition is true only when the backup exists and is not writable. Likewise, the
      // live-file check below is true only when the live file exists and is not writable.
      if (backupFile.exists() && (!backupFile.exists() || !backupFile.canWrite()))
        return false;
      else
        backupFile.delete();

      if (liveFile.exists() && (!liveFile.exists() || !liveFile.canWrite()))
        return false;
      else
        liveFile.renameTo(backupFile);

      // If the live file still exists, for example because the rename did not take place,
      // createNewFile returns false and nothing is written.
      if (!liveFile.createNewFile())
        return false;

      XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
      outputter.output(doc, new FileWriter(liveFile));

      return true;
    } catch (IOException e) {
      log.error(e, e);
    }

    return false;
  }
}
