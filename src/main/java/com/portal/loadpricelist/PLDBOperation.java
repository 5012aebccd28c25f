/*
 * Carries out the price-list loader's database work: it commits price objects or zone maps,
 * deletes or purges price objects, retrieves them using search options given as command-line style
 * arguments, and writes retrieved batches to XML through per-type handlers. Each opcode call made
 * in this class goes through the PortalContext held in ctx. The constructor takes that context
 * from LoadPriceList, and commit(context, ...) or setContext can replace it. Purge reuses the
 * other paths: it retrieves with no filters, sets the deleted flag on every returned element, and
 * sends the whole list back through the same set opcode that commits use. One of two parsers turns
 * retrieval arguments into a search list, chosen by LoadPriceList.isNonInteractive. Commit, delete
 * and purge report 1 for success, 0 for nothing to do and -1 for failure, and the public boolean
 * wrappers return true only for a positive value.
 */
package com.portal.loadpricelist;

import com.portal.pcm.DefaultLog;
import com.portal.pcm.EBufException;
import com.portal.pcm.FList;
import com.portal.pcm.Poid;
import com.portal.pcm.PortalContext;
import com.portal.pcm.SparseArray;
import com.portal.pcm.fields.FldBestPricing;
import com.portal.pcm.fields.FldDealName;
import com.portal.pcm.fields.FldDeals;
import com.portal.pcm.fields.FldDeletedFlag;
import com.portal.pcm.fields.FldDependencies;
import com.portal.pcm.fields.FldDependentName;
import com.portal.pcm.fields.FldDescr;
import com.portal.pcm.fields.FldDiscounts;
import com.portal.pcm.fields.FldFlags;
import com.portal.pcm.fields.FldFromName;
import com.portal.pcm.fields.FldModT;
import com.portal.pcm.fields.FldName;
import com.portal.pcm.fields.FldOfferProfiles;
import com.portal.pcm.fields.FldPermitted;
import com.portal.pcm.fields.FldPlan;
import com.portal.pcm.fields.FldPlanLists;
import com.portal.pcm.fields.FldPoid;
import com.portal.pcm.fields.FldProducts;
import com.portal.pcm.fields.FldProgramName;
import com.portal.pcm.fields.FldResult;
import com.portal.pcm.fields.FldResultFormat;
import com.portal.pcm.fields.FldSponsorships;
import com.portal.pcm.fields.FldTransitions;
import com.portal.pcm.fields.FldZonemaps;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TimeZone;

/**
 * PLDBOperation provides basic database operations for load_price_list utility:
 * commit, delete, purge, retrieve and retrieve-and-write to file.
 */

public class PLDBOperation {
    /**
     * Connection used for every opcode call in this class. It is filled from LoadPriceList at
     * construction and replaced by commit(context, inFlist) or setContext, so a swap affects all
     * later calls on this instance.
     */
    private PortalContext ctx;
    private static Properties props = System.getProperties();
    /**
     * Read once at class load. convertFlist joins rebuilt lines with it, because readLine strips
     * the original terminators before FList.createFromString parses the text again.
     */
    private static String LINE_SEPARATOR = (String) props.get("line.separator");
    /**
     * Set by the -F option in parseNonInteractive and not placed in the search list. The field is
     * static, so the last name parsed is shared by every instance.
     */
    static String xmlFileName = null;

    /**
     * Search bits OR-ed into FldFlags by both parsers; asking for products and discounts gives
     * 0x10 | 0x20 = 0x30.
     */
    private static final int SEARCH_PRODUCTS = 0x10;
    private static final int SEARCH_DISCOUNTS = 0x20;
    private static final int SEARCH_SPONSORSHIPS = 0x40;
    /**
     * Bits recording which options were given. Only their exact sum is checked, and only to refuse
     * sponsorship together with service and nothing else (4 + 8 = 12).
     */
    private static final int ERROR_FLAG_PRODUCT = 0x01;
    private static final int ERROR_FLAG_DISCOUNT = 0x02;
    private static final int ERROR_FLAG_SPONSORSHIP = 0x04;
    private static final int ERROR_FLAG_SERVICE = 0x08;
    /**
     * Passed unchanged as the last argument of PLWriteXML.writePriceListToXMLFile in writeToXml.
     */
    private static final int NO_CONVERT = 0x00;

