/*
 * Turns a Licence and the live count of enabled users into warnings and errors on a
 * ValidationResponse, rather than throwing for licence problems. Both entry points run the expiry
 * check and then the user-count check. The private checks signal trouble with exceptions, which
 * the entry points catch and translate into messages. validate allows a five-day grace period
 * after expiry and warns about near expiry. validateBeforeInstallCert treats any expiry as an
 * error and accepts a user count that equals the threshold. A failure to count users is not caught
 * and leaves as ValidationException.
 */
package com.belnovia.biz.licence.validation;

import com.belnovia.biz.licence.acm.Licence;
import com.belnovia.biz.licence.validation.exception.LicenceExpiredException;
import com.belnovia.biz.licence.validation.exception.LicenceNotValidException;
import com.belnovia.biz.licence.validation.exception.UsersExceedThresholdException;
import com.belnovia.biz.licence.validation.exception.ValidationException;
import com.belnovia.biz.server.user.UserServiceImpl;
import com.belnovia.biz.server.user.exception.UserServiceException;
import com.belnovia.biz.utils.DateUtils;
import com.belnovia.biz.web.ValidationResponse;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Validates licence.
 * 
 */
public class LicenceValidator {

    public static final String LICENCE_NOT_VALID_ERROR_CODE = "LICENCE_NOT_VALID_ERROR_CODE";
    public static final String LICENCE_EXPIRED_ERROR_CODE = "LICENCE_EXPIRED_ERROR_CODE";
    public static final String USERS_EXCEED_THRESHOLD_ERROR_CODE = "USERS_EXCEED_THRESHOLD_ERROR_CODE";
    
    public static final String SYSTEM_ERROR_CODE = "SYSTEM_ERROR_CODE";
    
    /**
     * Inclusive limit: a licence with 30 or fewer days left gets a renewal warning.
     */
    private static final int CHECK_DAYS_TILL_LICENCE_EXPIRATION_DAYS = 30;

    private static final Logger log = LogManager.getLogger();
    
    
    /**
     * Messages accumulate on validationResponse. The expiry messages are added before the user
     * count is queried, so a ValidationException from the user service leaves them in place.
     */
    public static void validate(ValidationResponse validationResponse, Licence licence) throws ValidationException {
        // first check that licence not expired
        try {
            checkLicenceNotExpired(licence);
            
            // license is fine, check if expired soon
            int daysTillExpiration = getDaysTillLicenceExpiration(licence);
            // Example: if getDaysTillLicenceExpiration yields 12, then 12 <= 30 adds a warning
            // naming 12 days, while 45 adds nothing. This warning reuses
            // LICENCE_EXPIRED_ERROR_CODE.
            if (daysTillExpiration <= CHECK_DAYS_TILL_LICENCE_EXPIRATION_DAYS) {
                validationResponse.addWarn("errorField", LICENCE_EXPIRED_ERROR_CODE,
                    "Your license needs to be renewed within " + daysTillExpiration + " days. " 
                    + "Visit the WiKID Licensing Management System today to avoid service interruption");
            }
            
        } catch (LicenceExpiredException e) {
            // 5 days grace period before ceasing all functions
            if (System.currentTimeMillis() >= e.getExpirationDate().getTime() + TimeUnit.DAYS.toMillis(5)) {
                // Expiry 6 days ago: 6 >= 5 adds this error, and because of the else-if no warning
                // is added as well.
                validationResponse.addError("errorField", LICENCE_EXPIRED_ERROR_CODE,
                        "Your license has expired and your server has ceased functioning. Please visit the WiKID Licensing Management System to renew, or uninstall the software.");

            // warn once the licence has been expired for 1 day
            } else if (System.currentTimeMillis() >= e.getExpirationDate().getTime() + TimeUnit.DAYS.toMillis(1)) {
                    // Expiry 3 days ago gives only a warning; during the first day after expiry
                    // nothing is added.
                    validationResponse.addWarn("errorField", LICENCE_EXPIRED_ERROR_CODE,
                            "Your license has expired. Please visit the WiKID Licensing Management System to renew.");
            }
        }
        
        try {
            checkUsersNotReachedThreshold(licence);
        } catch (UsersExceedThresholdException e) {
            // check if cannot create any new users
            if (e.getActual() > e.getAllowed()) {
                // Example: 402 enabled users against 400 allowed gives this error, asking to
                // delete 2 users.
                validationResponse.addError("errorField", USERS_EXCEED_THRESHOLD_ERROR_CODE,
                        "You do not have sufficient user licenses. Used " + e.getActual() + " of " + e.getAllowed()
                        + " allowed. Delete " + (e.getActual() - e.getAllowed()) + " users or purchase another licence");
            }
            // check if cannot create any more users (reached threshold)
            if (e.getActual() == e.getAllowed()) {
                // Exactly 400 of 400 gives only a warning, because the threshold check also throws
                // on equality; this branch and the one above never both apply.
                validationResponse.addWarn("errorField", USERS_EXCEED_THRESHOLD_ERROR_CODE,
                        "You do not have sufficient user licenses to add more users. Please visit the WiKID Licensing Management System today for more seats.");
            }
            
        }
    }
    
