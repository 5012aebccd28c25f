/*
 * Reads a price-list XML file into one FList, after loading reference data from the database so
 * the file's entries can be checked against it. A read clears the shared result flist rdFlist and,
 * if the cached reference flist dbRefFlist is null, fills it through a fixed chain of server
 * calls. It then appends dbRefFlist to rdFlist, parses the file with a validating DOM parser and
 * walks the root's attributes and children, handing each known section to its own reader, which
 * adds its content to rdFlist. Every field is static, so all instances and the package-visible
 * static checks share one context, database number, reference cache and result flist. Those checks
 * (resource and GL id lookups, service, event, zone map, RUM and provisioning checks) only see
 * reference data once a read has appended it to rdFlist.
 */
package com.portal.loadpricelist;

import com.portal.pcm.DefaultLog;
import com.portal.pcm.EBufException;
import com.portal.pcm.FList;
import com.portal.pcm.Field;
import com.portal.pcm.Poid;
import com.portal.pcm.PortalContext;
import com.portal.pcm.SparseArray;
import com.portal.pcm.fields.FldArgs;
import com.portal.pcm.fields.FldBalances;
import com.portal.pcm.fields.FldCandidateRums;
import com.portal.pcm.fields.FldDescr;
import com.portal.pcm.fields.FldEvent;
import com.portal.pcm.fields.FldEventType;
import com.portal.pcm.fields.FldEvents;
import com.portal.pcm.fields.FldFieldName;
import com.portal.pcm.fields.FldGlIds;
import com.portal.pcm.fields.FldName;
import com.portal.pcm.fields.FldObjDesc;
import com.portal.pcm.fields.FldObjElem;
import com.portal.pcm.fields.FldParameters;
import com.portal.pcm.fields.FldPoid;
import com.portal.pcm.fields.FldProdProvisioningTags;
import com.portal.pcm.fields.FldProvisioningTag;
import com.portal.pcm.fields.FldResults;
import com.portal.pcm.fields.FldRumMap;
import com.portal.pcm.fields.FldRumName;
import com.portal.pcm.fields.FldServices;
import com.portal.pcm.fields.FldTypeStr;
import com.portal.pcm.fields.FldZonemapName;
import com.portal.pcm.fields.FldZonemaps;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

public class PLReadXML 
{
    /**
     * Taken from LoadPriceList when the class is loaded; setContext and the two-argument
     * readFlistFromXMLFile replace it, together with database, for every instance at once.
     */
    private static PortalContext ctx = LoadPriceList.getContext();
    /**
     * Database number put into every Poid this class builds for its searches and checks; kept in
     * step with ctx by setContext.
     */
    private static long database = LoadPriceList.getDB();
    /**
     * Cached reference info from the database. Null means the next read runs
     * loadReferenceInfoFromDB, and a failed load sets it back to null so the following read tries
     * again instead of using a partly filled cache.
     */
    private static FList dbRefFlist = null;
    /**
     * The one result flist shared by all instances and the static checks. Each read empties it in
     * place with removeAllFields rather than replacing it, so a flist handed out by getFlist or
     * readFlistFromXMLFile is cleared by the next read.
     */
    private static FList rdFlist = new FList();
    /**
     * Zone maps gathered from the zonemaps sections of the file being read; readXMLFile resets it
     * to null so zone maps never carry over from one file to the next.
     */
    private static FList zmFlist = null;

    public PLReadXML() {}

    /**
     * Presets the shared reference flist so reads skip the database load; because the field is
     * static this affects every instance, not just the one being built.
     */
    public PLReadXML(FList refFlist) {
	dbRefFlist = refFlist;
    }

    /**
     * Returns rdFlist itself, holding the reference info followed by the file's content, or null
     * when the reference load, the append or the file read fails. The reference load runs only
     * when dbRefFlist is null, so cached info is reused across reads.
     */
    public FList readFlistFromXMLFile(String xmlFileName) {
	
	int ret = 1;
	
	// Emptied first so nothing from an earlier read survives; the reference info is appended again
	// below.
	rdFlist.removeAllFields();

	if( dbRefFlist == null ) {
            /* Load reference info from the database
             */
            ret = loadReferenceInfoFromDB();
	}
	// Dropping the cache on failure makes the next read reload it from the database.
	if(ret < 1) {
            dbRefFlist = null;
            return(null);
	}
	
	try {
            // The reference info must be in rdFlist before parsing, because the static checks such
            // as findResourceID and isValidServiceType look only at rdFlist, never at dbRefFlist.
            rdFlist.append(dbRefFlist);
	}
	catch(EBufException ebe) {
            return(null);
	}
        
        // readXMLFile returns 1 on success; any result below 1, whether 0 from a parse failure or
        // -1 from a section, becomes null here.
        ret = readXMLFile(xmlFileName);
        
        if(ret < 1) {
            return(null);
        }
	
	return(rdFlist);
    }
        
    /**
     * Switches the shared context and database number before reading. A reference flist cached
     * from an earlier read is still used, since only a null dbRefFlist triggers a reload.
     */
    public FList readFlistFromXMLFile(
        PortalContext ctx,
        String xmlFileName) {
        PLReadXML.ctx = ctx;
        PLReadXML.database = ctx.getCurrentDB();
        return(readFlistFromXMLFile(xmlFileName));
    }

    public PortalContext getContext() {
        return(ctx);
    }
    
    /**
     * Keeps database in step with the new context, because the Poids built by the load methods and
     * isPipelineZonemap take their database number from that field.
     */
    public void setContext(PortalContext ctx) {
        PLReadXML.ctx = ctx;
        PLReadXML.database = ctx.getCurrentDB();
    }

    /**
     * Returns the live shared flist; its content changes with the next read or with setFlist.
     */
    public FList getFlist() {
	return(rdFlist);
    }
        
    /**
     * Replaces the shared result flist; the next read empties the given flist in place before
     * filling it.
     */
    public void setFlist(FList flist) {
        rdFlist = flist;
    }
        
    public FList getDbRefFlist() {
        return(dbRefFlist);
    }
        
    /**
     * Passing null forces the next read to reload reference info from the database.
     */
    public void setDBRefFlist(FList flist) {
        dbRefFlist = flist;
    }

   /***********************************************
    * These methods will load database reference  * 
    * information into a flist for later use.     * 
    * if we want to get up-to-date info, we have  *
    * to load it from database before using it    *
    ***********************************************
    */
    private int loadDBBeidResource()
    throws EBufException, IOException {
	// create a flist to load beid resources
        try {
            // Builds a search on the /config/beid object with the parameter string beid and a
            // Results field given no value, runs it, and copies each Balances element of every
            // result into one array stored on dbRefFlist. Elements keep their array keys, which
            // findResourceID returns as the resource id and isValidBeid compares against. Returns
            // 1 on success and -1, with an error message recorded, on a missing reply or a server
            // error.
            FList inFlist = new FList();
        
            Poid poid = new Poid(database, 500, "/search");
            inFlist.set(FldPoid.getInst(), poid);
            inFlist.set(FldParameters.getInst(), "beid");

            // set argument
            FList argFlist = new FList();
            poid = new Poid(database, -1, "/config/beid");
            argFlist.set(FldPoid.getInst(), poid);
            SparseArray argArray = new SparseArray();
            argArray.add(1, argFlist);
            inFlist.set(FldArgs.getInst(), argArray);
    
            inFlist.set(FldResults.getInst());

            FList outFlist = ctx.opcode(7, inFlist);

            // check exist of res fields
            if( outFlist == null ) {
    	        // A null reply and a reply without Results both give -1 with the same message.
    	        LoadPriceList.createErrMessage("readxml.err.beid.flist.null");
	        return(-1);
            }

            if(!outFlist.hasField(FldResults.getInst())) {
                LoadPriceList.createErrMessage("readxml.err.beid.flist.null");
		return(-1);
            }
            Enumeration arrayList = null;
            SparseArray ary = null;
            Enumeration e = null;
            int i = 0;
            FList resList = null;
    
            SparseArray resArray = new SparseArray();
            // A search can return several result objects; the Balances elements of all of them are
            // added to the one resArray.
            arrayList = outFlist.get(FldResults.getInst()).getValueEnumerator();
            while (arrayList.hasMoreElements()) {
                FList aElem = (FList) arrayList.nextElement();

                // Result objects without Balances are skipped, so a reply with no balances stores
                // an empty array rather than failing.
                if(aElem.hasField(FldBalances.getInst())) {
                    ary = (SparseArray) aElem.get(FldBalances.getInst());
                    e = ary.getKeyEnumerator();
                    while (e.hasMoreElements()) {
                        i = ((Integer) e.nextElement()).intValue();
                        resList = ary.elementAt(i);
                        resArray.add(i, resList);
                    }
                }
            }
            // dbRefFlist must already exist here; loadReferenceInfoFromDB creates it before
            // calling this load.
            dbRefFlist.set(FldBalances.getInst(), resArray);
        }
        catch(EBufException ebse) {
            DefaultLog.log(
                2,
                "Can not get Beid Resources\n" + ebse.toString());

            LoadPriceList.createErrMessage("readxml.err.load.beid");
            return(-1);
        }

        return(1);
    }

