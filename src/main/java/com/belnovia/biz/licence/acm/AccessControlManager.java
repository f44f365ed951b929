package com.belnovia.biz.licence.acm;

import com.belnovia.biz.licence.acm.exception.AccessControlManagerException;
import com.belnovia.biz.licence.acm.exception.NotInitializedException;
import com.belnovia.biz.licence.parser.exception.LicenceParseException;
import com.belnovia.biz.licence.validation.exception.LicenceExpiredException;
import com.belnovia.biz.licence.validation.exception.UsersExceedThresholdException;

/**
 * 
 * Used for checking if access to API's is allowed
 */
public interface AccessControlManager {

	/** 
	 * Checks if current user can add additional user(s) to the system, 
	 * By now checks if there is free users in license. 
	 * @throws LicenceParseException 
	 * 
	 * @throws LicenceExpiredException if the license is expired long time ago see {@link AccessControlManagerImpl#DAYS_BEFORE_BLOCKING_AFTER_LIC_EXPIRATION}
	 * @throws UsersExceedThresholdException if all users for the license are consumed
	 * @throws AccessControlManagerException in any other not-documented case
	 */
	public void checkCanAddUser() throws LicenceExpiredException, UsersExceedThresholdException, AccessControlManagerException, LicenceParseException;
	
	/**
	 * Checks if system is in block mode (equals to checkLicenceNotExpired() && checkUsersNotExceedThreshold())
	 * @throws LicenceParseException 
	 * 
	 * @throws LicenceExpiredException if the license is expired long time ago see {@link AccessControlManagerImpl#DAYS_BEFORE_BLOCKING_AFTER_LIC_EXPIRATION}
	 * @throws UsersExceedThresholdException if current users were more then licensed
	 * @throws AccessControlManagerException in any other not-documented case
	 */
	public void checkBlockMode() throws LicenceExpiredException, AccessControlManagerException, UsersExceedThresholdException, LicenceParseException;
	/**
	 * 
	 * @throws UsersExceedThresholdException if all users for the license are consumed
	 * @throws AccessControlManagerException in any other not-documented case
	
	 */
	public void checkUsersNotExceedThreshold() throws UsersExceedThresholdException, AccessControlManagerException;

	/**
	 * Get get number of free users in the licence
	 *  @throws AccessControlManagerException in any other not-documented case
	 *  @return number of free users in licence
	 */
	public int getAvailableUsersQuantity() throws AccessControlManagerException;
	/**
	 * Checks if license has expired long time ago, see {@link AccessControlManagerImpl#DAYS_BEFORE_BLOCKING_AFTER_LIC_EXPIRATION}
	 * @throws LicenceExpiredException if the license is expired long time ago see {@link AccessControlManagerImpl#DAYS_BEFORE_BLOCKING_AFTER_LIC_EXPIRATION}
	 * @throws AccessControlManagerException in any other not-documented case
	 */
	public void checkLicenceNotExpired() throws LicenceExpiredException, AccessControlManagerException;

	/**
	 * Checks if license is expired in {@code days}
	 * @param days -amount of days 
	 * @throws AccessControlManagerException in any other not-documented case
	 * @return true if expired after {@code days}
	 */
	public boolean isLicenceExpiredIn(int days) throws AccessControlManagerException;
	
	/**
	 * Returns the licence taken for license file.
	 * @return {@link Licence}
	 * @throws NotInitializedException if instance was not initialized with license object. 
	 */
	public Licence getLicence() throws NotInitializedException;
}
