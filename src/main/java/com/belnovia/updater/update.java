package com.belnovia.updater;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class update extends HttpServlet {

	public void doGet(final HttpServletRequest request,
			final HttpServletResponse response) throws IOException,
			ServletException {
		doPost(request, response);
	}

	public void doPost(final HttpServletRequest request, final HttpServletResponse response)
			throws IOException, ServletException {
		Runtime rt = Runtime.getRuntime();
		Process p = rt.exec(new String[] {
				"/usr/local/build/update_server/webexec.pl",
				String.valueOf(request.getQueryString()), "2>&1" });

		OutputStream pout = p.getOutputStream();

		Enumeration headers = request.getHeaderNames();
		String key;
		String headerline = "";

		// Pass along request headers to the process...
		while (headers.hasMoreElements()) {
			key = (String) headers.nextElement();
			headerline = key + "=" + request.getHeader(key) + "\n";
			pout.write(headerline.getBytes());
		}

		headerline = "CLIENT_CERT_AUTH=" + request.getAuthType() + "\n";
		pout.write(headerline.getBytes());

		pout.write("\n".getBytes()); // end of headers marker for perl code

		if (request.getMethod().equalsIgnoreCase("POST")
				&& request.getContentLength() > 0) {
			try {
				// Forward the request body to the process
				byte[] body = new byte[request.getContentLength()];
				InputStream in = request.getInputStream();
				int total = 0;
				int n;
				while (total < body.length && (n = in.read(body, total, body.length - total)) > 0) {
					total += n;
				}
				pout.write(body, 0, total);
				pout.flush();
			} catch (IOException ioe) {
			}
		}

		pout.close();

		try {
			for (int x = p.getInputStream().read(); x != -1; x = p.getInputStream()
					.read()) {
				response.getOutputStream().write(x);
			}

			response.flushBuffer();
			response.getOutputStream().close();

		} catch (IOException ioe) {
		}
	}
}