    private int loadDBGlidResource()
    throws EBufException, IOException {
            // build search input flist for glids
		
        try {
            // Same search shape as the beid load but on /config/glid, with a results template that
            // asks for the Descr field of the GlIds elements; findGlidID matches on that
            // description and returns the element key as the GL id.
            FList inFlist = new FList();
		
            Poid poid = new Poid(database, 500, "/search");
            inFlist.set(FldPoid.getInst(), poid);
            inFlist.set(FldParameters.getInst(), "glid");
		
            // set argument
            FList argFlist = new FList();
            poid = new Poid(database, -1, "/config/glid");
            argFlist.set(FldPoid.getInst(), poid);
            SparseArray argArray = new SparseArray();
            argArray.add(1, argFlist);
            inFlist.set(FldArgs.getInst(), argArray);

            // set result
            FList tmpFlist = new FList();
            tmpFlist.set(FldDescr.getInst());
            FList resFlist = new FList();
            resFlist.setElement(FldGlIds.getInst(), -1, tmpFlist);
            inFlist.setElement(FldResults.getInst(), 0, resFlist);

            // perform PCM_OP_SEARCH ( search /config/glid )
            FList outFlist = ctx.opcode(7, inFlist);
		
            // check exist of res fields
            if( outFlist == null ) {
                LoadPriceList.createErrMessage("readxml.err.glid.flist.null");
                return(-1);
            }
		
            if(!outFlist.hasField(FldResults.getInst())) {
	        LoadPriceList.createErrMessage("readxml.err.glid.flist.null");
        	return(-1);
            }
		
            FList resList = null;
            Enumeration arrayList = null;
            SparseArray ary = null;
            Enumeration e = null;
            int i = 0;
		
            SparseArray resArray = new SparseArray();
            arrayList = outFlist.get(FldResults.getInst()).getValueEnumerator();
            while (arrayList.hasMoreElements()) {
                FList aElem = (FList) arrayList.nextElement();

                if(aElem.hasField(FldGlIds.getInst())) {

                    ary = (SparseArray)aElem.get(FldGlIds.getInst());
                    e = ary.getKeyEnumerator();
                    while (e.hasMoreElements()) {
                        i = ((Integer) e.nextElement()).intValue();
                        resList = ary.elementAt(i);
                        resArray.add(i, resList);
                    }
                }
            }
            // Keys are kept as the server returned them, so isValidGlid can test a GL id by key
            // alone.
            dbRefFlist.set(FldGlIds.getInst(), resArray);
        }
        catch(EBufException ebse) {
            DefaultLog.log(
                2,
		"Can not get glid Resources\n" + ebse.toString());
            LoadPriceList.createErrMessage("readxml.err.load.glid");
            return(-1);
        }

        return(1);
    }

    private int loadDBServiceTypes()
    throws EBufException, IOException {

        try {
        // perform PCM_OP_OBJ_DESC ( search /service/* )
            FList inFlist = new FList();
            // Uses the context's user Poid rather than a search Poid; from the reply only the Name
            // of each described class is kept.
            Poid poid = ctx.getUserID();
            inFlist.set(FldPoid.getInst(), poid);
        
            FList tmpFlist = new FList();
            tmpFlist.set(FldName.getInst(), "/service/*");
            SparseArray tmpArray = new SparseArray();
            tmpArray.add(1, tmpFlist);
            inFlist.set(FldObjDesc.getInst(), tmpArray);
    
            FList outFlist = ctx.opcode(577, inFlist);
    
            // check exist of res fields
            if( outFlist == null ) {
            	LoadPriceList.createErrMessage("readxml.err.service.flist.null");
		return(-1);
            }
    
            if(!outFlist.hasField(FldObjDesc.getInst())) {
                LoadPriceList.createErrMessage("readxml.err.service.flist.null");
                return(-1);
            }
    
            Enumeration arrayList = null;
            String val = null;
            FList aElem = null;
            FList resList = null;
            // Names are renumbered from 0 in reply order, unlike the beid, glid and rum loads
            // which keep server keys; for example two described classes take keys 0 and 1 and the
            // base /service entry then takes key 2.
            int np = 0;
            SparseArray resArray = new SparseArray();
    
            // Each ObjDesc element of the reply describes one class; elements without a Name are
            // left out and do not use up a key.
            arrayList = outFlist.get(FldObjDesc.getInst()).getValueEnumerator();
            while (arrayList.hasMoreElements()) {
                aElem = (FList) arrayList.nextElement();
                if(aElem.hasField(FldName.getInst())) {
                    val = (String)aElem.get(FldName.getInst());
                    resList = new FList();
                    resList.set(FldName.getInst(), val);
                    resArray.add(np++, resList);
                }
            }
    
	    // add the base /service type as well
            resList = new FList();
            // isValidServiceType compares whole names, so the base class has to be listed itself
            // to be accepted.
            resList.set(FldName.getInst(), "/service");
            resArray.add(np++, resList);

            dbRefFlist.set(FldServices.getInst(), resArray);
        }
        catch(EBufException ebe) {
            DefaultLog.log(
                2,
                "Can not get service type from a database" + ebe.toString());
            LoadPriceList.createErrMessage("readxml.err.load.service");
            return(-1);
        }
        return(1);
    }
    
    /**
     * Converts one object-description reply into entries of the Events array on dbRefFlist: each
     * described class becomes an entry with its Name and, under ObjElem, the names of its fields,
     * and array-typed fields get one further level of sub-field names. Returns 1, or -1 with an
     * error message on an EBufException.
     */
    private int addEventTypeToAllFlist(FList outFlist)
    throws EBufException, IOException    {
        try    {
            SparseArray resArray = null;
            SparseArray eArray = null;
            FList efList = null;
            Enumeration e = null;
            Enumeration ee = null;
            String val = null;
            int i = 0;
            int ii = 0;
            FList resList = null;
            FList resList2 = null;
            Field fld = null;

            if(dbRefFlist.hasField(FldEvents.getInst())) {
                eArray = 
                    (SparseArray)dbRefFlist.get(FldEvents.getInst());
            }
            else {
                eArray = new SparseArray();
            }

            // outFlist must carry ObjDesc; loadDBEventType checks that before calling.
            resArray = (SparseArray)outFlist.get(FldObjDesc.getInst());
            e = resArray.getKeyEnumerator();
            while (e.hasMoreElements()) {
                // A fresh entry per described class; it is added under the reply's own element key
                // i.
                efList = new FList();
                i = ((Integer) e.nextElement()).intValue();
                resList = resArray.elementAt(i);
                if(resList.hasField(FldName.getInst())) {
                    String evtName = (String)resList.get(FldName.getInst());
                    efList.set(FldName.getInst(), evtName);
                }

                if(resList.hasField(FldObjElem.getInst())) {
                    SparseArray resArray2 = new SparseArray();
                    SparseArray ary = 
                        (SparseArray)resList.get(FldObjElem.getInst());
                    ee = ary.getKeyEnumerator();
                    while (ee.hasMoreElements()) {
                        FList eef = new FList();
                        ii = ((Integer) ee.nextElement()).intValue();
                        resList2 = ary.elementAt(ii);
                        if(resList2.hasField(FldFieldName.getInst())) {
                            val = (String)resList2.get(FldFieldName.getInst());
                            eef.set(FldFieldName.getInst(), val);
                        }

                        // The field name drives the array-type test below. A name that
                        // Field.fromPINName cannot resolve ends the loop over this class's
                        // remaining fields, and the field entries built up to then are still
                        // stored.
                        fld = Field.fromPINName(val);
                        if(fld == null) {
                            break;
                        }
                        // type id 10 is an array field
                        if(Field.TYPE_ARRAY 
                            == fld.getTypeID()) {
                            // Only array fields that carry their own ObjElem get sub-field names;
                            // every other field entry holds just its FieldName.
                            if(resList2.hasField(FldObjElem.getInst())) {
                                SparseArray resArray3 = new SparseArray();
                                SparseArray ary2 = 
                                   (SparseArray)resList2.get(FldObjElem.getInst());
                                Enumeration eee = ary2.getKeyEnumerator();
                                while(eee.hasMoreElements()) {
                                    int subKey = (
                                        (Integer) eee.nextElement()).intValue();
                                    FList resList3 = ary2.elementAt(subKey);
                                    if(resList3.hasField(FldFieldName.getInst())) {
                                        val = (String)resList3.get(
                                            FldFieldName.getInst());
                                        FList commFlist = new FList();
                                        commFlist.set(
                                            FldFieldName.getInst(), val);
                                        // Sub-field entries keep the keys they had in the reply;
                                        // sub-elements without a FieldName are left out.
                                        resArray3.add(subKey, commFlist);
                                    }
                                }
                                eef.set(FldObjElem.getInst(), resArray3);
                            }
                        }
                        // Each field entry is added under the key it had in the reply.
                        resArray2.add(ii, eef);
                    }
                    efList.set(FldObjElem.getInst(), resArray2);
                }
                eArray.add(i, efList);
            }
            // Written back each time so the next call sees and extends what this one stored.
            dbRefFlist.set(FldEvents.getInst(), eArray);
	}
        catch(EBufException ebe) {
            DefaultLog.log(
                2,
                "Can not get event type from a database" + ebe.toString());

            LoadPriceList.createErrMessage("readxml.err.load.event");
            return(-1);
	}
        return (1);
    }

