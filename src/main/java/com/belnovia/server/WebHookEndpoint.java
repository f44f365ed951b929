/*
 * Servlet that accepts webhook events by POST and turns each JSON body into a WiKIDEvent with
 * Gson, using the json.dateFormat property, or the ISO-style default, for dates. It counts handled
 * requests and prints the total when the container destroys it.
 */
package com.belnovia.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belnovia.data.WiKIDEvent;
import com.belnovia.util.WiKIDProperties;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

@SuppressWarnings("serial")
public class WebHookEndpoint extends HttpServlet
{
	private final Gson gson;
	/**
	 * Atomic because one servlet instance serves concurrent requests.
	 */
	private final AtomicLong count = new AtomicLong();

	public WebHookEndpoint()
	{
		super();
		gson = new GsonBuilder().setDateFormat(WiKIDProperties.getProperty("json.dateFormat", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")).create();
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		deserialize(req);
		// Status and count follow parsing, so a body Gson rejects throws first and is not counted.
		resp.setStatus(HttpServletResponse.SC_OK);
		count.incrementAndGet();
	}

	@Override
	public void destroy()
	{
		super.destroy();
		System.out.println(count + " events processed by webhook endpoint.");
	}

	private WiKIDEvent deserialize(HttpServletRequest req)
	{

		// read the json off the req
		StringBuilder jsonBuffer = new StringBuilder();
		try
		{
			// Lines are joined without separators; a read failure is printed, and whatever was
			// read is still parsed.
			BufferedReader reader = req.getReader();
			String line = null;
			while ((line = reader.readLine()) != null)
				jsonBuffer.append(line);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// turn the json into an entity
		return gson.fromJson(jsonBuffer.toString(), WiKIDEvent.class);

	}
}
