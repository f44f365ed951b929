/*
 * Serves the page for installing an IM certificate and handles its form. A POST goes through three
 * stages in order, and each one forwards back to the install view with its own request attribute
 * when it records errors: non-empty b64cert and pp parameters, then installing the certificate
 * through CertificateManager, then parsing and validating the licence it contains. Only when all
 * three pass is the licence handed to the access control manager and the success view shown.
 */
package com.belnovia.biz.web.mvc.controller;

import com.belnovia.biz.cert.CertificateManager;
import com.belnovia.biz.cert.exception.CertificateManagerException;
import com.belnovia.biz.cert.exception.IdentityMatchException;
import com.belnovia.biz.cert.exception.PasswordInvalidException;
import com.belnovia.biz.licence.acm.AccessControlManagerFactory;
import com.belnovia.biz.licence.acm.AccessControlManagerImpl;
import com.belnovia.biz.licence.acm.Licence;
import com.belnovia.biz.licence.parser.LicenceParser;
import com.belnovia.biz.licence.parser.LicenceParserFactory;
import com.belnovia.biz.licence.parser.exception.LicenceParseException;
import com.belnovia.biz.licence.validation.LicenceValidator;
import com.belnovia.biz.licence.validation.exception.ValidationException;
import com.belnovia.biz.web.ValidationResponse;

import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.security.cert.Certificate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InstallIMCertController extends HttpServlet {

	private static final Logger log = LogManager.getLogger();

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		RequestDispatcher dispatcher = request.getRequestDispatcher("views/configuration/installIMCertView.jsp");
		dispatcher.forward(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		ValidationResponse certValidationResponse = new ValidationResponse();

		// The method fills the response it is given, so its return value is not needed here.
		validateIncomingParameters(request, certValidationResponse);
		if (certValidationResponse.hasErrors()) {
			request.setAttribute("certValidationResponse", certValidationResponse);
			request.getRequestDispatcher("views/configuration/installIMCertView.jsp").forward(request, response);
			return;
		}

		AccessControlManagerImpl accessControlManager = (AccessControlManagerImpl) AccessControlManagerFactory.getAccessControlManager();
		Certificate cert = null;
		try {

			// Each failure maps to a message under the empty field name. A bad key store password
			// gets a fixed text, and IdentityMatchException shows its own message. Other
			// certificate failures are logged, and the message points to the logs.
			cert = CertificateManager.installIMCertificate(request.getParameter("b64cert"), request.getParameter("pp"));

		} catch (PasswordInvalidException e) {
			certValidationResponse.addError("", "", "Password for key storage invalid");
		} catch (CertificateManagerException e) {
			log.error("InstallIMCertController.post() failed: " + e.getMessage(), e);
			certValidationResponse.addError("", "", "Error while loading IM certificate, check logs for more details");
		} catch (IdentityMatchException e) {
			certValidationResponse.addError("", "", e.getMessage());
		}

		// Returning here matters because cert stays null after any caught failure and must not
		// reach the parser.
		if (certValidationResponse.hasErrors()) {
			request.setAttribute("certValidationResponse", certValidationResponse);
			request.getRequestDispatcher("views/configuration/installIMCertView.jsp").forward(request, response);
			return;
		}

		ValidationResponse licenceValidationResponse = new ValidationResponse();
		Licence licence = null;
		try {

			// Getting licence info based on found cert

			LicenceParser certParser = LicenceParserFactory.getParser();

			// Errors reach licenceValidationResponse either through the validator, which is given
			// that response, or through the catches below.
			licence = certParser.parseLicence(cert);

			// Validating licence parsed from cert before installing it

			LicenceValidator.validateBeforeInstallCert(licenceValidationResponse, licence);

		} catch (LicenceParseException e) {
			log.error("InstallIMCertController.post() failed: " + e.getMessage(), e);
			licenceValidationResponse.addError("", "", "Error while extracting licence from IM certificate, check logs for more details");
		} catch (ValidationException e) {
			log.error("Exception while validating licence: " + e.getMessage(), e);
			licenceValidationResponse.addError("", "", "Error while validating licence, check logs for more details");
		}

		// Licence problems go under the attribute licenceValidationResponse, separate from the
		// certificate stage's attribute name.
		if (licenceValidationResponse.hasErrors()) {
			request.setAttribute("licenceValidationResponse", licenceValidationResponse);
			request.getRequestDispatcher("views/configuration/installIMCertView.jsp").forward(request, response);
		} else {
			// Runs only when installation and licence validation both recorded no errors.
			accessControlManager.init(licence);//cert can be imported
			request.getRequestDispatcher("views/configuration/installIMCertSuccessView.jsp").forward(request, response);
		}
	}

	/**
	 * Adds an error keyed by the parameter name for each missing or empty value, so both problems
	 * are reported in one pass; an absent parameter and an empty string are treated alike.
	 */
	private ValidationResponse validateIncomingParameters(HttpServletRequest request, ValidationResponse validationResponse) {

		String certBody = request.getParameter("b64cert");
		String ksPass = request.getParameter("pp");

		if (certBody == null || certBody.isEmpty()) {
			validationResponse.addError("b64cert", "", "Incoming certificate body should not be empty");
		}

		if (ksPass == null || ksPass.isEmpty()) {
			validationResponse.addError("pp", "", "Password should not be empty");
		}

		return validationResponse;
	}
}