    private int loadDBEventType()
    throws EBufException, IOException {
        int ret = 1;

	try {
            // perform PCM_OP_OBJ_DESC ( search /event )
            FList inFlist = new FList();
            Poid poid = ctx.getUserID();
            inFlist.set(FldPoid.getInst(), poid);

            FList tmpFlist = new FList();
            tmpFlist.set(FldName.getInst(), "/event");
            SparseArray tmpArray = new SparseArray();
            tmpArray.add(1, tmpFlist);
            inFlist.set(FldObjDesc.getInst(), tmpArray);

            FList outFlist = ctx.opcode(577, inFlist);

            // check exist of res fields
            if( outFlist == null ) {
                LoadPriceList.createErrMessage("readxml.err.eventtype.flist.null");
                return(-1);
            }

            if(!outFlist.hasField(FldObjDesc.getInst())) {
                LoadPriceList.createErrMessage("readxml.err.eventtype.flist.null");
		return(-1);
            }

	    // The base class is added before the subclasses; a result of 0 or less from the helper is
	    // passed straight back without running the second description.
	    ret = addEventTypeToAllFlist(outFlist);
            if(ret <= 0) {
                return(ret);
            }

	    // perform PCM_OP_OBJ_DESC ( search /event/* )
            FList inFlist2 = new FList();
            // The same user Poid serves the second description.
            inFlist2.set(FldPoid.getInst(), poid);
            FList tmpFlist2 = new FList();
            tmpFlist2.set(FldName.getInst(), "/event/*");
            SparseArray tmpArray2 = new SparseArray();
            tmpArray2.add(1, tmpFlist2);
            inFlist2.set(FldObjDesc.getInst(), tmpArray2);

            FList outFlist2 = ctx.opcode(577, inFlist2);

            // check exist of res fields
            if( outFlist2 == null ) {
                LoadPriceList.createErrMessage("readxml.err.eventtype.flist.null");
                return(-1);
            }

            if(!outFlist2.hasField(FldObjDesc.getInst())) {
		LoadPriceList.createErrMessage("readxml.err.eventtype.flist.null");
                return(-1);
            }

	    ret = addEventTypeToAllFlist(outFlist2);
            if(ret <= 0) {
		return(ret);
	    }
	}
        catch(EBufException ebe) {
            DefaultLog.log(
                2,
                "Can not get event type from a database" + ebe.toString());
            LoadPriceList.createErrMessage("readxml.err.load.event");
            return(-1);
	}
	return(1);
    }
    
    private int loadDBRumMap()
    throws EBufException, IOException {
    	// create a flist to load the rum map
        try {
            // Same search shape as the beid load, on /config/rum with the parameter string rum;
            // each RumMap element, with its EventType and CandidateRums, is kept under its server
            // key for isMatchRumEventType.
            FList inFlist = new FList();
            Poid poid = new Poid(database, 500, "/search");
            inFlist.set(FldPoid.getInst(), poid);
            inFlist.set(FldParameters.getInst(), "rum");
            FList argFlist = new FList();
            poid = new Poid(database, -1, "/config/rum");
            argFlist.set(FldPoid.getInst(), poid);
            SparseArray argArray = new SparseArray();
            argArray.add(1, argFlist);
            inFlist.set(FldArgs.getInst(), argArray);
            inFlist.set(FldResults.getInst());
    
            FList outFlist = ctx.opcode(7, inFlist);

            // check exist of res fields
            if( outFlist == null ) {
                LoadPriceList.createErrMessage("readxml.err.rum.flist.null");
                return(-1);
            }
		
            if(!outFlist.hasField(FldResults.getInst())) {
		LoadPriceList.createErrMessage("readxml.err.rum.flist.null");
                return(-1);
            }
            FList resList = null;
            Enumeration arrayList = null;
            SparseArray ary = null;
            Enumeration e = null;
            int i = 0;

            SparseArray resArray = new SparseArray();
            arrayList = outFlist.get(FldResults.getInst()).getValueEnumerator();
            while (arrayList.hasMoreElements()) {
                FList aElem = (FList) arrayList.nextElement();

                // Only results carrying a RumMap contribute; result objects without one are passed
                // over.
                if(aElem.hasField(FldRumMap.getInst())) {
                    ary = (SparseArray)aElem.get(FldRumMap.getInst());
                    e = ary.getKeyEnumerator();
                    while (e.hasMoreElements()) {
                        i = ((Integer) e.nextElement()).intValue();
                        resList = ary.elementAt(i);
                        resArray.add(i, resList);
                    }
                }
            }
            dbRefFlist.set(FldRumMap.getInst(), resArray);
        }
        catch(EBufException ebe) {
            DefaultLog.log(
                2,
                "Can not get rum map information\n" + ebe.toString());
	    LoadPriceList.createErrMessage("readxml.err.load.rum");
            return(-1);
        }

        return(1);
    }
    
    /**
     * Loads zone maps by running opcode 1002 on a /zonemap Poid and stores the Zonemaps elements
     * on dbRefFlist for isValidZonemapName. Zone maps are optional: no reply, no Zonemaps field or
     * an EBufException all still return 1. Being public it creates dbRefFlist itself when called
     * before any other load.
     */
    public int loadDBZoneMap()
    throws EBufException, IOException {
    	// get the zone maps installed in the database
        try {   
            if( dbRefFlist == null ) {
                dbRefFlist = new FList();
            }

            FList inFlist = new FList();
    
            Poid poid = new Poid(database, -1, "/zonemap");
            inFlist.set(FldPoid.getInst(), poid);
    
            FList outFlist = ctx.opcode(1002, inFlist);
		
            if( outFlist == null ) { 
                return(1);
            }
		
            if(!outFlist.hasField(FldZonemaps.getInst())) {
 	        return(1);
            }

            // At the verbose-dump debug level the raw reply is printed to standard output.
            if(LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP) {
                System.out.println(outFlist);
            }

            FList resList = null;
            SparseArray ary = null;
            Enumeration e = null;
            int i = 0;
    
            SparseArray resArray = new SparseArray();
            // Copied element by element under the server keys, the form isValidZonemapName walks
            // when it compares names.
            ary = (SparseArray)outFlist.get(FldZonemaps.getInst());
            e = ary.getKeyEnumerator();
            while (e.hasMoreElements()) {
                i = ((Integer)e.nextElement()).intValue();
                resList = ary.elementAt(i);
                resArray.add(i, resList);
            }

            dbRefFlist.set(FldZonemaps.getInst(), resArray);
        }
        catch(EBufException ebe) {  

            // Logged at level 8 rather than the level 2 the other loads use, and no error message
            // is recorded, so a database without zone maps does not stop the read.
            DefaultLog.log(
                8,
                "No zonemap installed in the database\n" + ebe.toString());

            if(LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP) {
        	LoadPriceList.printMessage("readxml.zonemap.flist.null");
            }
        }
        return(1);
    }
    
    /**
     * Runs opcode 419 with the user Poid and stores the ProdProvisioningTags value from the reply
     * on dbRefFlist as one field. No reply or no tags is not an error and returns 1; an
     * EBufException returns -1 with an error message. isValidProdProvisioning later looks for a
     * TypeStr and ProvisioningTag pair among these elements.
     */
    private int loadDBProductProvisioningTags() 
    throws EBufException, IOException {
    	// read the product provisioning tags
	try {
            FList inFlist = new FList();

            Poid poid = ctx.getUserID();
            inFlist.set(FldPoid.getInst(), poid);

            FList outFlist = 
                ctx.opcode(419, inFlist);

            if( outFlist == null ) {
                // No tags configured
                return(1);
            }

            if(!outFlist.hasField(FldProdProvisioningTags.getInst())) {
                // No tags configured
 	        return(1);
            }

            if(LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP) {
                System.out.println(outFlist);
            }

            dbRefFlist.set(FldProdProvisioningTags.getInst(),
                outFlist.get(FldProdProvisioningTags.getInst()));
	}
	catch(EBufException ebe) {
            DefaultLog.log(
                2,
                "Can not get product provisioning tags from a database" + ebe.toString());
            LoadPriceList.createErrMessage("readxml.err.load.provisioning");
            return(-1);
	}

        return(1);
    }

