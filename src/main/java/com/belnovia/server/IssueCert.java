/*
 * Obtains a signed server certificate from a certificate authority from the command line. main
 * parses options into Properties, reads a CSR file with its dashed armour lines removed, and
 * builds an instance around a client keystore and truststore bundled as classpath resources.
 * processRequest posts the CSR as JSON over mutual TLS to the CA's /CA/issue endpoint and returns
 * the raw response body. If that body decodes as a Base64 certificate, writeCert saves it in PEM
 * form; otherwise the body is printed as a server message. The static commandLine must be parsed
 * before addCommandlineToProperties runs, and before validateOptions needs it for a missing
 * property.
 */
package com.belnovia.server;

import com.google.gson.Gson;
import com.belnovia.cert.CertUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Properties;

import javax.net.ssl.SSLContext;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingArgumentException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IssueCert {

	private static final Logger log = LogManager.getLogger();
	/**
	 * Shared by main, addCommandlineToProperties and validateOptions; it stays null unless main
	 * has parsed arguments.
	 */
	private static CommandLine commandLine;
	  
	/**
	 * Keys validateOptions requires, each from either the properties or the parsed command line.
	 */
	private static final String[] requiredValues = { "licensedUsers", "validityYears" };
	private static final String BASEPATH = "/opt/WiKID";
	public static final String WIKID_IM_CERT_ALIAS = "WiKID_IM_CERT";
	public static final String WIKID_CA_CERT_ALIAS = "wikid";
	
	private static final boolean DEBUG = false;
	
	String keystore, password; 
	String trustStore, trustStorePass;
	Properties properties;
	
	/**
	 * CSR body with armour lines already removed; it goes into the JSON request unchanged.
	 */
	String b64Csr;
	/**
	 * Both stores start empty when the instance is created and are filled by KeyStore.load in the
	 * constructors; getInstance can throw KeyStoreException, which is why every constructor
	 * declares it.
	 */
	KeyStore keyStore = KeyStore.getInstance("JKS");
	KeyStore trustKeyStore =  KeyStore.getInstance("JKS");
	
	/**
	 * Exit codes: 1 for bad or missing options or a response that is not a certificate, 2 for I/O
	 * failures.
	 */
	public static void main(String[] args) throws WikidException, CertificateException, NoSuchAlgorithmException, URISyntaxException {
		Options options = new Options();
		setOptions(options);
		CommandLineParser parser = new DefaultParser();
	    HelpFormatter formatter = new HelpFormatter();
	    try {
	         // Omitting a required option makes parse throw, so usage help is printed and the
	         // process exits with 1 before any network work.
	         commandLine = parser.parse(options, args);
	    } catch (ParseException e) {
	    	System.out.println(e.getMessage() + "\n");
	        formatter.printHelp("IssueCert", options);
	        System.exit(1);
	    }
		try {
			
			Properties props = new Properties();
			
			// default CA address, overridden by the command line option if given
			props.setProperty("caURL", "cadirect.vendor.example:443");
			
			// Runs after the caURL default is set, so a --caURL value replaces it; options not
			// given add nothing and leave the default in place.
			addCommandlineToProperties(props);
			
			// The CSR text arrives as one Base64 line, joined by readFileToString.
			String csr = readFileToString(new File(commandLine.getOptionValue("csrFile")));
			
			// These files are embedded in the .jar file
			InputStream caClientCert = IssueCert.class.getResourceAsStream("/wikidcaclient.jks");
			InputStream trust = IssueCert.class.getResourceAsStream("/ca-trust.jks");
			
			IssueCert issueCert = new IssueCert(caClientCert, "password", trust, "password", props, csr);
            // processRequest returns whatever body the CA sent, including plain error text, so it
            // is checked before anything is written.
            String cert = issueCert.processRequest();
            
            try {
            	  // The decoded result is discarded; the call only tests the body, and any
            	  // exception means the body is printed as a message and the process exits with 1.
            	  CertUtil.getInstance().decodeB64Cert(cert);
            } catch (Exception e) {
            	System.out.println("System Message:\n\t" + cert);
            	System.exit(1);
            }
            
            File outputFile = null;
            if(commandLine.hasOption("outputFile")) {
            	outputFile = new File(commandLine.getOptionValue("outputFile"));
            } else {
            	// Without --outputFile the certificate goes to certificate.cer in the working
            	// directory.
            	outputFile = new File("certificate.cer");
            }
            
            //Delete the file if it exists.
            if(outputFile.exists())
            {
            	outputFile.delete();
            }
            //Write the fresh certificate.
            writeCert(cert, outputFile);
            
        } catch (IOException e) {
        	// IOException from reading the CSR or writing the output file ends the process with
        	// code 2.
        	e.printStackTrace();
        	System.exit(2);
        } catch (MissingArgumentException e) {
        	System.err.println("Required values were not supplied.\n" + e.getMessage());
        	System.exit(1);
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Wraps the Base64 body in PEM armour at 64 characters per line. For a 130-character body the
	 * loop writes characters 0–63 and 64–127, each followed by a newline, then the remaining 2
	 * characters and the END line. A null body writes nothing and only prints a failure note.
	 */
	private static void writeCert(String signedCert, File outputFile) throws IOException {
		CertUtil.getInstance();
		if (signedCert != null) {
            FileWriter outWriter = new FileWriter(outputFile);
            outWriter.write("-----BEGIN CERTIFICATE-----\n");
            int left = signedCert.length();
            int ndx = 0;
            while (left >= 64) {
                outWriter.write(signedCert, ndx, 64);
                ndx += 64;
                left -= 64;
                outWriter.write("\n");
            }
            outWriter.write(signedCert, ndx, left);
            outWriter.write("\n-----END CERTIFICATE-----\n");
            outWriter.flush();
            outWriter.close();
            System.out.println("Certificate stored in " + outputFile.getAbsolutePath());
            
        } else {
            System.out.println("Certificate writing failed.");
        }
		
	}

	/**
	 * Copies each parsed option under its long name with its first value, for example -ca host:443
	 * becomes caURL=host:443.
	 */
	private static void addCommandlineToProperties(Properties props) {
		for (Option o : commandLine.getOptions()) {
			props.setProperty(o.getLongOpt(), o.getValue());
		}
	}

	/**
	 * Throws MissingArgumentException when a required key is in neither source. commandLine is
	 * consulted only when the property is absent, so callers that set both properties do not need
	 * main to have parsed anything.
	 */
	private static void validateOptions(Properties props) throws IOException, MissingArgumentException {
		for (String s : requiredValues) {
		    if (props.getProperty(s)  == null && commandLine.getOptionValue(s) == null) {
		    	throw new MissingArgumentException("The parameter [" + s + "] must be provided as a commandline option or a property value.");
		    }
		}
		// Reads the property only, so a value given just on the command line must already have
		// been copied in; a non-numeric value throws NumberFormatException. Only upper limits are
		// enforced: 250001 users or 11 years are rejected, while 0 is accepted.
		if (Integer.parseInt(props.getProperty("licensedUsers")) > 250000)
			throw new IllegalArgumentException ("licensed users cannot be greater than 250,000");
		if (Integer.parseInt(props.getProperty("validityYears")) > 10)
			throw new IllegalArgumentException ("validity years cannot be greater than 10");
	}
	
	/**
	 * Loads the client keystore and truststore from file paths, trimming each path and password
	 * first.
	 */
	public IssueCert (String keystore, String password,
				String trustStore, String trustStorePass,
				Properties properties, String b64Csr) throws MissingArgumentException,
										IOException, KeyStoreException, IllegalArgumentException, CertificateException, NoSuchAlgorithmException {
		assert(properties != null);
		
		try 
		{
			validateOptions(properties);
			// Checked before loading so a missing or unreadable file fails with its absolute path
			// in the message rather than an error from the stream.
			checkFile(keystore.trim());
			checkFile(trustStore.trim());
			this.keystore = keystore.trim();
			this.password = password.trim();
			this.trustStore = trustStore.trim();
			this.trustStorePass = trustStorePass.trim();
			this.properties = properties;
			this.b64Csr = b64Csr;
			
			if(log.isDebugEnabled()) log.debug("Loading client keystore from " + keystore);
			keyStore.load(new FileInputStream(keystore), password.toCharArray());
			if(log.isDebugEnabled()) log.debug("Using client truststore: " + trustStore);
			trustKeyStore.load(new FileInputStream(trustStore), trustStorePass.toCharArray());
		} catch (Exception e)
		{
			// The message goes to stderr and the same exception is rethrown unchanged, so callers
			// still receive the typed exception.
			System.err.println(e.getMessage());
			throw e;
		}
	}

	/**
	 * Same as the path constructor, but the paths and passwords come from the clientKeyStore,
	 * clientKeyStorePassword, clientTrustStore and clientTrustStorePassword properties.
	 */
	public IssueCert (Properties properties, String b64Csr) throws MissingArgumentException,
										IOException, KeyStoreException, IllegalArgumentException, CertificateException, NoSuchAlgorithmException {
		assert(properties != null);
		
		try 
		{
			validateOptions(properties);
			keystore = properties.getProperty("clientKeyStore").trim();
			password = properties.getProperty("clientKeyStorePassword").trim();
			trustStore = properties.getProperty("clientTrustStore").trim();
			trustStorePass = properties.getProperty("clientTrustStorePassword").trim();
			
			this.properties = properties;
			this.b64Csr = b64Csr;
			
			checkFile(keystore);
			checkFile(trustStore);
			
			if(log.isDebugEnabled()) log.debug("Loading client keystore from " + keystore);
			keyStore.load(new FileInputStream(keystore), password.toCharArray());
			if(log.isDebugEnabled()) log.debug("Using client truststore: " + trustStore);
			trustKeyStore.load(new FileInputStream(trustStore), trustStorePass.toCharArray());
		} catch (Exception e)
		{
			System.err.println(e.getMessage());
			throw e;
		}
	}
	
	/**
	 * Stream variant used by main; KeyStore.load reads each stream as JKS data, and the keystore
	 * and trustStore path fields stay null.
	 */
	public IssueCert (InputStream keystore, String password,
				InputStream trustStore, String trustStorePass,
				Properties properties, String b64Csr) throws MissingArgumentException,
										IOException, KeyStoreException, IllegalArgumentException, CertificateException, NoSuchAlgorithmException {
		assert(properties != null);
		
		try 
		{
			validateOptions(properties);
			this.password = password.trim();
			this.trustStorePass = trustStorePass.trim();
			this.properties = properties;
			this.b64Csr = b64Csr;
			
			if(log.isDebugEnabled()) log.debug("Loading client keystore from " + keystore);
			keyStore.load(keystore, password.toCharArray());
			if(log.isDebugEnabled()) log.debug("Using client truststore: " + trustStore);
			trustKeyStore.load(trustStore, trustStorePass.toCharArray());
		} catch (Exception e)
		{
			System.err.println(e.getMessage());
			throw e;
		}
	}
	
	/**
	 * Throws FileNotFoundException unless the path exists and can be read.
	 */
	private void checkFile(String file) throws FileNotFoundException {
		File testFile = new File(file.trim());
		if (!(testFile.exists() && testFile.canRead())) {
			throw new FileNotFoundException("Can't open file " + testFile.getAbsolutePath());
		}
	}
	
	/**
	 * Builds the JSON from the CSR and the two numeric properties, posts it, and returns the body
	 * as a single string; any failure along the way is wrapped in WikidException.
	 */
	public String processRequest() throws WikidException {
		StringBuilder sb = new StringBuilder();
		try {
        	String jsonPost = new CertRequest(b64Csr,
        									 Integer.parseInt(properties.getProperty("validityYears")),
        									 Integer.parseInt(properties.getProperty("licensedUsers"))).getJson();
			if(log.isDebugEnabled()) log.debug("Posting JSON:\n" + jsonPost + "\n");
        	// Used only when caURL is absent; main always sets caURL, so this host applies to
        	// callers that build the properties themselves.
        	String ca = "ca.vendor.example:8444";
        	
        	if (properties.getProperty("caURL") != null)
        		ca = properties.getProperty("caURL");
        	
        	// The client is created for this single request and closed by try-with-resources when
        	// it ends.
        	try (CloseableHttpClient httpclient = getCloseableHttpClient(password, trustStorePass, keyStore, trustKeyStore)) {
        		HttpPost httpPost = new HttpPost("https://"+ca+"/CA/issue");

        		httpPost.setEntity(new StringEntity(jsonPost));
        		
				if(log.isDebugEnabled()) log.debug("Executing request " + httpPost.getRequestLine());
        
        		try(CloseableHttpResponse response = httpclient.execute(httpPost)) {
	       			HttpEntity entity = response.getEntity();
	       			// Lines are appended without separators, so a body spread over several lines
	       			// becomes one continuous Base64 string.
	       			InputStreamReader isr = new InputStreamReader(entity.getContent());
	       			BufferedReader br = new BufferedReader(isr);
	       			String line = br.readLine();
	       			while(line != null) {
	       				sb.append(line);
	       				line = br.readLine();
	       			}
	       			// Drains whatever remains of the entity before the response is closed.
	       			EntityUtils.consume(entity);
        		}
        	}
		} catch (Exception e) {
			throw new WikidException("The request to the WiKID CA generated an exception.", e); 
		}  
		if(log.isDebugEnabled()) log.debug("WiKID CA response size:" + sb.length());
		return sb.toString();
	}
	
	/**
	 * Builds a client that presents the key in keyStore, unlocked with password, and accepts only
	 * servers whose chain leads to an entry in trustKeyStore. A null trust strategy leaves normal
	 * chain validation in place. Null protocol and cipher lists mean the defaults, and the default
	 * hostname verifier requires the server certificate to match the CA host.
	 */
	private CloseableHttpClient getCloseableHttpClient(String password, String trustStorePass, KeyStore keyStore, KeyStore trustKeyStore) throws NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException, CertificateException, IOException, KeyManagementException {
		SSLContextBuilder sslContextBuilder = SSLContexts.custom();
        sslContextBuilder.loadKeyMaterial(keyStore, password.toCharArray());
        // trust only the certificates in the CA trust store
        sslContextBuilder.loadTrustMaterial(trustKeyStore, null);
        SSLContext sslContext = sslContextBuilder.build();
        SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(
                        sslContext,
                        null,
                        null,
                        SSLConnectionSocketFactory.getDefaultHostnameVerifier());
        return HttpClients.custom().setSSLSocketFactory(sslsf).build();
	}

	/**
	 * Registers each option with a short name and a long name; the long names are the property
	 * keys the rest of the class reads. Marking an option required makes parsing fail when it is
	 * absent.
	 */
	private static void setOptions(Options options) {
		Option validityOption = new Option("validity", "validityYears", true, "years the WES server cert will be valid (1 -10)");
		validityOption.setRequired(true);
		options.addOption(validityOption);
		
		Option usersOption = new Option("users", "licensedUsers", true, "number of licensed users for the server (5 - 250,000");
		usersOption.setRequired(true);
		options.addOption(usersOption);
		
		Option csrOption = new Option("csr", "csrFile", true, "file containing the certificate signing request");
		csrOption.setRequired(true);
		options.addOption(csrOption);
		
		Option outOption = new Option("out", "outputFile", true, "file where the requested certificate will be saved, uses certificate.cer if not specified");
		outOption.setRequired(false);
		options.addOption(outOption);
		
		Option caOption = new Option("ca", "caURL", true, "URI of the WiKID CA to contact. default uses cadirect.vendor.example:443");
		caOption.setRequired(false);
		options.addOption(caOption);
		
		
	}

	/**
	 * Drops every line containing a hyphen, which removes the BEGIN and END armour lines, and
	 * joins the rest with no newlines. A file of BEGIN, two Base64 lines and END yields the two
	 * lines run together.
	 */
	private static String readFileToString(File file) throws IOException {
		StringBuilder sb = new StringBuilder();
		FileReader fr = new FileReader(file);
		BufferedReader br = new BufferedReader(fr);
		String line = br.readLine();
		while(line != null) {
			if (!line.contains("-"))
				sb.append(line);
			line = br.readLine();
			
		}
		return sb.toString();
	}

	/**
	 * Request body for the CA; Gson serializes the fields by name, giving JSON such as
	 * {"b64Csr":"...","validityYears":2,"users":500}.
	 */
	public static class CertRequest {
		String b64Csr;
		int validityYears;
		int users;
		public CertRequest(String b64Csr, int validityYears, int users) {
			this.b64Csr = b64Csr;
			this.validityYears = validityYears;
			this.users = users;
		}
		public String getJson() {
			Gson gson = new Gson();
			return gson.toJson(this);
		}
		public String getB64Csr() {
			return b64Csr;
		}
		public void setB64Csr(String b64Csr) {
			this.b64Csr = b64Csr;
		}
		public int getValidityYears() {
			return validityYears;
		}
		public void setValidityYears(int validityYears) {
			this.validityYears = validityYears;
		}
		public int getUsers() {
			return users;
		}
		public void setUsers(int users) {
			this.users = users;
		}
		
	}

}
