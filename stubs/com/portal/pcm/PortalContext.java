/*
 * Stand-in for the billing client library's connection and the server behind it, which cannot
 * be had. The "server" runs in this process (see Server.java): it keeps what it stores in one
 * file and computes each reply from it.
 *
 * Settings come from load_price_list.properties in the working directory:
 *   store      the store file, relative to the working directory (required), for example
 *              load_price_list.store; when it does not exist, connect() creates it from the seed
 *   batchsize  read by the retrieve job (-r): a positive number retrieves in batches (optional)
 *   user       the login name the connection uses (optional, default admin)
 *   db         the database number in POIDs (optional, default 1)
 * connect() throws when the settings cannot be read, have no store, or the store cannot be
 * opened, read or created.
 *
 * The seed, the resource /com/portal/pcm/server_seed.flist (stubs/com/portal/pcm/ in the source
 * tree), is the reference data a new store starts with, in the FList text form:
 *   /config/beid   resources 840 "US Dollar", 978 "Euro", 1000001 "Free Minutes"
 *   /config/glid   GL ids 102 "Cycle Forward Fees", 103 "Free Minute Grants",
 *                  104 "Usage Charges", 105 "Purchase Fees"
 *   /config/rum    RUMs per event type: /event/session Duration and Occurrence; the purchase and
 *                  the two cycle forward fee events Occurrence
 *   /config/provisioning_tag  /service/ip "IpBasic" and "IpPremium"
 *   /zonemodel     "IP_ZONES"
 *   type descriptions (opcode 577) of /service/ip, /service/email, /service/telco/gsm, /event,
 *   /event/session, /event/session/telco/gsm, /event/billing/product/fee/purchase,
 *   /event/billing/product/fee/cycle/cycle_forward_monthly and .../cycle_forward_arrear,
 *   /event/delayed/session/ip (RUM Duration),
 *   /event/billing/cycle/discount
 * To extend it, add elements in the same form; field names must be classes in
 * com.portal.pcm.fields. A run never changes the seed.
 */
package com.portal.pcm;

import com.portal.pcm.fields.FldLogin;
import com.portal.pcm.fields.FldPoid;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public class PortalContext {
	static final String SETTINGS = "load_price_list.properties";

	private final String login;
	private long db = 1;
	private Server server;
	private Poid user;

	/** A connection for the user the settings name; connect() opens it. */
	public PortalContext() {
		login = null;
	}

	/** Opens a connection at once for the PIN_FLD_LOGIN of the list, or the settings' user. */
	public PortalContext(FList loginFlist) throws EBufException {
		login = loginFlist.hasField(FldLogin.getInst()) ? loginFlist.get(FldLogin.getInst()) : null;
		connect();
	}

	public void connect() throws EBufException {
		Properties settings = settings();
		if (settings == null) {
			throw new EBufException("cannot read " + SETTINGS + " in " + workDir());
		}
		String store = settings.getProperty("store", "").trim();
		if (store.length() == 0) {
			throw new EBufException(SETTINGS + " has no store");
		}
		try {
			db = Long.parseLong(settings.getProperty("db", "1").trim());
		} catch (NumberFormatException e) {
			throw new EBufException(SETTINGS + ": db is not a number");
		}
		String name = login != null ? login : settings.getProperty("user", "admin").trim();
		server = new Server(workDir().resolve(store), db);
		user = server.login(name);
	}

	/** Ends the connection; the store is already written after each change. */
	public void close(boolean b) throws EBufException {
		server = null;
	}

	public long getCurrentDB() {
		return db;
	}

	/** The POID of the connected user, a /service/admin_client object in the store. */
	public Poid getUserID() {
		return user;
	}

	public FList opcode(int op, FList in) throws EBufException {
		if (server == null) {
			throw new EBufException("not connected");
		}
		return server.opcode(op, in);
	}

	/** A setting from load_price_list.properties; null when the file or the key is missing. */
	public static String getUserProperty(String name) {
		Properties settings = settings();
		String value = settings == null ? null : settings.getProperty(name);
		return value == null ? null : value.trim();
	}

	/** Reads a POID in its text form into PIN_FLD_POID of the list. */
	public static void parseConnectString(String s, FList f) throws EBufException {
		if (s == null) {
			throw new EBufException("no connect string");
		}
		f.set(FldPoid.getInst(), Poid.valueOf(s));
	}

	/** The stand-in has no host and no log of its own to name, so there is nothing to set. */
	public static void initHostnameAndProgramName(String s) {
	}

	private static Path workDir() {
		return Path.of(System.getProperty("user.dir"));
	}

	private static Properties settings() {
		try (InputStream in = Files.newInputStream(workDir().resolve(SETTINGS))) {
			Properties p = new Properties();
			p.load(in);
			return p;
		} catch (IOException e) {
			return null;
		}
	}
}