   /*
    * Parser of xml file
    */
    private int parsePriceListData(
	Node node, 
	int level) {
	// Entry point of the walk over the parsed document. Only a root whose name maps to the
	// price-list key is read: its attributes first, through parsePriceListAttr, then each child
	// node in document order through parsePriceListNode. Any other root name is skipped and still
	// yields 1. A null node or node name gives 0, and a result of 0 or less from an attribute or
	// child stops the walk and is returned.
	int ret = 1;

	Node tmpNode = null;
	if(node == null) {
            return(0);
	}

	if(LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP) {
            dumpNodeInfo(node, level);
	}

	String nodeName = node.getNodeName();
       	if(nodeName == null) {
            return(0);
	}
        
        // 1 is the price list root tag
        if(PLKeyTable.findValue(nodeName) == PLKeyTable.PLIST_KEY_PRICE_LIST) {
            // Attributes come before children, so root attributes are checked before any section
            // is added to rdFlist.
            ret = parsePriceListAttr(node, level);
            if(ret <= 0) {
		return(ret);
            }
		
            if(node.hasChildNodes()) {
                NodeList nl = node.getChildNodes();
                int numChildNode = nl.getLength();
                for(int i = 0; i < numChildNode; i++) {
                    tmpNode = nl.item(i);
                    // Children include whitespace text nodes; parsePriceListNode passes over names
                    // it does not know and returns 1 for them.
                    ret = parsePriceListNode(tmpNode, level);
                    if(ret <= 0) {
                        return(ret);
                    }
		}
            }
	}
        return(1);
    }
    
    /**
     * Passes each attribute node of the given node to parsePriceListNode one level deeper,
     * stopping at the first result of 0 or less; a node without attributes returns 1.
     */
    private int parsePriceListAttr(
	Node node, 
	int level) {
                int i;
                int ret = 0;
                int numAttrNode = 0;

		NamedNodeMap nnm = node.getAttributes();
		if (nnm != null) {
                    numAttrNode = nnm.getLength();
                    for(i = 0; i < numAttrNode; i++) {
                        ret = 
                            parsePriceListNode(nnm.item(i), level + 1);
                        if(ret <= 0) {
                            return(ret);
                        }
                    }
		}

		return(1);
    }
    
    /**
     * Dispatches one node by the key PLKeyTable gives its name. The version key checks the value,
     * the zonemaps key collects into zmFlist, and every other known section key builds a fresh
     * reader for that section, lets it parse the node one level deeper and then add its data to
     * rdFlist. Returns -1 for a null node, the first result of 0 or less from a reader, and
     * otherwise 1.
     */
    private int parsePriceListNode(
	Node tmpNode,
	int level) {
            int ret = 1;
            String nodeName = null;
            String nodeValue = null;
            PLRWPlanListData planListData = null;    
            PLRWPlanData planData = null;
            PLRWDealData dealData = null;
            PLRWProductData prodData = null;   
            PLRWDependencyData dependencyData = null;    
            PLRWTransitionData transitionData = null;
            PLRWDiscountData discountData = null;   
            PLRWBestPricingData bestPricingData = null;
            PLRWZonemapsData zonemapsData = null;
            PLRWOfferProfileData offerProfileData = null;
            PLRWSponsorshipData sponsorshipData = null;

            if(tmpNode == null) {
                return(-1);
            }

            if(LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP) {
                dumpNodeInfo(tmpNode, level);
            }

            try {
                nodeName = tmpNode.getNodeName();
		if( nodeName == null ) {
                    return(1);
		}
            	
		int key = PLKeyTable.findValue(nodeName);
                switch(key) { 
                case PLKeyTable.PLIST_KEY_VERSION: // version
		    // Worked cases: for 5.2 the major part 5 is one digit and 5.2 sorts before 6.0, so the
		    // read stops with 0; 7.1 passes the string test, and 10.0 passes on its two-digit
		    // major part even though it sorts before 6.0 as a string.
		    nodeValue = tmpNode.getNodeValue();		
                    // A major version of two or more digits is 10 or later; a shorter one is
                    // compared as a string, and a value ordering before "6.0" aborts the whole
                    // read with 0.
                    if((nodeValue.split("\\.")[0].length() < 2) && (nodeValue.compareTo("6.0") 
                        < 0) ) {
                        LoadPriceList.createErrMessage("readxml.err.version.number");
                        return(0);
                    }
		    break;
                case PLKeyTable.PLIST_KEY_ZONEMAPS: // zonemaps
                    zonemapsData = new PLRWZonemapsData();
                    ret = zonemapsData.parseData(tmpNode);
                    if(ret <= 0) {
                        return(ret);
                    }
		    // Created once per file; a later zonemaps section in the same file adds to the same
		    // flist.
		    if(zmFlist == null) {
                        zmFlist = new FList();
                    } 
                    // The result of addFlist is tested only after the append below, so the append
                    // takes place whatever addFlist returned.
                    ret = zonemapsData.addFlist(zmFlist);
		    // The file's zone maps, with their poid and program name, go into rdFlist, which keeps
		    // the reference info and the content read so far.
		    rdFlist.append(zmFlist);
                    if(ret <= 0) {
                        return(ret);
                    } 
		    break;
                case PLKeyTable.PLIST_KEY_SPONSORSHIPS: // sponsorship
                    // From here on each section follows one pattern: a new reader per occurrence,
                    // a parse of the node with level + 1, then addFlist into rdFlist; a result of
                    // 0 or less from either step aborts the walk, and a second occurrence of a
                    // section gets its own reader and is added too.
                    sponsorshipData = new PLRWSponsorshipData();
                    ret = sponsorshipData.parseSponsorshipData(tmpNode, level + 1);
                    if(ret <= 0) {
                        return(ret);
                    }
                    ret = sponsorshipData.addFlist(rdFlist);
                    if(ret <= 0) {
                        return(ret);
                    }
                    break;
                case PLKeyTable.PLIST_KEY_PLAN_LISTS: // plan list
                    planListData = new PLRWPlanListData();
                    ret = planListData.parsePlanListData(tmpNode, level + 1);
                    if(ret <= 0) {
                        return(ret);
                    }
                    ret = planListData.addFlist(rdFlist);
                    if(ret <= 0) {
                        return(ret);
                    }
                    break;
                case PLKeyTable.PLIST_KEY_PLANS: // plan
                    planData = new PLRWPlanData();
                    ret = planData.parsePlanData(tmpNode, level + 1);
                    if(ret <= 0) {
                        return(ret);
                    }
                    ret = planData.addFlist(rdFlist);
                    if(ret <= 0) {
                        return(ret);
                    }
                    break;
                case PLKeyTable.PLIST_KEY_DEALS: // deal
                    dealData = new PLRWDealData();
                    ret = dealData.parseDealData(tmpNode, level + 1);
                    if(ret <= 0) {
                        return(ret);
                    }
                    ret = dealData.addFlist(rdFlist);
                    if(ret <= 0) {
                        return(ret);
                    }
                    break;
                case PLKeyTable.PLIST_KEY_PRODUCTS: // product
                    prodData = new PLRWProductData();
                    ret = prodData.parseProductData(tmpNode, level + 1);
                    if(ret <= 0) {
                        return(ret);
                    }
                    ret = prodData.addFlist(rdFlist);
                    if(ret <= 0) {
                        return(ret);
                    }
                    break;
                case PLKeyTable.PLIST_KEY_DEPENDENCY: // dependency
                    dependencyData = new PLRWDependencyData();
                    // Dependency, transition and offer profile readers use a method named
                    // parseData; the other sections use parse methods named after the section,
                    // with the same return rule.
                    ret = dependencyData.parseData(tmpNode, level + 1);
                    if(ret <= 0) {
                        return(ret);
                    }
                    ret = dependencyData.addFlist(rdFlist);
                    if(ret <= 0) {
                        return(ret);
                    }
                    break;
                case PLKeyTable.PLIST_KEY_TRANSITION: // transition
                    transitionData = new PLRWTransitionData();
                    ret = transitionData.parseData(tmpNode, level + 1);
                    if(ret <= 0) {
                        return(ret);
                    }
                    ret = transitionData.addFlist(rdFlist);
                    if(ret <= 0) {
                        return(ret);
                    }
                    break;
                case PLKeyTable.PLIST_KEY_DISCOUNTS: // discount
                    discountData = new PLRWDiscountData();
                    ret = discountData.parseDiscountData(tmpNode, level + 1);
                    if(ret <= 0) {
                        return(ret);
                    }
                    ret = discountData.addFlist(rdFlist);
                    if(ret <= 0) {
                        return(ret);
                    }
                    break;
                case PLKeyTable.PLIST_KEY_BEST_PRICINGS: // best pricing
                    bestPricingData = new PLRWBestPricingData();
                    ret = bestPricingData.parseBestPricingData(tmpNode, level + 1);
                    if(ret <= 0) {
                        return(ret);
                    }
                    ret = bestPricingData.addFlist(rdFlist);
                    if(ret <= 0) {
                        return(ret);
                    }
                    break;
                case PLKeyTable.PLIST_KEY_OFFER_PROFILES: // offer profile
                    offerProfileData = new PLRWOfferProfileData();
                    ret = offerProfileData.parseData(tmpNode, level + 1);
                    if(ret <= 0) {
                        return(ret);
                    }
                    ret = offerProfileData.addFlist(rdFlist);
                    if(ret <= 0) {
                        return(ret);
                    }
                    break;
                // Unknown tags and text nodes end up here and are ignored.
                default:
                    break;
                }
            }
            catch(EBufException ebe) {
                // An EBufException or IOException raised by a reader only records an error
                // message; the method then returns 1, so the walk goes on with the next sibling.
                LoadPriceList.createErrMessage("readxml.err.log");
            }
            catch(IOException ioe) {
                LoadPriceList.createErrMessage("readxml.err.read.file");
            }

            return(1);
    }
    
