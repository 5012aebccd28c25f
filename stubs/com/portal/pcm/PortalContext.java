/*
 * Stand-in for the billing client library's connection, which cannot be had. TEMPORARY: compile only.
 */
package com.portal.pcm;

public class PortalContext {
	public PortalContext() {}
	public PortalContext(FList login) {}
	public void connect() throws EBufException {}
	public void close(boolean b) throws EBufException {}
	public long getCurrentDB() { return 1; }
	public Poid getUserID() { return new Poid(1, 1, "/service/admin_client"); }
	public FList opcode(int op, FList in) throws EBufException { throw new EBufException("no server"); }
	public static String getUserProperty(String name) { return null; }
	public static void parseConnectString(String s, FList f) throws EBufException {}
	public static void initHostnameAndProgramName(String s) {}
}