    /**
     * Copies the context reference LoadPriceList holds at this moment; if LoadPriceList later
     * holds a different object, this instance keeps the old one until setContext is called.
     */
    public PLDBOperation()  {
        ctx = LoadPriceList.getContext();
    }
    /**
     * Maps commitToDatabase's result to a boolean. Only a positive value gives true, so 0 (nothing
     * to commit) and -1 (failure) both give false.
     */
    public boolean commit(FList inFlist)
        throws EBufException, IOException {
        // commitToDatabase catches EBufException from the opcode itself, so an exception reaching
        // here came from another step, such as building the list.
        if (commitToDatabase(inFlist) > 0) {
            return true;
        }else {
            return false;
        }
    }
    /**
     * The new context stays in ctx after this call and serves every later operation on this
     * instance, not just this commit.
     */
    public boolean commit(PortalContext context, FList inFlist)
        throws EBufException, IOException {
        ctx = context;
        return commit(inFlist);
    }
    public PortalContext getContext()  {
        return ctx;
    }
    public void setContext(PortalContext context)  {
        ctx = context;
    }
    /**
     * True only when the delete step of doPurge returned a positive value. A failed retrieval (-1)
     * and a retrieval holding no price object arrays (0) both give false.
     */
    public boolean purge()
        throws EBufException, IOException {

        if (doPurge() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null when the options are rejected or the get opcode throws, so callers must check
     * before using the list.
     */
    public FList retrieve(String[] args)
        throws EBufException, IOException {
        return doRetrieve(args);
    }

    /**
     * Returns 1, 0 or -1. PLUtil.getPriceListFlist first builds the request from inFlist. When
     * that gives null, a list carrying zone maps goes through the zone map opcode instead, and any
     * other list returns 0 with no call made. Otherwise the user poid and program name are set on
     * the built list and it is sent through the set opcode. An EBufException from either opcode is
     * logged and turned into -1, not rethrown.
     */
    int commitToDatabase(FList inFlist)
        throws EBufException, IOException {
        // PRICE_SET_PRICE_LIST
        int opCode = 663;
        FList iFlist = null;
        FList rFlist = null;
        // The user poid of the current ctx becomes FldPoid of the request, so a context swap also
        // changes the identity sent.
        Poid iPoid = ctx.getUserID();

        try {
            iFlist = PLUtil.getPriceListFlist(inFlist);
            if (iFlist == null) {
                // Zone map path. Success is judged only by whether the reply still carries
                // FldZonemaps; FldResult is not consulted here.
                if (inFlist.hasField(FldZonemaps.getInst())) {
                    if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP) {
                        System.out.println(
                            "Committing using PortalOp."
                            + "ZONEMAP_COMMIT_ZONEMAP ...");
                        System.out.println(inFlist);
                    }
                    // ZONEMAP_COMMIT_ZONEMAP
                    rFlist = ctx.opcode(1001, inFlist);
                    if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP) {
                        System.out.println(
                            "Return from PortalOp."
                            + "ZONEMAP_COMMIT_ZONEMAP ...");
                        System.out.println(rFlist);
                    }
                    if (rFlist.hasField(FldZonemaps.getInst()))
                        return 1;
                    return -1;
                }
                // No price content and no zone maps: nothing is sent, and commit() reports this as
                // false.
                return 0;
            }
            // Set on the list built by PLUtil, not on inFlist, so the caller's list is left
            // without these two fields.
            iFlist.set(FldPoid.getInst(), iPoid);
            iFlist.set(FldProgramName.getInst(), "load_price_list");
            if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP) {
                System.out.println("Committing using PortalOp."
                                   + "PRICE_SET_PRICE_LIST ...");
                System.out.println(iFlist);
            }
            // The reply is not dumped on this path, unlike the zone map path; only the return
            // notice is printed.
            rFlist = ctx.opcode(opCode, iFlist);
            if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP) {
                System.out.println("Return from PortalOp."
                                   + "PRICE_SET_PRICE_LIST ...");
            }
            // A reply without FldResult counts as success. With it, only the value 1 does, and any
            // other value reports an error and falls through to -1.
            if (rFlist.hasField(FldResult.getInst())) {
                if (rFlist.get(FldResult.getInst()).intValue() == 1)
                    return 1;
                else {
                    // The message key is built from the format code, so a format of 3 selects
                    // dboperation.err.commit.3, with the FldDescr text appended after a line
                    // break.
                    if (rFlist.hasField(FldResultFormat.getInst())) {
                        Integer format = (Integer)rFlist.get(
                            FldResultFormat.getInst());
                        String descr = (String)rFlist.get(
                            FldDescr.getInst());
                        LoadPriceList.createErrMessage(
                            "dboperation.err.commit."+format.toString(),
                            "\n"+descr );
                        
                    }else{
                        LoadPriceList.createErrMessage(
                            "dboperation.err.commit.unknown");
                    }
                    // The whole reply is logged for every non-1 result before the method falls
                    // through to the final return.
                    DefaultLog.log(2, rFlist.toString());
                }
            } else {
                return 1;
            }
        }catch (EBufException ie) {
            // The stack trace is printed whatever the debug level, and the exception is not passed
            // on.
            ie.printStackTrace();
            if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP) {
                System.out.println(ie.toString());
            }
            DefaultLog.log(2,
                           "Can not Commit to database!\n" + ie.toString());
            return -1;
        }
        return -1;
    }
    /**
     * Rebuilds an FList by sending it through text. Each line of ip.toString() that contains a
     * backslash goes through convertLine to decode its escapes, and other lines are kept as they
     * are. The joined text is then parsed back with FList.createFromString, which throws
     * EBufException if the rebuilt text cannot be parsed.
     */
    private FList convertFlist(FList ip) throws IOException, EBufException {
        String iFList = ip.toString();
        // The FList's text form is read with the platform default charset on both sides, so plain
        // characters come back unchanged.
        ByteArrayInputStream inPut = new ByteArrayInputStream(iFList.getBytes());
        BufferedReader br = new BufferedReader(new InputStreamReader(inPut));
        String aLine = null;
        StringBuffer xmlFList = new StringBuffer();
        while ((aLine = br.readLine()) != null) {
            // Lines with no backslash skip the byte-level decode entirely.
            if (aLine.indexOf("\\")!= -1){
                xmlFList.append(convertLine(aLine));
            }else{
                xmlFList.append(aLine);
            }
            xmlFList.append(LINE_SEPARATOR);
        }
        // The rebuilt list is a new object; ip itself is not changed.
        return FList.createFromString(xmlFList.toString());
    }
    /**
     * Decodes backslash escapes (octal byte values and tab) in a line.
     */
    String convertLine(String line) throws IOException, EBufException {
        int nextByte = 0;
        // The output can never be longer than the input: a two-byte or four-byte escape yields one
        // byte, and an unknown escape or a trailing backslash stays the same length.
        ByteArrayOutputStream out = new ByteArrayOutputStream(line.length());
        // Bytes come from the platform default charset, so multi-byte characters pass through one
        // byte at a time.
        InputStream is = new ByteArrayInputStream(line.getBytes());
        while ((nextByte = is.read()) != -1) {
            if (nextByte != '\\') {
                out.write(nextByte);
                continue;
            }
            // The byte after a backslash decides what the escape means.
            int escChar = is.read();
            // A backslash that ends the line is kept as a literal backslash.
            if (escChar == -1) {
                out.write('\\');
                break;
            }
            // A doubled backslash becomes a single one.
            if (escChar == '\\') {
                out.write('\\');
            } else if (escChar >= '0' && escChar <= '9') {
                int octalValue = (escChar - '0') * 64 +
                                  (is.read() - '0') * 8 +
                                  (is.read() - '0');
                out.write(octalValue);
            } else if (escChar == 't') {
                // The letter t after a backslash becomes a real tab byte.
                out.write('\t');
            } else {
                // Any other escape is copied through unchanged, backslash included.
                out.write('\\');
                out.write(escChar);
            }
        }
        // The bytes are decoded as UTF-8, so octal escapes that spell a multi-byte UTF-8 sequence
        // rebuild a single character.
        return new String(out.toByteArray(), "UTF8");
    }
    /**
     * Sends the list through the same set opcode used for commits, on ctx. Returns 1 on success,
     * 0 when the list holds none of the ten price object arrays, and -1 on failure.
     */
    private int deleteFromDatabase(FList inFlist)
        throws EBufException, IOException {
        // PRICE_SET_PRICE_LIST
        int opCode = 663;
        PortalContext conn = ctx;
        FList rFlist = null;
        // Counts how many of the ten price object arrays are present; only zero versus non-zero
        // matters to the outcome.
        int count = 0;
        Poid iPoid = conn.getUserID();

        try {
            // A list holding just zone maps or other fields counts as zero here and is refused
            // with a message, unlike on the commit path.
            if (inFlist.hasField(FldPlanLists.getInst()))
                count++;
            if (inFlist.hasField(FldPlan.getInst()))
                count++;
            if (inFlist.hasField(FldBestPricing.getInst()))
                count++;
            if (inFlist.hasField(FldDeals.getInst()))
                count++;
            if (inFlist.hasField(FldProducts.getInst()))
                count++;
            if (inFlist.hasField(FldDiscounts.getInst()))
                count++;
            if (inFlist.hasField(FldSponsorships.getInst()))
                count++;
            if (inFlist.hasField(FldDependencies.getInst()))
                count++;
            if (inFlist.hasField(FldTransitions.getInst()))
                count++;
            if (inFlist.hasField(FldOfferProfiles.getInst()))
                count++;
            if (count == 0) {
                LoadPriceList.createErrMessage("dboperation.err.no.price.object");
                return 0;
            }
            // Sets the poid and program name on inFlist itself, so the caller's list is changed by
            // this call.
            inFlist.set(FldPoid.getInst(), iPoid);
            inFlist.set(FldProgramName.getInst(), "load_price_list");
            if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP) {
                System.out.println(inFlist);
            }
            // The list goes out as given. doPurge sets FldDeletedFlag on each element before
            // calling here, while doDelete passes its list on untouched.
            rFlist = conn.opcode(opCode, inFlist);
            // Reply handling matches commitToDatabase: no FldResult counts as success, a value of
            // 1 succeeds, and anything else reports an error and reaches the return of -1.
            if (rFlist.hasField(FldResult.getInst())) {
                if (rFlist.get(FldResult.getInst()).intValue() == 1) {
                    return 1;
                }
                else {
                    if (rFlist.hasField(FldResultFormat.getInst())) {
                        Integer format = (Integer)rFlist.get(
                            FldResultFormat.getInst());
                        String descr = (String)rFlist.get(
                            FldDescr.getInst());
                        // Formatted errors use the dboperation.err.commit. key prefix; only the
                        // case with no format code uses a key specific to deletion.
                        LoadPriceList.createErrMessage("dboperation.err.commit."+format.toString(),
                                                        "\n" +descr);
                    }else{
                        LoadPriceList.createErrMessage("dboperation.err.delete.unknown");
                    }
                    DefaultLog.log(2, rFlist.toString());
                }
            }else {
                return 1;
            }
            return -1;
        }catch (EBufException ie) {
            // Unlike commitToDatabase, no stack trace is printed; the exception is only logged
            // before -1 is returned.
            DefaultLog.log(2,
                           "Can not delete from a database!\n" + ie.toString());
            return -1;
        }
    }
    /**
     * Adds a verbose notice in front of commitToDatabase and returns its raw 1, 0 or -1, so 0
     * stays separate from failure here.
     */
    int doCommit(FList inFlist)
        throws EBufException, IOException {
        if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_ON) {
            LoadPriceList.printMessage("dboperation.commit");
        }
        return commitToDatabase(inFlist);
    }
    /**
     * Prints the deleting notice on every call, dumps the list at dump level, and hands it
     * unchanged to deleteFromDatabase.
     */
    int doDelete(FList inFlist)
        throws EBufException, IOException {
        if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_ON) {
            LoadPriceList.printMessage("dboperation.delete");
        }
        System.out.println("Deleting...");
        if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP) {
                System.out.println(inFlist);
        }
        return deleteFromDatabase(inFlist);
    }
    /**
     * Retrieves without filters, marks everything returned as deleted, and sends it back in one
     * call. doRetrieve(null) adds no search options, so the request carries only the user poid. In
     * each of the ten arrays that is present, every element gets FldDeletedFlag set to 1, which
     * edits the retrieved list in place. Returns -1 when the retrieval gives null or an
     * EBufException occurs. Otherwise it returns deleteFromDatabase's result, which is 0 when the
     * retrieval held none of the arrays.
     */
    int doPurge()
        throws EBufException, IOException {
        FList iFlist = null;
        int ret = 0;
        SparseArray subarr;
        Enumeration subPlanLists;
        Enumeration subPlans;
        Enumeration subBestPricings;
        Enumeration subDeals;
        Enumeration subProducts;
        Enumeration subDiscounts;
        Enumeration subSponsorships;
        Enumeration subDependencies;
        Enumeration subTransitions;
        Enumeration subOfferProfiles;
        try {
            // With null args neither parser runs, so null here can only come from a failed get
            // opcode.
            iFlist = doRetrieve(null);
            if (iFlist == null)
                return -1;
            // Elements are reached through the key enumerator, so keys missing from the sparse
            // array are never visited.
            if (iFlist.hasField(FldPlanLists.getInst())) {
                subarr = (SparseArray) iFlist.get(FldPlanLists.getInst());
                subPlanLists = subarr.getKeyEnumerator();
                while (subPlanLists.hasMoreElements()) {
                    Integer key = (Integer)subPlanLists.nextElement();
                    FList second = subarr.elementAt(key);
                    second.set(FldDeletedFlag.getInst(), 1);
                }
            }
            if (iFlist.hasField(FldPlan.getInst())) {
                subarr = (SparseArray) iFlist.get(FldPlan.getInst());
                subPlans = subarr.getKeyEnumerator();
                while (subPlans.hasMoreElements()) {
                    Integer key = (Integer)subPlans.nextElement();
                    FList second = subarr.elementAt(key);
                    second.set(FldDeletedFlag.getInst(), 1);
                }
            }
            if (iFlist.hasField(FldBestPricing.getInst())) {
                subarr = (SparseArray) iFlist.get(FldBestPricing.getInst());
                subBestPricings = subarr.getKeyEnumerator();
                while (subBestPricings.hasMoreElements()) {
                    Integer key = (Integer)subBestPricings.nextElement();
                    FList second = subarr.elementAt(key);
                    second.set(FldDeletedFlag.getInst(), 1);
                }
            }
            if (iFlist.hasField(FldDeals.getInst())) {
                subarr = (SparseArray) iFlist.get(FldDeals.getInst());
                subDeals = subarr.getKeyEnumerator();
                while (subDeals.hasMoreElements()) {
                    Integer key = (Integer)subDeals.nextElement();                    
                    FList second = subarr.elementAt(key);
                    second.set(FldDeletedFlag.getInst(), 1);
                }
            }
            if (iFlist.hasField(FldProducts.getInst())) {
                subarr = (SparseArray) iFlist.get(FldProducts.getInst());
                subProducts = subarr.getKeyEnumerator();
                while (subProducts.hasMoreElements()) {
                    Integer key = (Integer)subProducts.nextElement();                    
                    FList second = subarr.elementAt(key);
                    second.set(FldDeletedFlag.getInst(), 1);
                }
            }
            if (iFlist.hasField(FldDiscounts.getInst())) {
                subarr = (SparseArray) iFlist.get(FldDiscounts.getInst());
                subDiscounts = subarr.getKeyEnumerator();
                while (subDiscounts.hasMoreElements()) {
                    Integer key = (Integer)subDiscounts.nextElement();                    
                    FList second = subarr.elementAt(key);
                    second.set(FldDeletedFlag.getInst(), 1);
                }
            }
            if (iFlist.hasField(FldSponsorships.getInst())) {
                subarr = (SparseArray) iFlist.get(FldSponsorships.getInst());
                subSponsorships = subarr.getKeyEnumerator();
                while (subSponsorships.hasMoreElements()) {
                    Integer key = (Integer)subSponsorships.nextElement();                    
                    FList second = subarr.elementAt(key);
                    second.set(FldDeletedFlag.getInst(), 1);
                }
            }
            if (iFlist.hasField(FldDependencies.getInst())) {
                subarr = (SparseArray) iFlist.get(FldDependencies.getInst());
                subDependencies = subarr.getKeyEnumerator();
                while (subDependencies.hasMoreElements()) {
                    Integer key = (Integer)subDependencies.nextElement();                    
                    FList second = subarr.elementAt(key);
                    second.set(FldDeletedFlag.getInst(), 1);
                }
            }
            if (iFlist.hasField(FldTransitions.getInst())) {
                subarr = (SparseArray) iFlist.get(FldTransitions.getInst());
                subTransitions = subarr.getKeyEnumerator();
                while (subTransitions.hasMoreElements()) {
                    Integer key = (Integer)subTransitions.nextElement();                    
                    FList second = subarr.elementAt(key);
                    second.set(FldDeletedFlag.getInst(), 1);
                }
            }
            if (iFlist.hasField(FldOfferProfiles.getInst())) {
                subarr = (SparseArray) iFlist.get(FldOfferProfiles.getInst());
                subOfferProfiles = subarr.getKeyEnumerator();
                while (subOfferProfiles.hasMoreElements()) {
                    Integer key = (Integer)subOfferProfiles.nextElement();                    
                    FList second = subarr.elementAt(key);
                    second.set(FldDeletedFlag.getInst(), 1);
                }
            }
            // The notice prints after all marking is done and just before the single delete call.
            if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_ON) {
                LoadPriceList.printMessage("dboperation.purge");
            }
            // The value passed back is deleteFromDatabase's 1, 0 or -1, unchanged.
            ret = deleteFromDatabase(iFlist);
            if (ret > 0) {
                return ret;
            }else {
                return ret;
            }
        }catch (EBufException ie) {
            DefaultLog.log(2, "Can not purge database!\n"
                           + ie.toString());
            return -1;
        }
    }
    /**
     * Retrieves price objects matching args. The options are parsed by the non-interactive or
     * interactive parser, depending on LoadPriceList.isNonInteractive. Returns null when the
     * options are rejected or the opcode throws. Uses ctx.
     */
    FList doRetrieve(String[] args)
        throws EBufException, IOException {

        PortalContext conn = ctx;
        FList iFlist = new FList();
        FList rFlist = null;
        Poid id = null;
        // Read on every call, so the current mode in LoadPriceList decides which parser handles
        // args.
        boolean nonInteractive = LoadPriceList.isNonInteractive;
        FList tempFlist = null;
        if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_ON) {
                LoadPriceList.printMessage("dboperation.retrieve");
        }
        try {
            if (nonInteractive) {
                // Null args skip parsing, which leaves a request carrying only the poid; doPurge
                // relies on this for an unfiltered retrieval.
                if (args != null) {
                    // A null from the parser means the options were rejected and a message was
                    // already printed, so the method returns null without calling the opcode.
                    tempFlist = parseNonInteractive(args);
                    if (tempFlist == null)
                        return null;
                    // The parsed fields are merged into the request before the poid is set.
                    iFlist.append(tempFlist);
                }
            }else {
                if (args != null) {
                    tempFlist = parseInteractive(args);
                    if (tempFlist == null)
                        return null;
                    iFlist.append(tempFlist);
                }
            }
            id = conn.getUserID();
            iFlist.set(FldPoid.getInst(), id);
            // PRICE_GET_PRICE_LIST
            rFlist = conn.opcode(662, iFlist);
            // At verbose level, the identifying field of each returned element is printed. That
            // field is FldDealName for best pricing, FldDependentName for dependencies,
            // FldFromName for transitions and FldName for the other arrays. Elements without that
            // field are skipped silently.
            if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_ON) {
                SparseArray subarr;
                FList second;
                Enumeration subPlanLists = null;
                Enumeration subPlans = null;
                Enumeration subBestPricings = null ;
                Enumeration subDeals = null;
                Enumeration subProducts = null;
                Enumeration subDependencies = null;
                Enumeration subTransitions = null;
                Enumeration subOfferProfiles = null;
                Enumeration subDiscounts = null;
                Enumeration subSponsorships = null;
                if (rFlist.hasField(FldPlanLists.getInst())) {
                    subarr = (SparseArray) rFlist.get(FldPlanLists.getInst());
                    subPlanLists = subarr.getKeyEnumerator();
                    while (subPlanLists.hasMoreElements()) {
                        Integer key = (Integer)subPlanLists.nextElement();
                        second = subarr.elementAt(key);
                        if ( second.hasField(FldName.getInst())) {
                            LoadPriceList.printMessage("planlist.retrieve.planlist",
                                                       second.get(FldName.getInst()) );
                        }
                    }
                }
                if (rFlist.hasField(FldPlan.getInst())) {
                    subarr = (SparseArray) rFlist.get(FldPlan.getInst());
                    subPlans = subarr.getKeyEnumerator();
                    while (subPlans.hasMoreElements()) {
                        Integer key = (Integer)subPlans.nextElement();                        
                        second = subarr.elementAt(key);
                        if ( second.hasField(FldName.getInst())) {
                            LoadPriceList.printMessage("plan.retrieve.plan",
                                                       second.get(FldName.getInst()));
                        }
                    }
                }
                if (rFlist.hasField(FldBestPricing.getInst())) {
                    subarr = (SparseArray) rFlist.get(FldBestPricing.getInst());
                    subBestPricings = subarr.getKeyEnumerator();
                    while (subBestPricings.hasMoreElements()) {
                        Integer key = (Integer)subBestPricings.nextElement();                                                
                        second = subarr.elementAt(key);
                        if ( second.hasField(FldDealName.getInst())) {
                            LoadPriceList.printMessage("bestpricing.retrieve.bestpricing",
                                                       second.get(FldDealName.getInst()) );
                        }
                    }
                }
                if (rFlist.hasField(FldDeals.getInst())) {
                    subarr = (SparseArray) rFlist.get(FldDeals.getInst());
                    subDeals = subarr.getKeyEnumerator();
                    while (subDeals.hasMoreElements()) {
                        Integer key = (Integer)subDeals.nextElement();                    
                        second = subarr.elementAt(key);
                        if ( second.hasField(FldName.getInst())) {
                            LoadPriceList.printMessage("deal.retrieve.deal",
                                                       second.get(FldName.getInst()) );
                        }
                    }
                }
                if (rFlist.hasField(FldProducts.getInst())) {
                    subarr = (SparseArray) rFlist.get(FldProducts.getInst());
                    subProducts = subarr.getKeyEnumerator();
                    while (subProducts.hasMoreElements()) {
                        Integer key = (Integer)subProducts.nextElement();                    
                        second = subarr.elementAt(key);
                        if ( second.hasField(FldName.getInst()))  {
                            LoadPriceList.printMessage("product.retrieve.product",
                                                       second.get(FldName.getInst()) );
                        }
                    }
                }
                if (rFlist.hasField(FldDiscounts.getInst())) {
                    subarr = (SparseArray) rFlist.get(FldDiscounts.getInst());
                    subDiscounts = subarr.getKeyEnumerator();
                    while (subDiscounts.hasMoreElements()) {
                        Integer key = (Integer)subDiscounts.nextElement();                    
                        second = subarr.elementAt(key);
                        if ( second.hasField(FldName.getInst())) {
                            LoadPriceList.printMessage("discount.retrieve.discount",
                                                       second.get(FldName.getInst()) );
                        }
                    }
                }
                if (rFlist.hasField(FldSponsorships.getInst())) {
                    subarr = (SparseArray) rFlist.get(FldSponsorships.getInst());
                    subSponsorships = subarr.getKeyEnumerator();
                    while (subSponsorships.hasMoreElements()) {
                        Integer key = (Integer)subSponsorships.nextElement();                    
                        second = subarr.elementAt(key);
                        if ( second.hasField(FldName.getInst())) {
                            LoadPriceList.printMessage("sponsorship.retrieve.sponsorship",
                                                       second.get(FldName.getInst()) );
                        }
                    }
                }
                if (rFlist.hasField(FldDependencies.getInst())) {
                    subarr = (SparseArray) rFlist.get(FldDependencies.getInst());
                    subDependencies = subarr.getKeyEnumerator();
                    while (subDependencies.hasMoreElements()) {
                        Integer key = (Integer)subDependencies.nextElement();                    
                        second = subarr.elementAt(key);
                        if ( second.hasField(FldDependentName.getInst())) {
                            LoadPriceList.printMessage("dependency.retrieve.element",
                                                       second.get(FldDependentName.getInst()) );
                        }
                    }
                }
                if (rFlist.hasField(FldTransitions.getInst())) {
                    subarr = (SparseArray) rFlist.get(FldTransitions.getInst());
                    subTransitions = subarr.getKeyEnumerator();
                    while (subTransitions.hasMoreElements()) {
                        Integer key = (Integer)subTransitions.nextElement();                    
                        second = subarr.elementAt(key);
                        if ( second.hasField(FldFromName.getInst())) {
                            LoadPriceList.printMessage("transition.retrieve.element",
                                                       second.get(FldFromName.getInst()));
                        }
                    }
                }
                if (rFlist.hasField(FldOfferProfiles.getInst())) {
                    subarr = (SparseArray) rFlist.get(FldOfferProfiles.getInst());
                    subOfferProfiles = subarr.getKeyEnumerator();
                    while (subOfferProfiles.hasMoreElements()) {
                        Integer key = (Integer)subOfferProfiles.nextElement();                    
                        second = subarr.elementAt(key);
                        if ( second.hasField(FldName.getInst())) {
                            LoadPriceList.printMessage("offerprofile.retrieve.element",
                                                       second.get(FldName.getInst()) );
                        }
                    }
                }
            }
            // The reply is returned as received, whether or not the verbose listing ran.
            return rFlist;
        }catch (EBufException ie) {
            // Only EBufException is caught here; it is logged and becomes null.
            DefaultLog.log(2, "Can not Load price list from database!\n"
                           + ie.toString());
            return null;
        }
    }
    /**
     * Parses interactive retrieve tokens into a search list. The bare words product, discount and
     * sponsorship add search bits, -t takes a date string for FldModT, and -s takes a value for
     * FldPermitted. Each option may appear once. A repeat, an unknown token or a switch with no
     * value prints an error and returns null. Any other exception is logged and also gives null.
     */
    private FList parseInteractive(String[] args) {
        FList oFlist = new FList();
        int flags = 0x00;
        int errFlags = 0;
        // 1 means the option is still allowed and 0 means it was already used, the reverse of the
        // convention in parseNonInteractive.
        int productFlag = 1;
        int discFlag = 1;
        int sponFlag = 1;
        int timeFlag = 1;
        int serviceFlag = 1;
        String searchValue = null;
        String bufStr = null;
        try {
            // Tokens are consumed left to right, and a switch that takes a value also consumes the
            // next token by advancing pos.
            for (int pos=0; pos<args.length; pos++) {
                searchValue = args[pos];
                if (searchValue.equals("product")) {
                    if (productFlag == 0) {
                        LoadPriceList.printErrMessage("dboperation.err.redundant.input"); 
                        return null;
                    }else{
                        // FldFlags is rewritten each time with the bits gathered so far, so
                        // product then discount leaves 0x30 in it.
                        flags = flags | SEARCH_PRODUCTS;
                        errFlags = errFlags | ERROR_FLAG_PRODUCT;
                        oFlist.set(FldFlags.getInst(), flags);
                        productFlag = 0;
                        continue;
                    }
                }else if (searchValue.equals("discount")) {
                    if (discFlag == 0) {
                        LoadPriceList.printErrMessage("dboperation.err.redundant.input");
                        return null;
                    }else{
                        flags = flags | SEARCH_DISCOUNTS;
                        errFlags = errFlags | ERROR_FLAG_DISCOUNT;
                        oFlist.set(FldFlags.getInst(), flags);
                        discFlag = 0;
                        continue;
                    }
                }else if (searchValue.equals("sponsorship")) {
                    if (sponFlag == 0) {
                        LoadPriceList.printErrMessage("dboperation.err.redundant.input");
                        return null;
                    }else {
                        flags = flags | SEARCH_SPONSORSHIPS;
                        errFlags = errFlags | ERROR_FLAG_SPONSORSHIP;
                        oFlist.set(FldFlags.getInst(), flags);
                        sponFlag = 0;
                        continue;
                    }
                }else if (args[pos].startsWith("-")) {
                    // Only two-character switches such as -t are accepted; a longer token such as
                    // -time is refused.
                    if (args[pos].length() != 2) {
                        LoadPriceList.printErrMessage("dboperation.err.invalid.input.parameter");
                        return null;
                    }else {
                        char ch = args[pos].charAt(1);
                        switch(ch) {
                            case 't':
                                if (timeFlag == 0) {
                                    LoadPriceList.printErrMessage("dboperation.err.redundant.input");
                                    return null;
                                }else {
                                    try {
                                        // A missing value throws ArrayIndexOutOfBoundsException,
                                        // which is reported as incomplete input.
                                        FList timeFList = parseDateTimeZone(args[pos+1]);
                                        if ( timeFList == null ) {
                                            LoadPriceList.printErrMessage("dboperation.err.time.parameter");
                                            return null;
                                        }
                                        oFlist.append(timeFList);
                                        timeFlag = 0;
                                        // Skips the value token that was just consumed.
                                        pos++;
                                        // This break leaves the switch, so control does not run on
                                        // into case 's'.
                                        break;
                                    }catch (ArrayIndexOutOfBoundsException aioobe) {
                                        LoadPriceList.printErrMessage("dboperation.err.input.not.complete");
                                        return null;
                                    }
                                }
                            case 's':
                                if (serviceFlag == 0) {
                                    LoadPriceList.printErrMessage("dboperation.err.redundant.input");
                                    return null;
                                }else {
                                    try {
                                        bufStr = args[pos+1];
                                        // The service value is stored as given, with no check on
                                        // its text.
                                        oFlist.set(FldPermitted.getInst(), bufStr);
                                        errFlags = errFlags | ERROR_FLAG_SERVICE;
                                        serviceFlag = 0;
                                        pos++;
                                        break;
                                    }catch (ArrayIndexOutOfBoundsException aioobe) {
                                        LoadPriceList.printErrMessage("dboperation.err.input.not.complete");
                                        return null;
                                    }
                                }
                            default:
                                LoadPriceList.printErrMessage("dboperation.err.invalid.input.parameter");
                                return null;
                        }
                    }
                }else {
                    LoadPriceList.printErrMessage("dboperation.err.invalid.input.parameter");
                    return null;
                }
            }
            // An equality test, not a mask test: sponsorship with service alone (4 + 8 = 12) is
            // refused, but adding product makes 13 and passes.
            if (errFlags == (ERROR_FLAG_SPONSORSHIP + ERROR_FLAG_SERVICE)) {
                LoadPriceList.printErrMessage("dboperation.err.sponsorship.service");
                return null;
            }else {
                return oFlist;
            }
        }catch (Exception nfe) {
            DefaultLog.log(2,
                           "Can not retrieve price list from database" 
                           + nfe.toString());
            return null;
        }
    }
    /**
     * Parses non-interactive switches. -P, -D and -S add search bits, -N sets FldName, -t sets a
     * modification time, -s sets a permitted service, and -F sets the output file name. Every
     * token must be either a two-character switch or the value right after one, so a stray word
     * prints an error and returns null. A repeated switch is refused, and any exception other than
     * a handled missing value is logged and gives null.
     */
    private FList parseNonInteractive(String[] args) {
        FList oFlist = new FList();
        int flags = 0x00;
        int errFlags = 0;
        // 0 means the option has not been seen yet, and 1 blocks a second use.
        int productFlag = 0;
        int discFlag = 0;
        int sponFlag = 0;
        int timeFlag = 0;
        int serviceFlag = 0;
        int nameFlag = 0;
        int fileFlag = 0;
        String bufStr = null;
        try {
            for (int pos=0; pos<args.length; pos++) {
                if (args[pos].startsWith("-")) {
                    // Switch letters are case-sensitive: -S asks for sponsorships and -s sets a
                    // service.
                    if (args[pos].length() == 2) {
                        char ch = args[pos].charAt(1);
                        switch(ch) {
                            case 'P':
                                if (productFlag == 0) {
                                    flags = flags | SEARCH_PRODUCTS;
                                    errFlags = errFlags | ERROR_FLAG_PRODUCT;
                                    oFlist.set(FldFlags.getInst(), flags);
                                    productFlag = 1;
                                }else{
                                    LoadPriceList.printErrMessage("dboperation.err.redundant.input");
                                    return null;
                                }
                                break;
                            case 'D':
                                if (discFlag == 0) {
                                    flags = flags | SEARCH_DISCOUNTS;
                                    errFlags = errFlags | ERROR_FLAG_DISCOUNT;
                                    oFlist.set(FldFlags.getInst(), flags);
                                    discFlag = 1;
                                }else {
                                    LoadPriceList.printErrMessage("dboperation.err.redundant.input");
                                    return null;
                                }
                                break;
                            case 'S':
                                if (sponFlag == 0) {
                                    flags = flags | SEARCH_SPONSORSHIPS;
                                    errFlags = errFlags | ERROR_FLAG_SPONSORSHIP;
                                    oFlist.set(FldFlags.getInst(), flags);
                                    sponFlag = 1;
                                }else {
                                    LoadPriceList.printErrMessage("dboperation.err.redundant.input");
                                    return null;
                                }
                                break;
                            // The repeat check runs before the value is read, so a second -N is
                            // refused even when it has no value.
                            case 'N':
                                if (nameFlag == 0) {
                                    nameFlag = 1;
                                }else {
                                    LoadPriceList.printErrMessage("dboperation.err.redundant.input");
                                    return null;
                                }
                                try {
                                    bufStr = args[pos+1];
                                    oFlist.set(FldName.getInst(), bufStr);
                                    pos++;
                                }catch (ArrayIndexOutOfBoundsException aioobe) {
                                    LoadPriceList.printErrMessage("dboperation.err.input.not.complete");
                                    return null;
                                }
                                break;
                            case 't':
                                if (timeFlag == 0) {
                                    try {
                                        // The date string must match one of the lengths
                                        // parseDateTimeZone accepts. Otherwise that method prints
                                        // its own message, and this one adds the time parameter
                                        // error.
                                        FList timeFList = parseDateTimeZone(args[pos+1]);
                                        if ( timeFList == null ) {
                                            LoadPriceList.printErrMessage("dboperation.err.time.parameter");
                                            return null;
                                        }
                                        oFlist.append(timeFList);
                                        timeFlag = 1;
                                        pos++;
                                    }catch (ArrayIndexOutOfBoundsException aioobe) {
                                        LoadPriceList.printErrMessage("dboperation.err.input.not.complete");
                                        return null;
                                    }
                                }else{
                                    LoadPriceList.printErrMessage("dboperation.err.redundant.input");
                                    return null;
                                }
                                break;
                            case 's':
                                if (serviceFlag == 0) {
                                    try {
                                        bufStr = args[pos+1];
                                        // Stored as given. A service value together with -S and no
                                        // -P or -D leads to the sponsorship and service error
                                        // below.
                                        oFlist.set(FldPermitted.getInst(), bufStr);
                                        errFlags = errFlags | ERROR_FLAG_SERVICE;
                                        serviceFlag = 1;
                                        pos++;
                                    }catch (ArrayIndexOutOfBoundsException aioobe) {
                                        LoadPriceList.printErrMessage("dboperation.err.input.not.complete");
                                        return null;
                                    }
                                }else {
                                    LoadPriceList.printErrMessage("dboperation.err.redundant.input");
                                    return null;
                                }
                                break;
                             case 'F':
                                if (fileFlag == 0) {
                                    fileFlag = 1;
                                    // -F reads the next token with no catch of its own. With no
                                    // next token, the outer catch logs the exception and the
                                    // method returns null.
                                    xmlFileName = args[pos+1];
                                    pos++;
                                    break;
                                }else {
                                    LoadPriceList.printErrMessage("dboperation.err.redundant.input");
                                    return null;
                                }
                            default:
                                LoadPriceList.printErrMessage("dboperation.err.invalid.input.parameter");
                                return null;
                        }
                    }else {
                        LoadPriceList.printErrMessage("dboperation.err.invalid.input.parameter");
                        return null;
                    }
                }else {
                    LoadPriceList.printErrMessage("dboperation.err.invalid.input.parameter");
                    return null;
                }
            }
            // The same sponsorship-plus-service rule as the interactive parser. -N and -F leave
            // errFlags alone, so -S, -s with a value and -N with a name is still refused.
            if (errFlags == (ERROR_FLAG_SPONSORSHIP + ERROR_FLAG_SERVICE)) {
                LoadPriceList.printErrMessage("dboperation.err.sponsorship.service");
                return null;
            }else {
                return oFlist;
            }
        }catch (Exception nfe) {
            DefaultLog.log(2,
                           "Can not retrieve price list from database" 
                           + nfe.toString());
            return null;
        }
    }
    /**
     * Parse certain date_time string
     */
    private FList parseDateTimeZone(String dateTime) {
        // Holds only FldModT when a parse succeeds; every failure returns null instead.
        FList flist = new FList();
        SimpleDateFormat inFmt = null;
        Date modT = null;
        int delayHour = 0;
        int delayMin = 0;
        long time = 0L;
        String temp = null;
        try{
            // The format is chosen by length alone: 4 for yyyy, 7 for yyyy-MM, 10 for yyyy-MM-dd,
            // 17 and 20 for minutes or seconds with a trailing Z, and 22 and 25 for minutes or
            // seconds with a ±hh:mm offset. Any other length is refused.
            int len = dateTime.length();
            // The date-only forms set no time zone, so they are read in the JVM default zone, at
            // midnight at the start of the period.
            if (len == 4) {
                inFmt = new SimpleDateFormat("yyyy");
                // Non-lenient parsing refuses out-of-range fields such as month 13 instead of
                // rolling them into the next year.
                inFmt.setLenient(false);
                modT = inFmt.parse(dateTime);
                flist.set(FldModT.getInst(),modT);
                return flist;
            }else if (len == 7) {
                inFmt = new SimpleDateFormat("yyyy-MM");
                inFmt.setLenient(false);
                modT = inFmt.parse(dateTime);
                flist.set(FldModT.getInst(),modT);
                return flist;
            }else if (len ==10) {
                inFmt = new SimpleDateFormat("yyyy-MM-dd");
                inFmt.setLenient(false);
                modT = inFmt.parse(dateTime);
                flist.set(FldModT.getInst(),modT);
                return flist;
            }else if (len == 17) {
                inFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
                // The text must contain a 'Z'. The formatter stops after the minutes, so the 'Z'
                // itself is never parsed; the time is read in UTC, which the 'Z' names.
                inFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                if (dateTime.indexOf('Z') == -1) {
                    LoadPriceList.printErrMessage("dboperation.err.invalid.timezone.parameter");
                    return null;
                }else {
                    inFmt.setLenient(false);
                    // Only the presence of a Z anywhere in the text is checked, not its position.
                    modT = inFmt.parse(dateTime);
                    flist.set(FldModT.getInst(),modT);
                    return flist;
                }
            }else if (len == 20) {
                // The seconds variant of the Z form, yyyy-MM-ddTHH:mm:ssZ, handled the same way as
                // the minutes form.
                inFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                inFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                if (dateTime.indexOf('Z') == -1) {
                    LoadPriceList.printErrMessage("dboperation.err.invalid.timezone.parameter");
                    return null;
                }else {
                    inFmt.setLenient(false);
                    modT = inFmt.parse(dateTime);
                    flist.set(FldModT.getInst(),modT);
                    return flist;
                }
            }else if (len == 22) {
                // The offset form yyyy-MM-ddTHH:mm±hh:mm puts the sign at index 16, its hours at
                // 17 and 18, and its minutes at 20 and 21.
                inFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
                inFmt.setLenient(false);
                inFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                // The pattern stops at the minutes, and DateFormat.parse(String) ignores the text
                // after it, so the offset is applied by hand below. The value is kept in whole
                // seconds, read in UTC so that only the given offset moves it.
                time = ((inFmt.parse(dateTime)).getTime())/1000;
                // The search starts at index 8, past the date dashes at 4 and 7, so any dash found
                // is the offset sign. A plus sign can appear only in the offset.
                int indexOfDash = dateTime.indexOf('-', 8);
                int indexOfPlus = dateTime.indexOf('+');
                if (indexOfDash != -1) {
                    // Hours are the two characters after the sign. Minutes are the two after the
                    // colon, from sign + 4 to sign + 6.
                    temp = dateTime.substring(indexOfDash + 1, indexOfDash + 3);
                    delayHour = Integer.parseInt(temp);
                    // West offsets may have at most 12 hours.
                    if (delayHour < 0 || delayHour > 12) {
                        LoadPriceList.printErrMessage("dboperation.err.invalid.timezone.parameter");
                        return null;
                    }else {
                        delayHour = delayHour * 60 * 60;
                    }

                    temp = dateTime.substring(indexOfDash + 4, indexOfDash + 6);
                    delayMin = Integer.parseInt(temp);
                    if (delayMin < 0 || delayMin > 59) {
                        LoadPriceList.printErrMessage("dboperation.err.invalid.timezone.parameter");
                        return null;
                    }else {
                        delayMin = delayMin * 60;
                    }
                    // The combined limit is 43200 seconds (12 hours): -12:00 passes, while -12:30
                    // gives 43200 + 1800 = 45000 and is refused.
                    if ((delayHour + delayMin) > 43200) {
                        LoadPriceList.printErrMessage("dboperation.err.invalid.timezone.parameter");
                        return null;
                    }
                    // A time behind UTC is moved forward to UTC: 10:00 at -05:30 adds 5*3600 +
                    // 30*60 = 19800 seconds, which gives 15:30 UTC.
                    time += (delayHour + delayMin);
                    // Seconds are scaled back to milliseconds for Date; any sub-second part was
                    // already dropped by the earlier division.
                    Date modTime = new Date(time * 1000);
                    flist.set(FldModT.getInst(),modTime);
                    return flist;
                }else if (indexOfPlus != -1){
                    temp = dateTime.substring(indexOfPlus + 1, indexOfPlus + 3);
                    delayHour = Integer.parseInt(temp);
                    // East offsets may have at most 13 hours.
                    if (delayHour < 0 || delayHour > 13) {
                        LoadPriceList.printErrMessage("dboperation.err.invalid.timezone.parameter");
                        return null;
                    }else {
                        delayHour = delayHour * 60 * 60;
                    }

                    temp = dateTime.substring(indexOfPlus + 4, indexOfPlus + 6);
                    delayMin = Integer.parseInt(temp);
                    if (delayMin < 0 || delayMin > 59) {
                        LoadPriceList.printErrMessage("dboperation.err.invalid.timezone.parameter");
                        return null;
                    }else {
                        delayMin = delayMin * 60;
                    }

                    // The limit is 46800 seconds (13 hours), so +13:00 is the largest east offset
                    // accepted, and +13:30 (48600) is refused.
                    if ((delayHour + delayMin) > 46800) {
                        LoadPriceList.printErrMessage("dboperation.err.invalid.timezone.parameter");
                        return null;
                    }
                    // A time ahead of UTC is moved back: 10:00 at +02:00 subtracts 7200 seconds,
                    // which gives 08:00 UTC.
                    time = time - (delayHour + delayMin);
                    Date modTime = new Date(time * 1000);
                    flist.set(FldModT.getInst(),modTime);
                    return flist;
                }else{
                    // The length is 22 but no sign follows the date, so the offset cannot be read.
                    LoadPriceList.printErrMessage("dboperation.err.invalid.timezone.parameter");
                    return null;
                }
            }else if (len == 25) {
                // The seconds variant of the offset form, yyyy-MM-ddTHH:mm:ss±hh:mm, puts the sign
                // at index 19; the range checks and arithmetic match the 22-character form.
                inFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                inFmt.setLenient(false);
                inFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                // Read in UTC and truncated to whole seconds, so that only the offset applied
                // below moves the instant.
                time = ((inFmt.parse(dateTime)).getTime())/1000;
                int indexOfDash = dateTime.indexOf('-', 8);
                int indexOfPlus = dateTime.indexOf('+');
                if (indexOfDash != -1) {
                    temp = dateTime.substring(indexOfDash + 1, indexOfDash + 3);
                    delayHour = Integer.parseInt(temp);
                    if (delayHour < 0 || delayHour > 12) {
                        LoadPriceList.printErrMessage("dboperation.err.invalid.timezone.parameter");
                        return null;
                    }else {
                        delayHour = delayHour * 60 * 60;
                    }
					
                    temp = dateTime.substring(indexOfDash + 4, indexOfDash + 6);
                    delayMin = Integer.parseInt(temp);
                    if (delayMin < 0 || delayMin > 59) {
                        LoadPriceList.printErrMessage("dboperation.err.invalid.timezone.parameter");
                        return null;
                    }else {
                        delayMin = delayMin * 60;
                    }

                    if ((delayHour + delayMin) > 43200) {
                        LoadPriceList.printErrMessage("dboperation.err.invalid.timezone.parameter");
                        return null;
                    }
                    // 10:00:00 at -03:00 adds 10800 seconds, which gives 13:00:00 UTC.
                    time += (delayHour + delayMin);
                    Date modTime = new Date(time * 1000);
                    flist.set(FldModT.getInst(),modTime);
                    return flist;
                }else if (indexOfPlus != -1){
                    temp = dateTime.substring(indexOfPlus + 1, indexOfPlus + 3);
                    delayHour = Integer.parseInt(temp);
                    if (delayHour < 0 || delayHour > 13) {
                        LoadPriceList.printErrMessage("dboperation.err.invalid.timezone.parameter");
                        return null;
                    }else {
                        delayHour = delayHour * 60 * 60;
                    }

                    temp = dateTime.substring(indexOfPlus + 4, indexOfPlus + 6);
                    delayMin = Integer.parseInt(temp);
                    if (delayMin < 0 || delayMin > 59) {
                        LoadPriceList.printErrMessage("dboperation.err.invalid.timezone.parameter");
                        return null;
                    }else {
                        delayMin = delayMin * 60;
                    }

                    if ((delayHour + delayMin) > 46800) {
                        LoadPriceList.printErrMessage("dboperation.err.invalid.timezone.parameter");
                        return null;
                    }
                    time = time - (delayHour + delayMin);
                    Date modTime = new Date(time * 1000);
                    flist.set(FldModT.getInst(),modTime);
                    return flist;
                }else{
                    LoadPriceList.printErrMessage("dboperation.err.invalid.timezone.parameter");
                    return null;
                }
            }else {
                LoadPriceList.printErrMessage("dboperation.err.invalid.date.time.parameter");
                return null;
            }
        }catch (Exception iae){
            DefaultLog.log(2,
                           "Invalid date time zone parameter\n" + iae.toString());
            return null;
        }
    }
    /**
     * Retrieves and writes each price object type in turn through its handler from PLUtil, after
     * PLUtil.prepareHandlerMap is called and before any getHandler lookup. Every value of
     * PLPriceObject is tried even after a failure, which is only logged. The value returned is the
     * last handler's result, so an earlier negative result does not appear in it.
     */
    public int doRetrieveAndWrite(int batchSize, String fileName)
        throws EBufException, IOException {
       
         PLUtil.prepareHandlerMap();
         // Stays 1 only when PLPriceObject has no values.
         int result=1;
        for (PLPriceObject object: PLPriceObject.values()){
           // The handler is looked up by the object's name, and each handler receives the same
           // batch size and file name.
           result = PLUtil.getHandler(object.getObjName()).retrieveAndWrite(batchSize,fileName);
           if (result < 0) {
                DefaultLog.log(2, "Retrieving "+object.getObjName()+" is failed.");
            }
        }
        return result;
    }
     /**
     *  Write the batch to a file
     *
     *@param batch Batch to be written
     *@param fileName Name of the xml file to write to
     *@return Result of the write, or 0 if nothing was written
     */
    public static int writeToXml(FList batch, String fileName, PLPriceObject obj) {
        int result = 0;
        // A null batch writes nothing and returns 0 before any writer is created.
        if (batch == null) {
            return result;
        }
        PLWriteXML xml = new PLWriteXML(batch);
        // The type is set from the PLPriceObject passed in, before anything is written.
        xml.setObjType(obj.getObjType());
        int temp = xml.writePriceListToXMLFile(fileName, NO_CONVERT);
        // Zero and negative writer results are both logged and turned into 0, so a caller cannot
        // tell them apart.
        if (temp <= 0) {
            DefaultLog.log(2,
                           "Unable to write the batch to xml: " + temp);
            return 0;
        } else {
            result = temp;
        }
        return result;
    }
}