    /**
     * Prints the node's name and value indented by three spaces per level, so level 2 gives six
     * spaces.
     */
    static void dumpNodeInfo(Node node, int level) {
        String indent = new String();
        for(int i = 0; i < level; i++) {
            indent += "   ";
	}
	System.out.println(indent + node.getNodeName() + ":" + node.getNodeValue());
    }
    
    static void dumpUnknownTagNode(Node node) {
        String nodeName = node.getNodeName();
    	System.out.println("UNKNOWN TAGS: " + nodeName);
    }
    
    /**
     * Builds a bit mask from a space-separated list of names and ranges. field picks the lookup
     * helper in the switch and also serves as the highest bit when a range wraps round; a field
     * with no case returns -1. Tokens are taken off the front of t, and the loop runs until t is
     * used up and no range end is pending in string.
     */
    static int getBitValueFromString (String s, int field)  {
	String t = s.trim();
	int len = t.length();
	int idx = -1;
	int val = 0;
	int startIdx = 0;
	String string = null;
	int negActive = 0;
	int lastIdx = -1;

	while(len > 0) {
            if( string == null ) {
		// idx > 0 is required, so a token is split off only when a space follows at least one
		// character; t is trimmed each time, so this holds until the last token, which is taken
		// whole.
		idx = t.indexOf(" ");
                if( idx > 0 ) {
                    string = t.substring(startIdx, idx);
                    t = t.substring(idx+1).trim();
                }
                else {
                    string = t;
                    t = null;
                }
            }
            // A leading hyphen marks the end of a range; the rest of the token is looked up and
            // bits are filled from lastIdx up to its index.
            if( string.startsWith("-") ) {
		negActive = 1;
                string = string.substring(1);
            }
            if(string.length() > 0) {
		switch(field) {
		case 30: // day of month
                    idx = PLRWDayRangeData.getDayofMonthBitIndex(string);
                    break;
                case 6: // day of week
                    idx = PLRWDayRangeData.getDayofWeekBitIndex(string);
                    break;
                case 19: // threshold
                    idx = PLRWPlanCreditLimitData.getThresholdBitIndex(string);
                    break;
                case 11: // month of year
                    idx = PLRWDayRangeData.getMonthofYearBitIndex(string);
                    break;
                default:
                    return(-1);
		}

		// Wrapping example with field 6: a range starting at bit 5 and ending at bit 1 sets bits 0
		// and 1 and then 5 and 6, adding binary 1100011 (99) to val; a range from bit 1 to bit 4
		// instead sets bits 1 through 4 (30).
		if( negActive == 1 ) {
                    if( lastIdx > idx ) {
			for(int i = 0; i <= idx; i++) {
                            val |= (1 << i);
			}
			for(int j = lastIdx; j <= field; j++) {
                            val |= (1 << j);
			}
                    }
                    else {
			for(int j = lastIdx; j <= idx; j++) {
                            val |= (1 << j);
			}
                    }
                    lastIdx = -1;
                    negActive = 0;
		}
                else {
                    // A lookup below 0 sets nothing and leaves lastIdx as it was.
                    if (idx >= 0) {
                        val |= (1 << idx);
			lastIdx = idx;
                    }
		}

		// For a token of the form A-B the part from the hyphen on stays in string, so the next
		// pass sees -B and closes a range starting at the bit recorded for this token.
		idx = string.indexOf("-");
		if (idx > 0) {
                    string = string.substring(idx);
		}
		else {
                    string = null;
		}
            }
            else {
                string = null;
            }
            // len is refreshed only when no range end is pending, so a pending -B gets its own
            // pass even after the last token.
            if(string == null) {
                if( t != null ) {
                    len = t.length();
                }
                else {
                    len = 0;
                }
            }
        }
        return(val);
    }

    /**
     * Joins the text children of an element into one trimmed string, turning each child node named
     * amp into an ampersand; a null node, or any other kind of child such as a nested element,
     * gives null.
     */
    static String getPriceListNodeValue(Node node) {
        int len = 0;
	NodeList nl = null;
	Node tmpNode = null;
        StringBuffer stringBuf = new StringBuffer();

	if(node == null) {
            return(null);
        }

        nl = node.getChildNodes();
        len = nl.getLength();
        for(int i = 0; i < len; i++) {
            tmpNode = nl.item(i);

            // 1000 is a text node
            if(PLKeyTable.findValue(tmpNode.getNodeName()) == PLKeyTable.PLIST_KEY_XMLTEXT) {
                stringBuf.append(tmpNode.getNodeValue());
            }
            else if(tmpNode.getNodeName().equals("amp")) {
                stringBuf.append("&");
            }
            else {
                return(null);
            }
        }

        return(stringBuf.toString().trim());
    }
    
    /**
     * Reads year, month and day attributes onto a calendar that starts at the current date and
     * time, so a missing attribute keeps today's value. Ranges: year 1969 or later, month 1 to 12
     * stored zero-based, day 1 to 31; anything outside records an error and returns null, and a
     * non-numeric value throws NumberFormatException from new Integer.
     */
    private static Calendar getPriceListDateNode(Node node) {
        int len = 0;
	String value = null;
	Calendar dt = null;
	int val = 0;

	NamedNodeMap nnm;
        nnm = node.getAttributes();
        dt = new GregorianCalendar();

	if(nnm != null) {
            len = nnm.getLength();
            for(int i = 0; i < len; i++) {
                Node tmpNode = nnm.item(i);
                String nodeName = tmpNode.getNodeName();
                int key = PLKeyTable.findValue(nodeName);
		switch(key) {
		case PLKeyTable.PLIST_KEY_YYYY: // year
                    value = tmpNode.getNodeValue();
                    val = new Integer(value);
                    if(val < 1969) {
			LoadPriceList.createErrMessage("readxml.err.invalid.year");
                        return(null);
                    }
                    dt.set(Calendar.YEAR, val);
                    break;
		case PLKeyTable.PLIST_KEY_MM: // month
                    value = tmpNode.getNodeValue();
                    val = new Integer(value);
                    if(val <= 0 || val > 12) {
                        LoadPriceList.createErrMessage("readxml.err.invalid.month");
			return(null);
                    }
                    // Calendar months count from 0, so a file month of 3 is stored as 2, which is
                    // Calendar.MARCH.
                    dt.set(Calendar.MONTH, val - 1);
                    break;
                case PLKeyTable.PLIST_KEY_DD: // day
                    value = tmpNode.getNodeValue();
                    val = new Integer(value);
                    if( val <= 0 || val > 31 ) {
                        LoadPriceList.createErrMessage("readxml.err.invalid.day");
        		return(null);
                    }
                    // The day is checked without regard to the month; a default GregorianCalendar
                    // is lenient, so a day past the month's end, such as 31 in April, rolls into
                    // the next month when the time is computed.
                    dt.set(Calendar.DATE, val);
                    break;
                default:
                    break;
                }
            }
	}
	return(dt);
   }