    // validates the licence at install-cert
    public static void validateBeforeInstallCert(ValidationResponse validationResponse, Licence licence) throws ValidationException {
        // first check that licence not expired
        try {
            checkLicenceNotExpired(licence);
        } catch (LicenceExpiredException e) {
            log.error(e.getMessage());
            // There is no grace period here: any moment past the expiry date is an error.
            validationResponse.addError("errorField", LICENCE_EXPIRED_ERROR_CODE,
                    "Your license has already expired on " + e.getExpirationDate());
        }
        
        try {
            checkUsersNotReachedThreshold(licence);
        } catch (UsersExceedThresholdException e) {
            // actual exceeds allowed -- error
            if (e.getActual() > e.getAllowed()) {
                log.error(e.getMessage());
                // A user count equal to the threshold adds nothing here, whereas validate warns.
                validationResponse.addError("errorField", USERS_EXCEED_THRESHOLD_ERROR_CODE,
                        "" + e.getAllowed() + " users allowed, but found " + e.getActual() + " in system");
            }
        }
    }

    /** throws exception if the passed Licence object is not valid: does not contain all needed data */
    private static void validateLicenceObject(Licence licence) throws LicenceNotValidException {
        if (licence == null) {
            throw new LicenceNotValidException("'licence' should not be null");
        }
        if (licence.getExpirationDate() == null) {
            throw new LicenceNotValidException("'licence.expirationDate' should not be null");
        }
        // A threshold of 0 or less is rejected; with allowed at 0, the actual >= allowed check
        // would fire for any user count.
        if (licence.getUsersThreshold() < 1) {
            throw new LicenceNotValidException("'licence.usersThreshold' should be positive int");
        }
    }
    
    // throws if the number of enabled users has reached the licensed threshold
    private static void checkUsersNotReachedThreshold(Licence licence) throws ValidationException, UsersExceedThresholdException {
        int actual = getQuantityOfUsedUsers();
        int allowed = licence.getUsersThreshold();
        // Equality counts as reached, so 400 enabled of 400 throws; callers compare the two values
        // again to choose between a warning and an error.
        if (actual >= allowed) {
            throw new UsersExceedThresholdException(actual, allowed);
        }
    }
    
    private static int getAvailableUsersQuantity(Licence licence) throws ValidationException {        
        // Goes negative once more users are enabled than licensed, for example 400 - 402 = -2;
        // each call queries the user service again.
        return licence.getUsersThreshold() - getQuantityOfUsedUsers();
    }
    
    private static void checkLicenceNotExpired(Licence licence) throws LicenceExpiredException {
        // The check is strictly after, so at the exact expiry millisecond the licence still counts
        // as valid. The licence and its expiration date must be non-null.
        if (new Date().after(licence.getExpirationDate())) {
            throw new LicenceExpiredException(licence.getExpirationDate());
        }

    }
    
    // returns the number of days left until the licence expires
    private static int getDaysTillLicenceExpiration(Licence licence) {
        return DateUtils.daysBetween(System.currentTimeMillis(), licence.getExpirationDate().getTime());
    }
    
    private static boolean isLicenceExpiredIn(Licence licence, int days) {

        Date expirationDate = licence.getExpirationDate();
        Date checkDate = new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(days));

        // Example: with days = 30, the result is true when the licence expires before now plus 30
        // days.
        return checkDate.after(expirationDate);
    }
    
    private static int getQuantityOfUsedUsers() throws ValidationException {
        try {
            UserServiceImpl userService = UserServiceImpl.getInstance();
            return userService.getQuantityOfEnabledUsers();
        } catch (UserServiceException e) {
            log.error("getQuantityOfUsedUsers() error: " + e.getMessage(), e);
            throw new ValidationException(e.getMessage(), e);
        }
    }
}
