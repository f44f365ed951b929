// Stand-in for the commercial RADIUS server library com.theorem.radserver3, which has no Maven artifact (see README).
package com.theorem.radserver3;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.aaa4j.radius.core.packet.Packet;
import org.aaa4j.radius.core.packet.PacketCodecException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.theorem.radserver3.radutil.Util;

/**
 * Stand-in for the commercial RADIUS library's server (no Maven artifact exists): UDP listeners
 * for authentication (RFC 2865) and accounting (RFC 2866), a worker pool, the NAS table with the
 * shared secrets and the unknown-NAS callback, the plug-in factories, and the State table that
 * carries challenge, EAP and LEAP exchanges from one round to the next. Framing, authenticators
 * and Message-Authenticator are aaa4j's PacketCodec (see Packets). Proxying is not done (no proxy
 * target table exists); packets of the extended codes registered with addAuthPacketType are
 * logged and dropped.
 */
public class RADIUSServer {

	private static final Logger log = LogManager.getLogger();
	private static final long CONVERSATION_MILLIS = 120000;

	private int authPort = 1812;
	private int acctPort = 1813;
	private final Map<InetAddress, NAS> nasTable = new ConcurrentHashMap<>();
	private final Map<String, Conversation> conversations = new ConcurrentHashMap<>();
	private final Set<Integer> extendedTypes = new HashSet<>();

	private AccessImplFactory accessFactory;
	private AccountingImplFactory accountingFactory;
	private ExtendedPacketImplFactory extendedFactory;
	private ProxyImplFactory proxyFactory;
	private NASCallBackFactory nasFactory;
	private LogImpl svrLog;
	private LogImpl dbgLog;
	private boolean debug = false;
	private boolean logAll = false;
	private char proxyChar = '@';

	private final ThreadPoolExecutor workers = new ThreadPoolExecutor(20, 500, 60, TimeUnit.SECONDS, new SynchronousQueue<>());
	private DatagramSocket authSocket;
	private DatagramSocket acctSocket;

	public RADIUSServer() throws RADIUSServerException {
	}

	/** No SNMP agent is part of this stand-in. */
	public void startSNMP() {
		log.debug("SNMP is not available.");
	}

	public void setAuthPort(int port) {
		authPort = port;
	}

	public void setAcctPort(int port) {
		acctPort = port;
	}

	/** The server and debug logs, opened by the caller; the server closes them when it stops. */
	public void setLogs(LogImpl svr, LogImpl dbg) {
		svrLog = svr;
		dbgLog = dbg;
	}

	public void addNAS(NAS nas) {
		nasTable.put(nas.getAddress(), nas);
	}

	public void clearNAS() {
		nasTable.clear();
	}

	public void setAccessImplFactory(AccessImplFactory f) {
		accessFactory = f;
	}

	public void setAccountingImplFactory(AccountingImplFactory f) {
		accountingFactory = f;
	}

	public void setExtendedPacketImplFactory(ExtendedPacketImplFactory f) {
		extendedFactory = f;
	}

	public void setProxyImplFactory(ProxyImplFactory f) {
		proxyFactory = f;
	}

	public void setNASCallBackFactory(NASCallBackFactory f) {
		nasFactory = f;
	}

	/**
	 * Names an extra code on the authentication port; flag 1 marks a request, 0 a response. Such
	 * packets are logged and dropped, so the flag is not kept.
	 */
	public void addAuthPacketType(int code, int flag) {
		extendedTypes.add(code);
	}

	public void startDebug() {
		debug = true;
	}

	public void setServerLogAll() {
		logAll = true;
	}

	public void setProxyCharacter(char c) {
		proxyChar = c;
	}

	public void setMaximumPackets(int max) {
		workers.setMaximumPoolSize(Math.max(max, workers.getCorePoolSize()));
	}

	public void setMinimumPackets(int min) {
		workers.setCorePoolSize(Math.min(min, workers.getMaximumPoolSize()));
	}

	public void debugLog(String msg) {
		if (debug && dbgLog != null)
			dbgLog.write(msg);
	}

	public synchronized void startAuthenticationServer() throws RADIUSServerException {
		authSocket = listen(authPort, "RADIUS authentication", false);
	}

	public synchronized void startAccountingServer() throws RADIUSServerException {
		acctSocket = listen(acctPort, "RADIUS accounting", true);
	}

	public synchronized void stopServer() throws RADIUSServerException {
		if (authSocket != null)
			authSocket.close();
		if (acctSocket != null)
			acctSocket.close();
		workers.shutdown();
		if (svrLog != null)
			svrLog.close();
		if (dbgLog != null)
			dbgLog.close();
	}

