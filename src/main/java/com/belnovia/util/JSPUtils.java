package com.belnovia.util;

import jakarta.servlet.ServletRequest;

import java.util.Vector;

/*
 *
 * This is a helper class to check and see if any fields are missing
 *
 */

public class JSPUtils {
  /**
	 * Checks the fields listed in the RequiredFields parameter of a form
	 * @param req the request holding the form values
	 * @return Vector the labels of the missing or invalid fields
	 */
	public static Vector gotRequiredFields(ServletRequest req) {
		// An empty vector means every listed field was present and valid.
		Vector<String> missing = new Vector<String>();
		//check to see if the list is null and return here if it is
		if (req.getParameter("RequiredFields") == null) {
			return missing;
		}
		
		String[] required;
		try {
			//split the list up 
			required = req.getParameter("RequiredFields").split(",");
			//split the names of the fields and label to show
			String[] param;
			for (int i = 0; i < required.length; i++) {
				// Each entry is name=label, with "#num" on the label when the value must parse as
				// a long. For example, "age=Age#num" reports "Age" when the field is empty and
				// "Age Must Be Numeric" for "12a".
				param = required[i].split("=");
				param[0] = param[0].trim();
				//check for null.  If the value=#numeric and that's null it's not valid
				if ((req.getParameter(param[0]) == null || req.getParameter(param[0].trim()).isEmpty()) && param[1].endsWith("#num")) {
					missing.add(param[1].substring(0, param[1].indexOf("#num")));
				} else if (req.getParameter(param[0]) == null || req.getParameter(param[0].trim()).isEmpty()) {
					// field must be a label =value if it wasn't #numberic
					missing.add(param[1]);
				//if the field has the #num ending
				} else if (param[1].endsWith("#num")) {
					try {
						//try converting it to a long.  Add it on a failure
						Long.parseLong(req.getParameter(param[0]));
					} catch (NumberFormatException e) {
						missing.add(param[1].substring(0, param[1].indexOf("#num")) + " Must Be Numeric");
					}
				}

			}
		} catch (Exception e) {
			// Any exception ends the scan, and the labels gathered up to that point are still
			// returned.
			e.printStackTrace();
		}

		return missing;
	}
  
}
