/*
 * Builds and hands out the one shared AccessControlManagerImpl, initializing it lazily on first
 * request. Initialization loads the IM and CA certificates and parses the licence from the IM
 * certificate. If loading or parsing fails, it passes an empty licence carrying an error message
 * to init instead. It then runs the block-mode check once and logs the checked failures rather
 * than throwing them. The static expirationWarned flag limits the renewal reminder to one per
 * class load.
 */
package com.belnovia.biz.licence.acm;

import com.belnovia.biz.cert.CertificateManager;
import com.belnovia.biz.cert.exception.CertificateManagerException;
import com.belnovia.biz.licence.acm.exception.AccessControlManagerException;
import com.belnovia.biz.licence.parser.LicenceParser;
import com.belnovia.biz.licence.parser.LicenceParserFactory;
import com.belnovia.biz.licence.parser.exception.LicenceParseException;
import com.belnovia.biz.licence.validation.exception.LicenceExpiredException;
import com.belnovia.biz.licence.validation.exception.UsersExceedThresholdException;
import com.belnovia.biz.utils.DateUtils;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AccessControlManagerFactory  { 


	//thread-safe singleton instance because of static initializer
	private static final AccessControlManagerImpl instance = new AccessControlManagerImpl();
	private static final Logger log = LogManager.getLogger();
	
	//keeps state if expiration date warning was already shown
	private static boolean  expirationWarned = false;
	
	
	private AccessControlManagerFactory(){}


	/** @return {@link AccessControlManager} instance */
	public static AccessControlManager getAccessControlManager()
	{
		// Once init has stored a licence, even one with errors, this method does not run
		// initialization again.
		if (!instance.isInitialized()){
			initialize();
		}
		return instance;
	} 
	
	/** 
	 * Initializes access control manager with license from 
	 * LicenceManagementSystem certificate 
	 * 
	 */
	private static void initialize() {
	
		Licence licence = new Licence();

		
		try {
			//get IM and CA certificates
			Certificate certificate = CertificateManager.loadIMCertificate();
			
			X509Certificate caCertificate = (X509Certificate) CertificateManager.loadCACertificate();

			//no CA certificate or vendor-issued CA: leave the manager uninitialized
			if(caCertificate == null || caCertificate.getIssuerDN().getName().contains("CN=ca.vendor.example")){
				// Skipping init leaves isInitialized false, so each later getAccessControlManager
				// call retries this whole sequence.
				return;
			}
			
			LicenceParser parser = LicenceParserFactory
			.getParser();
			
			licence = parser.parseLicence(certificate);
			
		} catch (CertificateManagerException e) {
			log.error("initialize() failed: " + e.getMessage(), e);
			licence.addError("Error while loading IM certificate, check logs for more details");
		} catch (LicenceParseException e) {
			log.error("initialize() failed: " + e.getMessage(), e);		
			licence.addError("Error while extracting license from IM certificate, check logs for more details ");
		}
		
		// Reached after parsing or after either catch, so a failed load still initializes the
		// instance. Its recorded error then makes licence-dependent checks throw
		// InitializedWithErrorsException.
		instance.init(licence);
		
	
		
		try {
			// An error-carrying licence surfaces here as InitializedWithErrorsException and is
			// only logged through the AccessControlManagerException catch.
			instance.checkBlockMode(); //expired or threshold exceeds
			
			//check threshold warning
			// if we have no free users we will not be able to add new users - system will be ready to break
			int availableUsers = instance.getAvailableUsersQuantity(); 

			// Only exactly zero warns: with 10 licensed and 10 enabled users, 10 - 10 = 0 logs
			// this line, and the logged figure is the licence threshold.
			if(availableUsers == 0) {
				int usedUsers = instance.getLicence().getUsersThreshold();
				log.warn("[LICENSE RESTRICTION] Licensed user limit " + usedUsers +" reached: registration of new users is blocked");
			} 
			//expiration warnings
			int daysTillExpiration = DateUtils.daysBetween(System.currentTimeMillis(), instance.getLicenceExpirationDate().getTime()); 
			// Days in (15, 30] log at info level, and anything at 15 or below, including zero or
			// negative, logs at warn; 20 days gives info, 7 gives warn. Either branch sets the
			// flag, so only the first reminder appears.
			if (daysTillExpiration <= 30 && daysTillExpiration > 15 && !expirationWarned) {
				log.info("[LICENSE RESTRICTION] Your license needs to be renewed within " + daysTillExpiration + " days. Visit the Acme Licensing Management System today to avoid service interruption");
				expirationWarned = true;
				
			} else if (daysTillExpiration <= 15 && !expirationWarned) {
				log.warn("[LICENSE RESTRICTION] Your license needs to be renewed within " + daysTillExpiration + " days. Visit the Acme Licensing Management System today to avoid service interruption");
				expirationWarned = true;
			}
		} catch (LicenceExpiredException e) {
			log.error("[LICENSE RESTRICTION] License expired on <" + e.getExpirationDate() + ">: server is running in blocked mode");
		} catch (UsersExceedThresholdException e) {
			log.error("[LICENSE RESTRICTION] Licensed user limit " + e.getAllowed() + " reached with " + e.getActual() + " : server is running in blocked mode");
		} catch (AccessControlManagerException e) {
			log.error(e.getMessage(),e);
		} catch (LicenceParseException e) {
			log.error(e.getMessage(),e);
		}
	}
}