	private DatagramSocket listen(int port, String name, boolean accounting) throws RADIUSServerException {
		final DatagramSocket socket;
		try {
			socket = new DatagramSocket(port);
		} catch (SocketException e) {
			throw new RADIUSServerException("Can't listen on port " + port + ": " + e.getMessage());
		}
		Thread t = new Thread(() -> {
			while (!socket.isClosed()) {
				DatagramPacket dp = new DatagramPacket(new byte[4096], 4096);
				try {
					socket.receive(dp);
				} catch (IOException e) {
					if (!socket.isClosed())
						log.error(name + " receive failed", e);
					continue;
				}
				byte[] data = Arrays.copyOf(dp.getData(), dp.getLength());
				InetAddress src = dp.getAddress();
				int srcPort = dp.getPort();
				try {
					workers.execute(() -> handle(socket, data, src, srcPort, accounting));
				} catch (RejectedExecutionException e) {
					log.warn("Too many packets, dropped one from " + src.getHostAddress());
				}
			}
		}, name);
		t.start();
		log.info(name + " listening on port " + port);
		return socket;
	}

	private void handle(DatagramSocket socket, byte[] data, InetAddress src, int srcPort, boolean accounting) {
		if (data.length < 20)
			return;
		int code = data[0] & 0xff;
		if (logAll && svrLog != null)
			svrLog.write("Packet code " + code + " id " + (data[1] & 0xff) + " from " + src.getHostAddress() + ":" + srcPort);
		NAS nas = nasTable.get(src);
		if (nas == null && nasFactory != null) {
			NASCallBack cb = nasFactory.getNASCallBack(svrLog, dbgLog);
			nas = cb.unknownNAS(new NASInfo(this, src, AttributeList.parse(data, data.length)));
		}
		// A NAS without a shared secret (as the unknown-NAS callback gives for an address it does not
		// know) is treated as one with a wrong secret.
		if (nas == null || nas.getSecret().isEmpty()) {
			log.warn("Packet from unknown NAS " + src.getHostAddress() + " dropped");
			return;
		}
		byte[] secret = nas.getSecret().getBytes(java.nio.charset.StandardCharsets.UTF_8);
		Packet request;
		try {
			request = Packets.CODEC.decodeRequest(data, secret);
		} catch (PacketCodecException e) {
			log.warn("Bad packet from " + src.getHostAddress() + ": " + e.getMessage());
			return;
		}
		byte[] reqAuth = request.getReceivedFields().getAuthenticator();
		int id = request.getReceivedFields().getIdentifier();
		AttributeList in = Packets.attributes(request);
		int rcode;
		AttributeList out;
		if (!accounting && code == 1) {
			AuthInfo ai = new AuthInfo(this, nas, src, reqAuth, in);
			try {
				AccessImpl impl = accessFactory.getAccessImpl(nas, svrLog, dbgLog);
				impl.authenticate(ai);
				rcode = ai.getResponseCode();
				out = ai.finish();
			} catch (AccessRejectException e) {
				ai.ended();
				debugLog("Access-Reject: " + e.getMessage());
				rcode = 3;
				out = e.getAttributes();
			} catch (AccessDropException e) {
				ai.ended();
				debugLog("Access-Request dropped: " + e.getMessage());
				return;
			} catch (RuntimeException e) {
				ai.ended();
				log.error("Access-Request from " + src.getHostAddress() + " dropped", e);
				return;
			}
		} else if (accounting && code == 4) {
			AccountingInfo ai = new AccountingInfo(src, in);
			accountingFactory.getAccountingImpl(svrLog, dbgLog).accounting(ai);
			if (ai.getResponse() == null)
				return;
			rcode = 5;
			out = ai.getResponse();
		} else {
			if (extendedTypes.contains(code))
				log.info("Extended packet code " + code + " from " + src.getHostAddress() + " is not handled");
			return;
		}
		if (rcode != 5 && (in.exists(80) || out.exists(79)) && !out.exists(80))
			out.addAttribute(80);
		try {
			byte[] reply = Packets.CODEC.encodeResponse(Packets.packet(rcode, out), secret, id, reqAuth);
			socket.send(new DatagramPacket(reply, reply.length, src, srcPort));
		} catch (PacketCodecException | IOException e) {
			log.error("Can't answer " + src.getHostAddress(), e);
		}
	}

	Conversation conversation(byte[] state) {
		long now = System.currentTimeMillis();
		conversations.values().removeIf(c -> now - c.created > CONVERSATION_MILLIS);
		return conversations.get(Util.toHexString(state));
	}

	void keep(byte[] state, Conversation c) {
		conversations.put(Util.toHexString(state), c);
	}

	void end(byte[] state) {
		conversations.remove(Util.toHexString(state));
	}

	@Override
	public String toString() {
		return "RADIUSServer: authentication port " + authPort + ", accounting port " + acctPort + ", NAS entries " + nasTable.size()
				+ ", packets " + workers.getCorePoolSize() + "-" + workers.getMaximumPoolSize() + ", proxy character '" + proxyChar
				+ "', proxy " + proxyFactory + ", extended codes "
				+ extendedTypes + (extendedFactory == null ? "" : " (" + extendedFactory.getClass().getSimpleName() + ")")
				+ ", debug " + debug + ", log all packets " + logAll;
	}
}
