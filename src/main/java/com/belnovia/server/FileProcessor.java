/*
 * Checks whether a request has multipart content and, if so, parses its parts with Commons
 * FileUpload using a disk-backed item factory. Requests without multipart content get no action
 * and no response output.
 */
package com.belnovia.server;

import java.io.IOException;
import java.util.List;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class FileProcessor extends GenericServlet {
	public void service(ServletRequest reqt, ServletResponse resp)
			throws ServletException, IOException {
		// The cast assumes an HTTP request; any other ServletRequest raises ClassCastException
		// here.
		boolean isMultipart = ServletFileUpload
				.isMultipartContent((HttpServletRequest) reqt);
		// Stays null when the request is not multipart.
		List items = null;
		if (isMultipart) {
			// Create a factory for disk-based file items
			FileItemFactory factory = new DiskFileItemFactory();

			// Create a new file upload handler
			ServletFileUpload upload = new ServletFileUpload(factory);

			// Parse the request
			try {
				items = upload.parseRequest((HttpServletRequest) reqt);
			} catch (FileUploadException ex) {
				// Carries only the message text, so the failure leaves as an unchecked exception
				// without the original cause attached.
				throw new RuntimeException(ex.getMessage());
			}
		}
	}
}
