/*
 * Runs the background clean-up daemon. Construction applies a one-time expiry patch and loads
 * reEnableHours and a secret for tacacs.conf; main then starts run on its own thread. run first
 * starts an IPC listener thread whose callbacks answer stop, restart, status and log-reload
 * requests. It then loops about once a second, deleting expired codes (expiring matching AD
 * passwords on side threads), stale key exchanges and temporary registration codes, and rewriting
 * tacacs.conf when codes were removed. The volatile status and running fields are the state shared
 * between the loop and the IPC thread.
 */
package com.belnovia.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.belnovia.ad.ADConnectionParameters;
import com.belnovia.db.PooledConnectionManager;
import com.belnovia.log.LogUtil;
import com.belnovia.server.ipc.IpcTx;
import com.belnovia.server.ipc.WikidIPCCallback;
import com.belnovia.server.ipc.WikidIPCListener;
import com.belnovia.tacacs.TacPlusWriter;
import com.belnovia.util.Config;
import com.belnovia.util.stringUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TimeCop implements Runnable, WiKIDDaemon
{

	private static final Logger log = LogManager.getLogger();

	/**
	 * Read once in the constructor through TacPlusWriter.getTacacsSecret and passed to every
	 * tacacs.conf rewrite.
	 */
	private static String secret = "";

	// The interval to re-enable disabled devices and users.
	static int reEnableHours = -1;

	/**
	 * Milliseconds per hour, used by doEnables to turn reEnableHours into a cutoff time.
	 */
	static final int HOUR = 3600000;

	private static WikidIPCListener ipcListener;
	/**
	 * Read by the IPC status callback on another thread; it moves from Initializing to Running,
	 * then to Stopping or Stopped.
	 */
	private static volatile String status;

	public static boolean DEBUG = false;
	/**
	 * Cleared by stop from the IPC thread; the loop tests it only at the top of each pass, so a
	 * pass already under way, including its one-second sleep, finishes first.
	 */
	private static volatile boolean running = true;

	private static Thread ipcThread;
	private static final Gson gson = new GsonBuilder().create();
	private static TimeCop timecop;
	@SuppressWarnings("unused")
	private static Thread mainThread;

	/**
	 * The patch runs first. A failure reading reEnableHours is only logged and leaves -1, while an
	 * SQLException outside that lookup aborts construction, which main logs before starting no
	 * thread.
	 */
	public TimeCop()
	{
		status = "Initializing";

		applyExpirationPatch();

		Connection connection = null;
		try
		{
			connection = PooledConnectionManager.getConnection();
			System.out.println("Using TimeCop database connections to: " + connection.getMetaData().getURL());

			try
			{
				// Get the config value for re-enabling disabled users and
				// devices
				PreparedStatement enableValuePS = connection.prepareStatement("select value from parms1to1 where key=?");
				enableValuePS.setString(1, "reEnableHours");
				ResultSet rs = enableValuePS.executeQuery();
				if (rs.next())
				{
					reEnableHours = Integer.parseInt(rs.getString("value"));
				}
				rs.close();
				enableValuePS.close();

			}
			catch (Exception e)
			{
				log.error("Error getting value for re-enabling disabled users.  " + "Disabled users and devices will not be automatically re-enabled.", e);
			}

			Statement stmt = connection.createStatement();
			secret = TacPlusWriter.getTacacsSecret(stmt);
			stmt.close();
		}
		catch (SQLException e)
		{
			log.error("unable to create statement during process startup", e);
			throw new RuntimeException(e);
		}
		finally
		{
			PooledConnectionManager.closeConnection(connection);
		}
	}

	public static void main(String[] args)
	{

		try
		{
			timecop = new TimeCop();
			mainThread = new Thread(timecop);
			mainThread.setName("TimeCop Main");
			mainThread.start();

		}
		catch (Exception t)
		{
			log.error(t);
		}

	}

	private void startIPC()
	{
		WikidIPCCallback wikidIPCCallback = new WikidIPCCallback()
		{
			@Override
			public IpcTx stop(IpcTx tx)
			{
				log.info("Stopping");
				System.out.println("TimeCop received IPC stop signal.");
				tx.setData("TimeCop Stopping");
				// timecop is assigned in main before run starts, and so before this listener
				// exists.
				timecop.stop();
				return tx;
			}

			@Override
			public IpcTx restart(IpcTx tx)
			{
				log.info("Restarting");
				return tx;
			}

			@Override
			public IpcTx status(IpcTx tx)
			{
				log.info("Status");

				tx.setData(status);
				return tx;
			}

			@Override
			public IpcTx reloadLog(IpcTx tx)
			{
				// With no payload the log configuration is reloaded from file; otherwise the
				// payload is a JSON object of string pairs passed to LogUtil.updateCurrentLoggers.
				if (tx.getData() == null)
				{
					LogUtil.reloadLogConfig();
					log.info("Log configuration reloaded from file.");
				}
				else
				{
					@SuppressWarnings("serial")
					Type mapType = new TypeToken<HashMap<String, String>>()
					{
					}.getType();
					HashMap<String, String> updates = gson.fromJson(tx.getData(), mapType);
					LogUtil.updateCurrentLoggers(updates);
					log.info("Log configuration updated.");
				}

				return tx;
			}

		};
		ipcListener = new WikidIPCListener(WikidIPCListener.TIMECOP, wikidIPCCallback);
		ipcThread = new Thread(ipcListener);
		ipcThread.setName("TimeCop IPC");
		ipcThread.start();
	}

	/**
	 * Only the IPC thread is interrupted; the clean-up thread sees running cleared at its next
	 * loop check.
	 */
	@Override
	public void stop()
	{
		status = "Stopping";
		running = false;
		ipcListener.stop();
		ipcThread.interrupt();
	}

	@Override
	public void run()
	{
		// The listener starts on the clean-up thread, so IPC is served only once run begins.
		startIPC();

		status = "Running";

		Statement stmt;
		boolean said = false;
		int counter = 0;
		Thread t = Thread.currentThread();
		
		Connection connection = null;
		
		try
		{
			
 
		while (running)
		{
			// A fresh pooled connection is taken for each pass and returned at its end; the outer
			// finally returns whichever one was held when an exception ended the loop.
			connection = PooledConnectionManager.getConnection();
			if (!said)
			{
				log.info("TimeCop Daemon Process Running...");
				System.out.println("TimeCop Daemon Process Running...");
			}
			said = true;
			if (DEBUG)
				log.debug("TimeCop: checking for expired codes ...");
			int deleted = 0;

			PreparedStatement deleteCodeStmt = null;
			PreparedStatement queryCodesStmt = null;
			ResultSet expiredCodes = null;

			try
			{
				// The delete repeats the expiry test, so deleted counts only rows still expired
				// when removed by id.
				String deleteQuery = "delete from curr_codes where expire < 'now' and id_curr_codes=?";
				deleteCodeStmt = connection.prepareStatement(deleteQuery);

				if (deleteCodeStmt == null)
				{
					log.error("Unable to setup statement for deleting codes!");
					throw new RuntimeException("Unable to setup statement for deleting codes!");
				}

				// Left joins keep codes that have no device, user or domain row; their use_ad is
				// SQL NULL, which getBoolean reads as false, so they skip the AD step.
				String query = "select cc.*, um.userid, dm.domainid, d.use_ad, d.ad_host, d.ad_basedn, d.ad_principal, d.ad_credentials, d.is_ad_reset from curr_codes cc left join devicemap dm USING (id_devicemap) left join usermap um USING (id_devicemap) left join domain d ON (dm.domainid=d.id_domain) where cc.expire < 'now'";

				queryCodesStmt = connection.prepareStatement(query);

				if (queryCodesStmt == null)
				{
					log.error("Unable to query for codes!");
					throw new RuntimeException("Unable to query for codes!");
				}

				expiredCodes = queryCodesStmt.executeQuery();

				if (expiredCodes == null)
				{
					log.error("Error while checking for expired codes!");
					throw new RuntimeException("Error while checking for expired codes!");
				}

				while (expiredCodes.next())
				{
					if (DEBUG)
						log.debug("handling an expired code");

					/**
					 * Delete by id
					 */
					int id_cc = expiredCodes.getInt("id_curr_codes");
					String userid = expiredCodes.getString("userid");
					deleteCodeStmt.setInt(1, id_cc);
					deleted += deleteCodeStmt.executeUpdate();

					/**
					 * BEGIN AD Credential Expiration
					 */
					try
					{
						if (DEBUG)
							log.debug("checking for an AD code to expire");

						// AD expiry runs only for domains with use_ad set and is_ad_reset clear;
						// each code gets its own thread, so the loop does not wait on the
						// directory.
						if (expiredCodes.getBoolean("use_ad") && !expiredCodes.getBoolean("is_ad_reset"))
						{
							if (DEBUG)
								log.debug("expiring an AD code");
							String ad_host = expiredCodes.getString("ad_host");
							String ad_basedn = expiredCodes.getString("ad_basedn");
							String ad_principal = expiredCodes.getString("ad_principal");
							String ad_credentials = expiredCodes.getString("ad_credentials");

							ad_host = stringUtils.decode(ad_host);
							ad_basedn = stringUtils.decode(ad_basedn);
							ad_principal = stringUtils.decode(ad_principal);
							ad_credentials = stringUtils.decode(ad_credentials);

							ADConnectionParameters adcp = new ADConnectionParameters(ad_host, ad_basedn, ad_principal, ad_credentials);

							if (adcp != null)
							{
								if (DEBUG)
									log.debug("AD connection setup");
								// Facility to expire the WiKID pass in Active
								// Directory immediately
								ExpirePasswordInAD ep = new ExpirePasswordInAD(adcp, userid);
								t = new Thread(ep);
								t.setName("TimeCop Expire AD");
								t.start();

								if (DEBUG)
									log.debug("ExpirePasswordInAD thread fired off");
							}
							else
							{
								log.warn("Unable to setup AD connection to expire existing passcodes");
							}
						}
					}
					catch (Exception ex)
					{
						// A failure for one code is logged, and the loop goes on to the next code.
						log.error("Unable to expire AD credentials", ex);
						log.error(ex, ex);
					}
					/**
					 * END AD Credential Expiration
					 */

				}
				if (deleted > 0 && DEBUG)
				{
					log.debug("done looping through expired codes, deleted = " + String.valueOf(deleted));
				}
			}
			catch (Exception ex)
			{
				// Errors here are logged, and the pass continues to the key-exchange and temp-code
				// clean-up; an SQLException from those later steps instead ends the loop through
				// the outer catch.
				log.error("Error while handling expired codes: " + ex.getMessage(), ex);
			}
			finally
			{
				if (deleteCodeStmt != null)
					deleteCodeStmt.close();
				if (queryCodesStmt != null)
					queryCodesStmt.close();
				if (expiredCodes != null)
					expiredCodes.close();
			}

			// Key exchanges older than one minute are removed on every pass.
			PreparedStatement kxExpirePs = connection.prepareStatement("delete from key_exchange where creation < (NOW()::timestamp - interval '1 minute')");

			kxExpirePs.execute();
			kxExpirePs.close();

			stmt = connection.createStatement();
			// tacacs.conf under BASEPATH is rewritten only when this pass removed codes.
			if (deleted > 0)
			{
				if (DEBUG)
					log.debug("TimeCop: codes expired!");
				TacPlusWriter.write(Config.getValue("BASEPATH") + "private/tacacs.conf", stmt.getConnection(), secret);
			}
			stmt.execute("delete from tempregcodes where expiration < 'now'");

			// The test uses the value from before the increment, so with counter starting at 0 the
			// block first runs on pass 601 and then resets; passes 1202, 1803 and so on follow,
			// about every ten minutes given the one-second sleep.
			if (counter++ == 600)
			{
				stmt.execute("delete from devices where init_expire < 'now'");
				stmt.execute("delete from devicemap where init_expire < 'now'");
				// -1, the default when nothing was read, turns re-enabling off.
				if (reEnableHours != -1)
					doEnables(stmt.getConnection());
				counter = 0;
			}
			stmt.close();
			PooledConnectionManager.closeConnection(connection);
			// An InterruptedException here ends the loop through its own catch, which logs a
			// normal finish.
			Thread.sleep(1000);
		}

	}
	catch (SQLException sqle)
	{
		log.fatal("FATAL SQL ERROR in TimeCop Daemon Process.");
		sqle.printStackTrace();
		running = false;
	}
	catch (InterruptedException ie)
	{
		running = false;
		log.info("TimeCop Daemon Process Done.");
		System.out.println("TimeCop Daemon Process Done.");
	}
	catch (Exception ex)
	{
		log.error("TimeCop error!", ex);
	}
	finally
	{
		// STATUS tells that the clean-up has ended, until an IPC STOP ends the process.
		status = "Stopped";
		PooledConnectionManager.closeConnection(connection);
	}
}

	// Re-enable users and devices that have been disabled longer than
	// reEnableHours
	private static void doEnables(Connection connection) throws SQLException
	{

		// Users and devices disabled before this time are re-enabled
		Date now = new Date();
		// The long cast keeps hours times HOUR from overflowing int. For example, 24 hours gives
		// 86,400,000 ms, so anything disabled more than a day ago goes back to status 1.
		Date reEnableDateLine = new Date(now.getTime() - ((long) reEnableHours * HOUR));

		// Both tables use the same cutoff; only rows with status 0 and an earlier disable_date
		// change.
		PreparedStatement devicemapEnablePS = connection.prepareStatement("update devicemap set status=1 where status=0 and disable_date<?");
		devicemapEnablePS.setTimestamp(1, new java.sql.Timestamp(reEnableDateLine.getTime()));
		devicemapEnablePS.execute();
		devicemapEnablePS.close();

		PreparedStatement usermapEnablePS = connection.prepareStatement("update usermap set status=1 where status=0 and disable_date<?");
		usermapEnablePS.setTimestamp(1, new java.sql.Timestamp(reEnableDateLine.getTime()));
		usermapEnablePS.execute();
		usermapEnablePS.close();
	}

	/**
	 * One-time patch to extend device expiration dates; a marker file records
	 * that it has run.
	 */
	private static void applyExpirationPatch()
	{
		// The marker's existence alone skips the patch, so deleting the file makes the patch run
		// again at the next start.
		File doneFile = new File("/opt/WiKID/log/expDone");
		if (doneFile.exists())
			return;

		Connection pgConnection = null;
		try
		{
			pgConnection = PooledConnectionManager.getConnection();

			long now = new Date().getTime();
			// This single expiry, a fixed millisecond offset from now, is written to every row.
			long expire = now + 561600000000L;
			System.out.println("Date extending to: " + new Date(expire));

			PreparedStatement userSelect = pgConnection.prepareStatement("select id_devicemap from full_usermap");
			PreparedStatement deviceSelect = pgConnection.prepareStatement("select deviceid from full_devicemap where id_devicemap=?");
			PreparedStatement devMapUpdt = pgConnection.prepareStatement("update full_devicemap set init_expire=? where id_devicemap=?");
			PreparedStatement deviceUpdt = pgConnection.prepareStatement("update devices set init_expire=? where deviceid=?");

			ResultSet usersRS = userSelect.executeQuery();
			// Each full_usermap row extends its devicemap entry and, when a device is found, the
			// first matching device.
			while (usersRS.next())
			{
				long id_devicemap = usersRS.getLong(1);

				deviceSelect.setLong(1, id_devicemap);

				ResultSet deviceRS = deviceSelect.executeQuery();
				if (deviceRS.next())
				{
					long deviceid = deviceRS.getLong(1);

					deviceUpdt.setTimestamp(1, new Timestamp(expire));
					deviceUpdt.setLong(2, deviceid);
					deviceUpdt.execute();
				}
				deviceRS.close();
				devMapUpdt.setTimestamp(1, new Timestamp(expire));
				devMapUpdt.setLong(2, id_devicemap);
				devMapUpdt.execute();
			}
			usersRS.close();
			userSelect.close();
			deviceSelect.close();
			devMapUpdt.close();
			deviceUpdt.close();
			// The marker is created only after every update, so an SQLException leaves none and
			// the patch runs again on the next start.
			doneFile.createNewFile();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			System.out.println("Application of device expiration patch (TimeCop) failed.");
		}
		catch (IOException e)
		{
			System.err.println("Could not create flag file for expiration patch: " + doneFile.getAbsolutePath() + "\n Patch may be run each server start. \n" + "Exception: " + e.getLocalizedMessage());
		}
		finally
		{
			PooledConnectionManager.closeConnection(pgConnection);
		}

	}

}