    /**
     * Builds the date-time on a fresh calendar holding the date of the given calendar, sets hour,
     * minute and second from the attributes, then shifts hour and minute by the file's zone offset
     * minus the negated local one. date must not be null, so within the date-time element the date
     * must come before the time. Out-of-range values record an error and return null; fields the
     * file does not set keep the current clock, milliseconds included.
     */
    private static Calendar getPriceListTimeNode(
        Node      node,
        Calendar  date) {

        int len = 0;
	String value = null;
	Calendar dt = null;
	int tzMins = 0;
	int tzHours = 0;
	int val = 0;

	NamedNodeMap nnm;
        nnm = node.getAttributes();

        dt = new GregorianCalendar();
        dt.set(Calendar.YEAR, date.get(Calendar.YEAR));
        dt.set(Calendar.MONTH, date.get(Calendar.MONTH));
        dt.set(Calendar.DATE, date.get(Calendar.DATE));

        /* Negated local zone offset (including DST) in hours and minutes
         */
        int currentZoneOffsetMins = 
            -(dt.get(Calendar.ZONE_OFFSET) + dt.get(Calendar.DST_OFFSET)) / 60000;
        int currentZoneOffsetHours = currentZoneOffsetMins / 60;
        currentZoneOffsetMins -= (currentZoneOffsetHours * 60);

	if(nnm != null) {
            len = nnm.getLength();
            for(int i = 0; i < len; i++) {
                Node tmpNode = nnm.item(i);
                String nodeName = tmpNode.getNodeName();
                int key = PLKeyTable.findValue(nodeName);
		switch(key) {
                // The same key as the month in getPriceListDateNode; inside a time node it stands
                // for minutes.
                case PLKeyTable.PLIST_KEY_MM: // minutes
                    value = tmpNode.getNodeValue();
                    val = new Integer(value);
                    if(val < 0 || val > 59) {
                        LoadPriceList.createErrMessage("readxml.err.invalid.minute");
			return(null);
                    }
                    dt.set(Calendar.MINUTE, val);
                    break;
                case PLKeyTable.PLIST_KEY_SS: // seconds
                    value = tmpNode.getNodeValue();
                    val = new Integer(value);
                    if(val < 0 || val > 59) {
                        LoadPriceList.createErrMessage("readxml.err.invalid.second");
			return(null);
                    }
                    dt.set(Calendar.SECOND, val);
                    break;
                case PLKeyTable.PLIST_KEY_HH: // hours
                    value = tmpNode.getNodeValue();
                    val = new Integer(value);
                    if(val < 0 || val > 23) { 
                        LoadPriceList.createErrMessage("readxml.err.invalid.hour");
			return(null);
                    }
                    dt.set(Calendar.HOUR_OF_DAY, val);
                    break;
	        case PLKeyTable.PLIST_KEY_TZHH: // offset hour
                    value = tmpNode.getNodeValue();
                    val = new Integer(value);
                    if(val < -12 || val > 12) {
                        LoadPriceList.createErrMessage("readxml.err.invalid.hour");
			return(null);
                    }
                    // Only stored here; the offset is applied after all attributes are read, so
                    // attribute order does not matter.
                    tzHours = val;
                    break;
                case PLKeyTable.PLIST_KEY_TZMM: // offset minute
                    value = tmpNode.getNodeValue();
                    val = new Integer(value);
                    if(val < -59 || val > 59) {
                        LoadPriceList.createErrMessage("readxml.err.invalid.minute");
			return(null);
                    }
                    tzMins = val;
                    break;
                default:
                    break;
                }
            }
	}
	// With local UTC+1 (hours -1) and an offset hour of 2, h2Adjust is 3 and an hour of 10 becomes
	// 13; the lenient calendar carries an hour past 23 into the next day and a minute past 59 or
	// below 0 into the hour.
	int h2Adjust = tzHours - currentZoneOffsetHours;
	int m2Adjust = tzMins - currentZoneOffsetMins;
	if (h2Adjust != 0) {
		dt.set(Calendar.HOUR_OF_DAY, dt.get(Calendar.HOUR_OF_DAY) + (tzHours - currentZoneOffsetHours));
	}
	if (m2Adjust != 0) {
		dt.set(Calendar.MINUTE, dt.get(Calendar.MINUTE) + (tzMins - currentZoneOffsetMins));
        }
        return(dt);
    }

    /**
     * Scans the children for the date-time container and reads its date and time children,
     * returning the time calendar as a Date. A time is required: a container without one, or no
     * container at all, gives null with an error message, and so does a moment before the epoch,
     * which has negative milliseconds.
     */
    static Date getPriceListDateTimeValue(Node node) {
	NodeList nl = null;
	Calendar dt = null;
	Calendar tCal = null;

        nl = node.getChildNodes();
        int nodeListSize = nl.getLength();
        for(int i = 0; i < nodeListSize; i++) {
            Node node1 = nl.item(i);
            // 180 is the date-time container tag
            if(PLKeyTable.findValue(node1.getNodeName()) == PLKeyTable.PLIST_KEY_DATETIME) {
                NodeList nl2 = node1.getChildNodes();
                int nodeListSize2 = nl2.getLength();
                for(int j = 0; j < nodeListSize2; j++) {
                    Node node2 = nl2.item(j);
                    int key2 = PLKeyTable.findValue(node2.getNodeName());
                    switch(key2) {
                    case PLKeyTable.PLIST_KEY_DATE: // date
                        dt = getPriceListDateNode(node2);
                        if( dt == null ) {
                            return(null);
                        }
                        break;
                    case PLKeyTable.PLIST_KEY_TIME: // time
                        // When several date children occur, the time uses the last date read
                        // before it.
                        tCal = getPriceListTimeNode(node2, dt);
                        if (tCal == null) {
                            return(null);
                        }
                        break;
                    default:
                        break;
                    }
                }
            }
	}

        // tCal is null when no time child was read, which covers a date given without a time.
        if(tCal == null 
            || tCal.getTimeInMillis() < 0) {
            LoadPriceList.createErrMessage("readxml.err.invalid.datetime");
            return(null);
        }
        return(tCal.getTime());
    }

    // This method finds and returns the beid whose name is s
    // from rdFlist.
    static int findResourceID(String s)
    {
	// rdFlist, not dbRefFlist, is searched, so this finds nothing until a read has appended the
	// reference info. Returns the array key of the first Balances element found whose Name equals
	// s exactly, else -1; an EBufException also gives -1, with an error message. The returned key
	// is the id isValidBeid accepts.
	FList flist = rdFlist;
        Enumeration e = null;
        FList aElem = null;
        int i = -1;
        String val = null;
        try {
            if(flist.hasField(FldBalances.getInst())) {
                SparseArray ary = 
                    (SparseArray)flist.get(FldBalances.getInst());
                e = ary.getKeyEnumerator();
                while (e.hasMoreElements()) {
                    i = ((Integer) e.nextElement()).intValue();
                    aElem = ary.elementAt(i);
                    if(aElem.hasField(FldName.getInst())) {
                        val = (String)aElem.get(FldName.getInst());
                        if(val.equals(s)) {
                            return(i);
                        }
                    }
                }

	    }
        }
        catch(EBufException ebe) {
            LoadPriceList.createErrMessage("readxml.err.find.beid");
            return(-1);
        }
        return(-1);
    }
    
    // This method finds and returns the glid whose description is s
    // from rdFlist.
    static int findGlidID(String s)
    {
        // Matches Descr exactly and case-sensitively and returns the element key, the GL id
        // isValidGlid accepts; -1 when absent, with an error message only on an EBufException.
        FList flist = rdFlist;
        Enumeration e = null;
        FList aElem = null;
        int i = -1;
        String val = null;
        try {
            if(flist.hasField(FldGlIds.getInst())) {
                SparseArray ary = 
                    (SparseArray)flist.get(FldGlIds.getInst());
                e = ary.getKeyEnumerator();
                while (e.hasMoreElements()) {
                    i = ((Integer) e.nextElement()).intValue();
                    aElem = ary.elementAt(i);
                    if(aElem.hasField(FldDescr.getInst())) {
                        val = (String)aElem.get(FldDescr.getInst());
                        if(val.equals(s)) {
                            return(i);
                        }
                    }
                }
            }
        }
        catch(EBufException ebe) {
            LoadPriceList.createErrMessage("readxml.err.find.glid");
            return(-1);
        }
        return(-1);
    }
    
