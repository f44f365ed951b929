/*
 * Answers licence questions against a LicenceInfo built from the Licence given to init, plus the
 * enabled-user count from the user service. Most checks first require init to have run, then
 * reject a licence that carries errors, and only then compare dates or counts. When
 * private/WiKID4CA.cer is absent under BASEPATH, checkCanAddUser and checkBlockMode return at
 * once. The user-count rule is split: the threshold check fails at used >= allowed, while block
 * mode fails only at used > allowed.
 */
package com.belnovia.biz.licence.acm;

import com.belnovia.biz.licence.acm.exception.AccessControlManagerException;
import com.belnovia.biz.licence.acm.exception.InitializedWithErrorsException;
import com.belnovia.biz.licence.acm.exception.NotInitializedException;
import com.belnovia.biz.licence.parser.exception.LicenceParseException;
import com.belnovia.biz.licence.validation.exception.LicenceExpiredException;
import com.belnovia.biz.licence.validation.exception.LicenceNotValidException;
import com.belnovia.biz.licence.validation.exception.UsersExceedThresholdException;
import com.belnovia.biz.server.user.UserServiceImpl;
import com.belnovia.biz.server.user.exception.UserServiceException;
import com.belnovia.util.Config;

import java.io.File;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is an implementation of {@link AccessControlManager}
 * Use {@link AccessControlManagerFactory#getAccessControlManager()} to get instance.
 */
public class AccessControlManagerImpl implements AccessControlManager{

	/**
	 * Null until init runs; isInitialized rests entirely on this null test.
	 */
	private LicenceInfo  licence;
	/**
	 * Fetched once when the instance is constructed, which happens when the factory class loads.
	 */
	private final UserServiceImpl userService = UserServiceImpl.getInstance();
	/** 
	 * How many days app will work after expiration date
	 * Used by {@link #checkBlockMode()} and {@link #checkLicenceNotExpired()}
	 */
	public static final int DAYS_BEFORE_BLOCKING_AFTER_LIC_EXPIRATION = 5;
	
	private static final Logger log = LogManager.getLogger();
	
	/** Initializes this instance. Used by factory */
	public void init(Licence licence) { 
		this.licence = map(licence);
	}
	
	@Override
	public void checkCanAddUser() throws LicenceExpiredException,  AccessControlManagerException, UsersExceedThresholdException, LicenceParseException {
		
		// Legacy installations skip every check, even the initialization test, so this method
		// returns without throwing for them.
		boolean certType = checkLegacyCert();
		
		if(certType){
			return;
		}
		
		checkInitialized();
		checkBlockMode();
		checkLicenceHasNoErrors();
			
		// Unlike block mode, this rejects a full licence too: with 10 allowed and 10 enabled users
		// it throws, refusing an eleventh.
		checkUsersNotExceedThreshold();		
			
	}
	
	/**
	 * Treats the installation as legacy when private/WiKID4CA.cer is missing
	 * @return true if WiKID4CA.cer does not exist
	 */
	public boolean checkLegacyCert() throws LicenceParseException{
		
	// Only the newer file decides the result. BASEPATH is joined directly with private/, so it
	// must end in a separator.
	File newCertFile = new File(Config.getValue("BASEPATH") + "private/" + "WiKID4CA.cer");
	File oldCertFile = new File(Config.getValue("BASEPATH") + "private/" + "WiKIDCA.cer");
	
	
	if (newCertFile.exists()) {
		return false;
		
	}
	else return true;
	}
	@Override
	public void checkBlockMode() throws LicenceExpiredException,  AccessControlManagerException, UsersExceedThresholdException, LicenceParseException {
		
		boolean certType = checkLegacyCert();
		
		if(certType){
			return;
		}
		
		checkInitialized();
		// A full licence (used == allowed) is tolerated here and only a true overrun blocks: 11
		// enabled users against 10 allowed rethrows, while 10 against 10 is swallowed.
		try {
			checkUsersNotExceedThreshold();
		} catch (UsersExceedThresholdException e) {
			//if current users were more then licensed - block mode turns on
			if (e.getActual() > e.getAllowed()) {
				throw e;
			}
		}
		
		checkLicenceHasNoErrors();
		// Runs after the count check, so an overrun is reported ahead of expiry when both hold.
		checkLicenceNotExpired();
	}
	
	@Override
	public void checkUsersNotExceedThreshold() throws UsersExceedThresholdException, AccessControlManagerException {
		checkInitialized();
		checkLicenceHasNoErrors();
		
		int actual = getQuantityOfUsedUsers();
		int allowed = licence.getUsersThreshold();
		if (actual >= allowed) {
			throw new UsersExceedThresholdException(actual, allowed); 
		}
	}
	
	@Override
	public int getAvailableUsersQuantity() throws AccessControlManagerException {
		checkInitialized();
		checkLicenceHasNoErrors();
		
		// Can go negative when enabled users exceed the threshold, for example 10 - 12 = -2; each
		// call queries the user service afresh.
		return licence.getUsersThreshold() - getQuantityOfUsedUsers();
		
	}
	
	@Override
	public void checkLicenceNotExpired() throws LicenceExpiredException,  AccessControlManagerException {
		
		checkLicenceNotExpired(DAYS_BEFORE_BLOCKING_AFTER_LIC_EXPIRATION);

	}
	/**
	 * Checks if license expired + {@code daysFromExpiration}.
	 * @param daysFromExpiration
	 * @throws LicenceExpiredException
	 * @throws AccessControlManagerException
	 * @see #checkLicenceNotExpired()
	 */
	private void checkLicenceNotExpired(int daysFromExpiration) throws LicenceExpiredException,  AccessControlManagerException {

		checkInitialized();
		checkLicenceHasNoErrors();
		
		// With the default 5 days, this throws only once the clock passes the expiration instant
		// plus 432,000,000 ms; being exactly equal still passes.
		if (System.currentTimeMillis() > licence.getExpirationDate().getTime() + TimeUnit.DAYS.toMillis(daysFromExpiration)) {
			
			throw new LicenceExpiredException(licence.getExpirationDate());
			
		}
		
	}
	
	@Override
	public boolean isLicenceExpiredIn(int days) throws AccessControlManagerException {

		checkInitialized();
		checkLicenceHasNoErrors();
		
		Date expirationDate = licence.getExpirationDate();
		
		Date checkDate = new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(days));

		// The comparison is strict: days = 0 returns true only if expiry already lies in the past,
		// and negative days look back from now.
		return checkDate.after(expirationDate); 
		
	}
	

	@Override
	public Licence getLicence() throws NotInitializedException {
		checkInitialized();
		// Builds a new Licence from the stored fields rather than returning the internal
		// LicenceInfo. Errors are not checked, so a licence with errors comes back as is.
		return map(licence);
	}
	
	public boolean isInitialized(){
	return 	licence != null;
	}

	public Date getLicenceExpirationDate() throws AccessControlManagerException {
		checkInitialized();
		checkLicenceHasNoErrors();
		return licence.getExpirationDate();
	}
	
	
	private void checkLicenceHasNoErrors() throws InitializedWithErrorsException {
		// A null and an empty error list both count as no errors.
		if (licence.getErrors()!=null && !licence.getErrors().isEmpty()){
			throw new InitializedWithErrorsException(licence.getErrors());
		}
	}
	
	private void checkInitialized() throws NotInitializedException {
		//Do not check licence.errors here
		if (!isInitialized()){
			throw new NotInitializedException("AccessControlManagerImpl was not initialized with license");
		}
	}
	
	private void validateLicenceObject(Licence licence) throws LicenceNotValidException {
		if (licence == null) {
			throw new LicenceNotValidException("'license' should not be null");
		}

		if (licence.getExpirationDate() == null) {
			throw new LicenceNotValidException("'license.expirationDate' should not be null");
		}

		if (licence.getUsersThreshold() < 1) {
			throw new LicenceNotValidException("'license.usersThreshold' should be positive int");
		}

	}
	
	private int getQuantityOfUsedUsers() throws AccessControlManagerException {
		try {
			// UserServiceException is logged and rewrapped, so callers only deal with
			// AccessControlManagerException.
			return userService.getQuantityOfEnabledUsers();
		} catch (UserServiceException e) {
			log.error("getQuantityOfUsedUsers() error: " + e.getMessage(), e);
			throw new AccessControlManagerException(e.getMessage(), e);
		}
	}
	
	private Licence map(LicenceInfo licenceInfo){
		Licence licence = new Licence();
		licence.setUsersThreshold(licenceInfo.getUsersThreshold());
		licence.setExpirationDate(licenceInfo.getExpirationDate());
		licence.setErrors(licenceInfo.getErrors());
		return licence;
	}
	
	/**
	 * Copies only the threshold, expiration date and error list, which are the fields the checks
	 * read.
	 */
	private LicenceInfo map(Licence licence) {
		LicenceInfo licenceInfo = new LicenceInfo();
		licenceInfo.setUsersThreshold(licence.getUsersThreshold());
		licenceInfo.setExpirationDate(licence.getExpirationDate());
		licenceInfo.setErrors(licence.getErrors());
		return licenceInfo;
	}
}
