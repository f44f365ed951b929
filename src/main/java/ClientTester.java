/*
 * Checks from the command line that the runtime has the libraries and crypto support the client
 * needs, then builds a client from six arguments and reports whether it connected. The port
 * argument picks between a REST client and a socket client. When the connection fails, it checks
 * the certificate file and the trust store file on disk and exits with status 1 if either is
 * missing or unreadable.
 */
import com.belnovia.client.wClient;
import com.belnovia.client.wClientInf;
import com.belnovia.client.wClientRest;

import java.io.File;

import javax.crypto.KeyGenerator;
import javax.net.ssl.KeyManagerFactory;

/**
* A simple class to test the client connection to the server
*/


public class ClientTester
{	
	public static void main(String[] args)
	{
		// usage() calls System.exit(0), so no argument index is reached with fewer than six
		// arguments, and the exit status is 0 even for bad input.
		if (args.length < 6)
			usage();
						
		System.out.println("Using:\n\tHost IP: " + args[0]);
		System.out.println("\tHost Port: " + args[1]);
		System.out.println("\tClient Cert :" + args[2]);
		// The two passphrases, args[3] and args[5], are deliberately left out of the printed
		// settings.
		System.out.println("\tTrust Store: " + args[4]);
		try
		{
			/**
			 * Test the classpath for requisite jars
			 */
			Class.forName("com.thoughtworks.xstream.XStream");
			// A missing jar makes Class.forName throw ClassNotFoundException, which the first
			// catch prints before any client is built.
			Class.forName("org.jdom2.Document");
			Class.forName("org.apache.logging.log4j.Logger");
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
   			System.out.println("\nSSL provider: " + kmf.getProvider().getName());
   			
			/**
			 * Test to see if the jce unlimited strength policies exist
			 */
			KeyGenerator kg = KeyGenerator.getInstance("AES");
   			System.out.println("AES provider: " + kg.getProvider().getName());
			// Any failure to set up a 256-bit AES key here is printed by the Throwable catch, and
			// the client is never created.
			kg.init(256);
			kg.generateKey();
			
			/**
			 * Test the client
			 */
			wClientInf wc;
			// This is an exact text match, so "08343" parses to the same port number yet still
			// takes the socket branch.
			if(args[1].equals("8343")){
				System.out.println("Using REST client.");
				wc = new wClientRest(args[0], Integer.parseInt(args[1]), args[2], 
						args[3], args[4], args[5]);
			}
			else{
				System.out.println("Using Socket client.");
				wc = new wClient(args[0], Integer.parseInt(args[1]), args[2], 
					args[3], args[4], args[5]);
			}
				
			if (wc.isConnected())
				System.out.println("The client connection to the WiKID server was successful.");
			else 
			{	
				// The files are only checked after a failed connection, and testFile exits on the
				// first problem, so a bad certificate file stops the run before the trust store is
				// checked.
				File f = new File(args[2]);
				testFile(f);
				f = new File(args[4]);
				testFile(f);
			}
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace(System.err);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}
	
	private static void testFile(File f)
	{
		if (!f.exists())
		{
			System.out.println(f.getAbsolutePath() + "does not exist!");
			System.exit(1);
		}
		if (!f.canRead())
		{
			System.out.println(f.getAbsolutePath() + "can't be read!");
			System.exit(1);
		}
	}
	
	private static void usage()
	{
		System.out.println("Usage: java -cp path_to_WiKID-service*.jar" +
			" ip_of_server port client_p12_file p12_file_passphrase " +			
			"CACertStore CACertStore_passphrase");
		System.exit(0);		
	}
}