    // This method checks if given beid exists in the rdFlist
    static boolean isValidBeid(int beid)
    {
        // Tests beid against the keys of the Balances array in rdFlist. A miss records an error
        // naming the id; an EBufException returns false without a message.
        FList flist = rdFlist;
        Enumeration e = null;

        try {
            if(flist.hasField(FldBalances.getInst())) {
                SparseArray ary = 
                    (SparseArray)flist.get(FldBalances.getInst());
                e = ary.getKeyEnumerator();
                while (e.hasMoreElements()) {
                    int key = ((Integer) e.nextElement()).intValue();
                    if(key == beid) {
                        return(true);
                    }
                }
            }
        }
        catch(EBufException ebe) {
            return(false);
        }

        LoadPriceList.createErrMessage("readxml.err.invalid.beid", Integer.toString(beid));
        return(false);
    }
    
    // This method checks if given glid exists in the rdFlist
    static boolean isValidGlid(int glid)
    {
        // Same key test as isValidBeid, against the GlIds array.
        FList flist = rdFlist;
        Enumeration e = null;

        try {
            if(flist.hasField(FldGlIds.getInst())) {
                SparseArray ary = 
                    (SparseArray)flist.get(FldGlIds.getInst());
                e = ary.getKeyEnumerator();
                while (e.hasMoreElements()) {
                    int key = ((Integer) e.nextElement()).intValue();
                    if(key == glid) {
                        return(true);
                    }
                }
            }
        }
        catch(EBufException ebe) {
            return(false);
        }

        LoadPriceList.createErrMessage("readxml.err.invalid.glid", Integer.toString(glid));
        return(false);
    }
    
    static boolean isValidPermittedType(String val)
    {
        // /account is accepted outright; anything else must be a service class name loaded by
        // loadDBServiceTypes.
        if(val.equals("/account"))
            return(true);
        else 
            return(isValidServiceType(val));
    }
    
    static boolean isValidServiceType(String val)
    {
        // Exact name match against the Services list, which includes /service itself; a miss
        // records an error naming the value, an EBufException returns false silently.
        FList flist = rdFlist;
        Enumeration e = null;
        FList aElem = null;
        int i = -1;
        String valT = null;
        try {
                if(flist.hasField(FldServices.getInst())) {
                    SparseArray ary = 
                        (SparseArray)flist.get(FldServices.getInst());
                    e = ary.getKeyEnumerator();
                    while (e.hasMoreElements()) {
                        i = ((Integer) e.nextElement()).intValue();
                        aElem = ary.elementAt(i);
                        if(aElem.hasField(FldName.getInst())) {
                            valT = (String)aElem.get(FldName.getInst());
                            if(valT.equals(val))
                                return(true);
                        }
                    }
                }
        }
        catch(EBufException ebe) {
            return(false);
        }

        LoadPriceList.createErrMessage("readxml.err.invalid.servicetype", val);
        return(false);
    }

    static boolean isValidZonemapName(String val)
    {
        // Checks the Zonemaps names in rdFlist first; only if none matches is the server asked
        // through isPipelineZonemap. The error message is recorded only when both fail.
        FList flist = rdFlist;
        Enumeration e = null;
        FList aElem = null;
        int i = -1;
        String valT = null;

        try {
            if(flist.hasField(FldZonemaps.getInst())) {
                SparseArray ary = 
                    (SparseArray)flist.get(FldZonemaps.getInst());
                e = ary.getKeyEnumerator();
                while (e.hasMoreElements()) {
                    i = ((Integer) e.nextElement()).intValue();
                    aElem = ary.elementAt(i);
                    if(aElem.hasField(FldName.getInst())) {
                            valT = (String)aElem.get(FldName.getInst());
                            if(valT.equals(val))
                            return(true);
                    }
                }
            }

            if( isPipelineZonemap(val) ) {
                return(true);
            }
        }
        catch(EBufException ebe) {
            return(false);
        }

        LoadPriceList.createErrMessage("readxml.err.invalid.zonemap", val);
        return(false);
    }

    /**
     * Sends a /event/validate/zonemodel Poid carrying the name, with an Event sub-flist holding
     * the same Poid, to opcode 509; the name counts as valid when the reply carries ZonemapName. A
     * server error gives false, and isValidZonemapName then records the error.
     */
    private static boolean isPipelineZonemap(String valStr)
    {
        // ask the server to validate the zone model name
        FList inFlist = new FList();
        Poid eventPoid = new Poid(database, -1, "/event/validate/zonemodel");

        inFlist.set(FldPoid.getInst(), eventPoid);
        inFlist.set(FldZonemapName.getInst(), valStr);

        FList inEvent = new FList();
        inEvent.set(FldPoid.getInst(), eventPoid);

        inFlist.set(FldEvent.getInst(), inEvent);

        FList outFlist = null;
        try {
            outFlist = ctx.opcode(509, inFlist);
        }
        catch (EBufException ebe) {
            return(false);
        }
        if(outFlist.hasField(FldZonemapName.getInst())) {
            return(true);
        }

        return(false);
    }

    static boolean isValidEventType(String val)
    {
        FList flist = rdFlist;
        Enumeration e = null;
        FList aElem = null;
        int i = -1;
        String valT = null;

        try {
                if(flist.hasField(FldEvents.getInst())) {
                    SparseArray ary = 
                        (SparseArray)flist.get(FldEvents.getInst());
                    e = ary.getKeyEnumerator();
                    while (e.hasMoreElements()) {
                        i = ((Integer) e.nextElement()).intValue();
                        aElem = ary.elementAt(i);
                        if(aElem.hasField(FldName.getInst())) {
                            valT = (String)aElem.get(FldName.getInst());
                            if(valT.equals(val))
                                return(true);
					}
                    }
                }
        }
        catch(EBufException ebe) {
            return(false);
        }

        LoadPriceList.createErrMessage("readxml.err.invalid.eventtype", val);
        return(false);
    }
    
