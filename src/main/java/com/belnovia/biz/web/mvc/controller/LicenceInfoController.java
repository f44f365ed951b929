/*
 * Renders the licence information page by including one view with a licenceValidationResponse
 * attribute and, when the licence validates, a licUsageInfo attribute. GET and POST behave the
 * same. The installed licence comes from the access control manager. Errors the licence already
 * carries are shown as they are. Otherwise LicenceValidator checks the licence, and usage figures
 * are built from it and from the count of distinct users supplied by UserServiceImpl. Every caught
 * exception becomes a user-facing error instead of a failed request.
 */
package com.belnovia.biz.web.mvc.controller;

import com.belnovia.biz.licence.acm.AccessControlManagerFactory;
import com.belnovia.biz.licence.acm.AccessControlManagerImpl;
import com.belnovia.biz.licence.acm.Licence;
import com.belnovia.biz.licence.acm.exception.NotInitializedException;
import com.belnovia.biz.licence.parser.exception.LicenceParseException;
import com.belnovia.biz.licence.validation.LicenceValidator;
import com.belnovia.biz.licence.validation.exception.ValidationException;
import com.belnovia.biz.server.user.UserServiceImpl;
import com.belnovia.biz.server.user.exception.UserServiceException;
import com.belnovia.biz.utils.DateUtils;
import com.belnovia.biz.web.ValidationResponse;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LicenceInfoController extends HttpServlet {

	private static final Logger log = LogManager.getLogger();

	private UserServiceImpl userService = UserServiceImpl.getInstance();

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		ValidationResponse licenceValidationResponse = new ValidationResponse();

		try {

			AccessControlManagerImpl accessControlManager = (AccessControlManagerImpl) AccessControlManagerFactory.getAccessControlManager();
			// When this reports true, the method returns without setting attributes or including
			// the view, so this servlet writes nothing to the response.
			if (accessControlManager.checkLegacyCert()) {
				return;
			}
			Licence licence = accessControlManager.getLicence();

			// Stored licence errors skip validation and usage info; the view is included here
			// because the return skips the include at the end.
			if (licence.hasErrors()) {
				for (String error : licence.getErrors()) {
					licenceValidationResponse.addError("", "", error);
				}
				request.setAttribute("licenceValidationResponse", licenceValidationResponse);
				request.getRequestDispatcher("views/licenceinfo/licenceInfoView.jsp").include(request, response);
				return;
			}

			LicenceValidator.validate(licenceValidationResponse, licence);
			// Usage info is built only for a licence with no validation errors; if counting users
			// fails, the UserServiceException catch adds an internal error and no licUsageInfo is
			// set.
			if (!licenceValidationResponse.hasErrors()) {
				request.setAttribute("licUsageInfo", getUsageInfo(licence));
			}

		} catch (UserServiceException e) {
			log.error("LicenceInfoController.process() failed: " + e.getMessage(), e);
			licenceValidationResponse.addError("", "", "Internal error occurred, contact support for details");
		} catch (ValidationException e) {
			log.error("Exception while validating licence: " + e.getMessage(), e);
			licenceValidationResponse.addError("", "", "Internal error occurred, contact support for details");
		} catch (NotInitializedException e) {
			// A session attribute limits logging of this exception to once per session;
			// getSession(true) creates the session if needed, so the later getSession() finds it.
			if (request.getSession(true).getAttribute("NIE_LOGGED") == null) {
				log.error(e.getMessage(), e);
				request.getSession().setAttribute("NIE_LOGGED", "TRUE");
			}
			licenceValidationResponse.addError("", "", "No license installed.  Please complete initial server configuration.");
		} catch (LicenceParseException e) {
			log.error(e.getMessage(), e);
			licenceValidationResponse.addError("", "", "Internal error occurred, contact support for details");
		}

		request.setAttribute("licenceValidationResponse", licenceValidationResponse);
		request.getRequestDispatcher("views/licenceinfo/licenceInfoView.jsp").include(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

	/**
	 * Combines the licence threshold and expiry with the live user count; the days left come from
	 * DateUtils.daysBetween, from now to the expiry time in milliseconds.
	 */
	private LicenceUsageInfo getUsageInfo(Licence licence) throws UserServiceException {

		LicenceUsageInfo usageInfo = new LicenceUsageInfo();
		usageInfo.setAllowedUsers(licence.getUsersThreshold());
		usageInfo.setUsedUsers(getQuantityOfUsedUsers());

		usageInfo.setLicExpirationDate(licence.getExpirationDate());
		usageInfo.setLicExpirationDaysLeft(DateUtils.daysBetween(System.currentTimeMillis(), licence.getExpirationDate().getTime()));

		return usageInfo;
	}

	private int getQuantityOfUsedUsers() throws UserServiceException {
		return userService.getQuantityOfEnabledUsers();
	}


	/**
	 * Holder for the view whose values are set once by getUsageInfo.
	 */
	public static class LicenceUsageInfo {

		// current registered and enabled users
		private int usedUsers;
		// how many users are allowed to be registered and enabled
		private int allowedUsers;

		// Licence expiration date
		private Date licExpirationDate;
		// days left to licence expiration
		private int licExpirationDaysLeft;

		public int getUsedUsers() {
			return usedUsers;
		}

		public void setUsedUsers(int usedUsers) {
			this.usedUsers = usedUsers;
		}

		public int getAllowedUsers() {
			return allowedUsers;
		}

		public void setAllowedUsers(int allowedUsers) {
			this.allowedUsers = allowedUsers;
		}

		public Date getLicExpirationDate() {
			return licExpirationDate;
		}

		public void setLicExpirationDate(Date licExpirationDate) {
			this.licExpirationDate = licExpirationDate;
		}

		public int getLicExpirationDaysLeft() {
			return licExpirationDaysLeft;
		}

		public void setLicExpirationDaysLeft(int licExpirationDaysLeft) {
			this.licExpirationDaysLeft = licExpirationDaysLeft;
		}

		/**
		 * Goes negative when more users are counted than allowed: 10 allowed and 12 used give -2.
		 */
		public int getUsersLeft() {
			return allowedUsers - usedUsers;
		}
	}
}