    /**
     * True when some RumMap entry has an EventType that is a leading part of valEvent and lists a
     * candidate RUM named valRUM. For example an entry for /event/session matches a valEvent of
     * /event/session/telco as well as /event/session itself. Entries without EventType or
     * candidates are passed over; a miss records an error naming valRUM.
     */
    static boolean isMatchRumEventType(String valEvent, String valRUM)
    {
        Enumeration ekl = null;
        Enumeration evl = null;
        FList fl = null;
        FList candidateRum = null;
        int key = 0;
        String rumName = null;
        String evtType = null;
        int evLen = 0;
        int valEventLen = valEvent.length();

        try {
            if(rdFlist.hasField(FldRumMap.getInst())) {
                SparseArray sa =
                    (SparseArray)rdFlist.get(FldRumMap.getInst());
                ekl = sa.getKeyEnumerator();
                while(ekl.hasMoreElements()) {
                    key = ((Integer)ekl.nextElement()).intValue();
                    fl = sa.elementAt(key);
                    if(fl.hasField(FldCandidateRums.getInst())) {
                        SparseArray candidateRums =
                            (SparseArray)fl.get(FldCandidateRums.getInst());
                        evl = candidateRums.getValueEnumerator();
                        while(evl.hasMoreElements()) {
                            candidateRum = (FList)evl.nextElement(); 
                            if(candidateRum.hasField(FldRumName.getInst())) {
                                rumName = (String)candidateRum.get(FldRumName.getInst());
                                if(fl.hasField(FldEventType.getInst())) {
                                    evtType = 
                                        (String)fl.get(FldEventType.getInst());
                                    evLen = evtType.length();
                                    // valEventLen holds the length of valEvent. The length check
                                    // guards the substring call.
                                    if(!(valEventLen 
                                        < evLen || 
                                        !evtType.equals(
                                        valEvent.substring(0, evLen)))) {
                                        if(rumName.equals(valRUM)) {
                                            return(true);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch(EBufException ebe) {
            return(false);
        }

        LoadPriceList.createErrMessage("readxml.err.invalid.rum", valRUM);
        return(false);
    }
    
    static boolean isValidProdProvisioning(String typeValue, String tagValue)
    {
        // True only when one tag element has both TypeStr equal to typeValue and ProvisioningTag
        // equal to tagValue; a miss records an error naming the tag.
        Enumeration ekl = null;
        FList fl = null;
        int key = 0;

        try {
            if(rdFlist.hasField(FldProdProvisioningTags.getInst())) {
                SparseArray sa =
                    (SparseArray)rdFlist.get(FldProdProvisioningTags.getInst());
                ekl = sa.getKeyEnumerator();
                while(ekl.hasMoreElements()) {
                    key = ((Integer)ekl.nextElement()).intValue();
                    fl = sa.elementAt(key);
                    if(fl.hasField(FldProvisioningTag.getInst())) {
                        String tagName = 
                            (String)fl.get(FldProvisioningTag.getInst());
                        if(fl.hasField(FldTypeStr.getInst())) {
                            String typeStr = 
                                (String)fl.get(FldTypeStr.getInst());
                            if(typeStr.equals(typeValue)) {
                                if(tagName.equals(tagValue)) {
                                    return(true);
                                }
                            }
                        }
                    }
                }
            }
        }
        catch(EBufException ebe) {
            return(false);
        }

        LoadPriceList.createErrMessage("readxml.err.invalid.provisioning", tagValue);
        return(false);
    }
    
    /**
     * Formats the low three octal digits of lsb after a backslash, computing the least significant
     * digit first: 195 gives 3, then 24 % 8 = 0, then 3, so the result is backslash 303. Values
     * above 511 lose their higher digits.
     */
    static String toOctal(int lsb) {
        String escSeq = new String("\\");
        Integer D1 = new Integer(lsb % 8);
        Integer D2 = new Integer((lsb /= 8) % 8);
        lsb = (lsb /= 8) % 8;
        Integer D3 = new Integer(lsb);
        return(escSeq + D3.toString() + D2.toString() + D1.toString());
    }
    
    /**
     * Rewrites a file so every byte above 127 of its UTF-8 form appears as a backslash and three
     * octal digits while other bytes are written as characters. The input is decoded with the
     * platform default charset and encoded to UTF-8; for example é becomes the bytes 195 and 169,
     * written as backslash 303 and backslash 251. An existing output file is deleted first.
     * Returns 1, or -1 for a null name or an IOException.
     */
    static int convertToUTF8OctalSeq(String inputFileName, String asciiFileName) {
        String octalStr;
        int rc = 1;

        try {
            if(inputFileName == null) {
                return(-1);
            }
            if(asciiFileName == null) {
                return(-1);
            }

            File asciiFile = new File(asciiFileName);
            if(asciiFile.exists()) {
                asciiFile.delete();
            }

            FileInputStream   fis;
            FileOutputStream  fos;
            String            ins = null;
            fis = new FileInputStream(inputFileName);
            fos = new FileOutputStream(asciiFileName);

            int len = fis.available();
            byte srcbuf[] = new byte[len];
            fis.read(srcbuf, 0, len);
            fis.close();
            ins = new String(srcbuf);
            byte [] destByte = ins.getBytes("UTF8");
            ByteArrayInputStream bain = new ByteArrayInputStream(destByte);

            // Only characters below 128 reach the writer, bytes under 128 as they are and the rest
            // as octal escapes.
            OutputStreamWriter outs = new OutputStreamWriter(fos);
            len = bain.available();
            for(int i = 0; i < len; i++) {
                if((destByte[i] & 0x00FF) > 127) {
                    octalStr = new String(toOctal(destByte[i] & 0x00FF));
                    outs.write(octalStr, 0, octalStr.length());
                }
                else {
                    outs.write((destByte[i] & 0x00FF));
                }
            }
            outs.close();
        }
        catch(IOException e) {
            DefaultLog.log(
                8,
                "convertToUTF8 -- io exception " + e.toString());
            return(-1);
        }

        return(rc);
    }

    /**
     * Replaces the shared rdFlist with an flist parsed from the text of a file, with no reference
     * load and no XML parsing. Returns 1, or -1 for a null name, an IOException, or text on which
     * FList.createFromString throws.
     */
    int readFlistFromFile(String inputFileName) {
	FileInputStream   fis;
        int rc = 1;

        try {

            if(inputFileName == null) {
                return(-1);
            }

            fis = new FileInputStream(inputFileName);
            int len = fis.available();
            byte srcbuf[] = new byte[len + 2];
            fis.read(srcbuf, 0, len);
            fis.close();
            String inputStr = new String(srcbuf, 0, len);
            // rdFlist is replaced rather than emptied, so a flist handed out earlier keeps its
            // content.
            rdFlist = FList.createFromString(inputStr);
        }
        catch(IOException e) {
            DefaultLog.log(
                8,
                "readFlistFromFile -- io exception " + e.toString());
            return(-1);
        }
	catch(EBufException ebe) {
            return(-1);
        }

        return(rc);
    }
   /*
    * loading price list from xml file
    *
    * return values are:
    * 1 - file was read successfully.
    * 0 - file was read unsuccessfully.
    * -1 - file was read unsuccessfully.
    */
    int readPriceListFromXMLFile(String inputFileName) {
        
        // Same steps as readFlistFromXMLFile but returns the status code and leaves the result in
        // rdFlist, reachable through getFlist. The code from loadReferenceInfoFromDB or
        // readXMLFile is passed on as it is, so -1 as well as 0 can come back.
        int ret = 1;
        
        rdFlist.removeAllFields();

        if( dbRefFlist == null ) {
            /* Load reference info from the database
             */
            ret = loadReferenceInfoFromDB();
        }

        if(ret < 1) {
            dbRefFlist = null;
            return(ret);
        }
        
        try {
            rdFlist.append(dbRefFlist);
        }
        catch(EBufException ebe) {
            return(-1);
        }
        
        ret = readXMLFile(inputFileName);
        if(ret < 1) {
            return(ret);
        }

        return(ret);

    }

   /*
    * loading price list from xml file
    *
    * return values are:
    * 1 - file was read successfully.
    * 0 - file could not be read or parsed.
    */
    int readXMLFile(String inputFileName) {
        // Parses the file and hands the root element to parsePriceListData, returning its result.
        // A null name or any exception, parse errors included, gives 0; sections added to rdFlist
        // before the failure stay there.
        int ret = 1;
        // Each read collects the zone maps of its own file.
        zmFlist = null;

        if(LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP) {
            DefaultLog.log(
                8,
                "readXMLFile::In = " + inputFileName);
            System.out.println("readXMLFile::In = " + inputFileName);
        }

        if(inputFileName == null) {
            System.out.println("Input xml file name is NULL");
            return(0);
        }

        try {
            DOMParser parser = new DOMParser();

            // These five features turn on DTD and XML Schema validation with full schema checking
            // and keep external general and parameter entities from being loaded; PLRWErrorHandler
            // decides what a validation error does.
            parser.setFeature("http://xml.org/sax/features/validation", true);
            parser.setFeature("http://apache.org/xml/features/validation/schema", true);
            parser.setFeature("http://apache.org/xml/features/validation/schema-full-checking", true);
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parser.setErrorHandler(new PLRWErrorHandler());

            parser.parse(inputFileName);

            Document doc = parser.getDocument();
            Element rootElement= doc.getDocumentElement();

            // An empty document only records a message; the method still returns 1 with nothing
            // parsed.
            if(rootElement == null) {
                LoadPriceList.createErrMessage("readxml.err.xml.file.empty");
		return(1);
            }

            if(LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP) {
                LoadPriceList.printMessage("readxml.loading.file", inputFileName + "....");
            }

            ret = parsePriceListData(rootElement, 0);

	}
        catch (SAXParseException spe) {
            // Error generated by the parser
            System.err.println("SAXParseException caught in main: ");
            // Parse errors return 0 after printing a fixed line without the exception's text;
            // other exceptions print their stack trace as well.
            return(0);
	}
        catch (Exception e) {
            // Error generated by this application 
            // (or a parser-initialization error)
            System.err.println("Exception caught in main: ");
            e.printStackTrace();
            return(0);
        }
        return(ret);
    }
    /**
     * Fills a new dbRefFlist in a fixed order: beid resources, GL ids, service types, provisioning
     * tags, event types, RUM map, zone maps. It stops at the first load that returns less than 1
     * and passes that value back; an EBufException or IOException escaping a load gives -1 with a
     * message. On success it returns 1, since loadDBZoneMap returns 1 on every path.
     */
    int loadReferenceInfoFromDB() {
        int ret = 1;

        // dbRefFlist is assigned before the loads run. After a failed load the reads drop it again,
        // so the next read reloads it.
        dbRefFlist = new FList();
	try {
            ret = loadDBBeidResource();
            if(ret < 1) {
                return(ret);
            }

            ret = loadDBGlidResource();
            if(ret < 1) {
                return(ret);
            }
	    
            ret = loadDBServiceTypes();
            if(ret < 1) {
                return(ret);
            } 
	    
            ret = loadDBProductProvisioningTags();
            if(ret < 1) {
                return(ret);
            }
	    
            ret = loadDBEventType();
            if(ret < 1) {
                return(ret);
            }

            ret = loadDBRumMap();
            if(ret < 1) {
                return(ret);
            }
	
            ret = loadDBZoneMap();
            if(ret < 1) {
                return(ret);
            }

        }
        catch(EBufException ebe) {
            LoadPriceList.createErrMessage("readxml.err.load.resource");
            return(-1);
        }
	catch(IOException ioe) {
            LoadPriceList.createErrMessage("readxml.err.create.logfile");
            return(-1);
	}

	return(ret);
    }
}
