package com.portal.loadpricelist;

import com.portal.pcm.DefaultLog;
import com.portal.pcm.EBufException;
import com.portal.pcm.FList;
import com.portal.pcm.Poid;
import com.portal.pcm.SparseArray;
import com.portal.pcm.fields.FldCode;
import com.portal.pcm.fields.FldDescr;
import com.portal.pcm.fields.FldEndT;
import com.portal.pcm.fields.FldName;
import com.portal.pcm.fields.FldPoid;
import com.portal.pcm.fields.FldSponsorships;
import com.portal.pcm.fields.FldStartT;
import com.portal.pcm.fields.FldUsageMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *
 *	<code>PLRWSponsorshipData</code> was used to handle price list
 *		sponsorship information.
 *
 */
public class PLRWSponsorshipData
{
	/**
	 * Used for the text nodes that put each written element on its own line.
	 */
	private static final String NEWLINE = "\n"; //$NON-NLS-1$

    /**
     * The name of the sponsorship,
     */
    private String mName;

    /**
     * The code of the sponsorship, optional
     */
    private String mCode;

    /**
     * The description of the sponsorship, optional
     */
    private String mDescription;

    /**
     * The end date for the current sponsorship
     */
    private Date mEndDate;
    
    /**
     * The start date for the current sponsorship
     */
     private Date mStartDate;
	
    /**
     * Array list of usage map 
     */
    private ArrayList mUsageMap;
	
    /**
     * Constructor
     */
    public PLRWSponsorshipData()
    {
	    init();
    }
		
   /*
    * The constructor with FList
    */
    public PLRWSponsorshipData(FList list)
    {
	    // init() runs first, so dates default to Date(0) and the usage map list exists when fields
	    // are absent.
	    init();
	    // Only the name is read without a hasField check. Code, description, both dates and usage
	    // maps are optional.
	    try
	    {
		    // name
		    mName = (String) (list.get(FldName.getInst()));
		    // code
		    if (list.hasField(FldCode.getInst()))
			    mCode = (String) (list.get(FldCode.getInst()));
		    //description
		    if (list.hasField(FldDescr.getInst()))
			    mDescription = (String) (list.get(FldDescr.getInst()));
		    // start date
		    if (list.hasField(FldStartT.getInst()))
			    mStartDate = (Date) (list.get(FldStartT.getInst()));
		    // end date
		    if (list.hasField(FldEndT.getInst()))
			    mEndDate = (Date) (list.get(FldEndT.getInst()));
		    //get the usage map
		    PLRWSponsorshipUsageMapData sponsorshipUsageMap = null;
		    FList ufl = null;
		    if (list.hasField(FldUsageMap.getInst()))
		    {
			    SparseArray sa = (SparseArray) (list.get(FldUsageMap.getInst()));
			    // Usage maps are read by key, since SparseArray ids need not be contiguous.
			    Enumeration e = sa.getKeyEnumerator();
			    while (e.hasMoreElements())
			    {
				    ufl = sa.elementAt((Integer)(e.nextElement()));
				    sponsorshipUsageMap = new PLRWSponsorshipUsageMapData(ufl);
				    mUsageMap.add(sponsorshipUsageMap);
			    }
		    }
	    }
	    catch(EBufException ex )
	    {
		    // Not logged or rethrown. The object keeps the fields read before the failure.
		    LoadPriceList.createErrMessage("sponsorship.err.construct.create.fail");
		    appendSponsorshipName();
	    }
    }
	
   /**
    * <p>Parse sponsorship data node in XML file. </p>
    *
    * @param node The sponsorship node in priceList xml file.
    * @param indent The flag for indent when printed out.
    * @return error code. 0 for error, -1 for error  finished parsing
    *			from file.
    */
    int parseSponsorshipData(Node node, int indent)
    {
	    int err = 1;

	    String tag = null;

	    if (node == null)
	    {
		    return 0;
	    }

	    if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
		    PLReadXML.dumpNodeInfo(node, indent);

	    tag = node.getNodeName();
	    if (tag == null)
	    {
		    return 0;
	    }

	    // 210 is the sponsorship key
	    if (PLKeyTable.findValue(tag) == PLKeyTable.PLIST_KEY_SPONSORSHIPS)
	    {
		    // Attributes are parsed through the same dispatch as child nodes, before the children.
		    // A failure in them skips all children.
		    err = parseSponsorshipAttr(node, indent);
		    if ( err <= 0)
		    {
			    appendSponsorshipName();
			    return err;
		    }

		    if ((node.hasChildNodes()))
		    {
			    // get all children
			    NodeList children = node.getChildNodes();
			    int num = children.getLength();
			    for (int i = 0; i < num; i++)
			    {
				    err = parseSponsorshipNode(children.item(i), indent);
				    if (err <= 0)
				    {
					    appendSponsorshipName();
					    return err;
				    }
			    }
		    }
	    }
	    return err;
    }

    /**
     *	<p>Add sponsorship flist</p>
     *
     *	@param flist The parent flist
     *	@return error code; 0 for error, -1 for error terminates 
     *				parsing from file.
     *	@exception EBufException error generating FIST data.
     */
    int addFlist(FList flist)
	    throws EBufException, IOException
    {
	    int err = 1;

	    // validObject returns -1 for a missing name, which ends parsing, and 0 for a start date
	    // after the end date.
	    err = validObject(flist);
	    if (err <= 0)
	    {
		    appendSponsorshipName();
		    return err;
	    }

	    FList temp_flist;
	    try
	    {
		    //create the temp flist
		    temp_flist = new FList();
		    //create the POID first
		    long db = LoadPriceList.getDB();
		    // A new POID of type "/sponsorship" with id -1, in the database returned by
		    // LoadPriceList.getDB().
		    Poid poid = new Poid(db,-1L,"/sponsorship");

		    temp_flist.set(FldPoid.getInst(), poid) ;
		    temp_flist.set(FldName.getInst(), mName);
		    // Empty or null code and description are left out of the FList entirely.
		    if(mCode != null && mCode.length() > 0)
			    temp_flist.set(FldCode.getInst(), mCode);
		    if(mDescription != null && mDescription.length() > 0)
			    temp_flist.set(FldDescr.getInst(), mDescription);
		    // Both dates are always set. A date never read stays Date(0).
		    temp_flist.set(FldStartT.getInst(), mStartDate);
		    temp_flist.set(FldEndT.getInst(), mEndDate);
		    
		    //set for the class PLRWSponsorshipUsageMapData data
		    int size = mUsageMap.size();
		    for (int i = 0; i < size; i++)
		    {
			    // A failing usage map returns before temp_flist is attached, leaving flist
			    // unchanged.
			    err = ((PLRWSponsorshipUsageMapData) mUsageMap.get(i)).addFlist(temp_flist);
			    if (err <= 0)
			    {
				    appendSponsorshipName();
				    return err;
			    }
		    }
		    int count =0;
		    // add the sponsorship to the sponsorship array
		    SparseArray sponsorshipArray = null;
		    if (flist.hasField(FldSponsorships.getInst()))
		    {
			    sponsorshipArray = (SparseArray) (flist.get(FldSponsorships.getInst()));
			    count = sponsorshipArray.getSize();
		    }
		    else
		    {
			    sponsorshipArray = new SparseArray();
		    }
		    // The new sponsorship goes at index size: with two existing entries it becomes element
		    // 2.
		    sponsorshipArray.add(count,temp_flist);
		    // set to main Flist
		    flist.set(FldSponsorships.getInst(), sponsorshipArray);
	    }
	    catch (EBufException e)
	    {
		    LoadPriceList.createErrMessage("sponsorship.err.create.flist.fail");
		    appendSponsorshipName();
		    DefaultLog.log(2,
					    "Can not create sponsorship flist" + mName +
								    e.toString());
		    // Rethrown after logging so the caller stops.
		    throw e;
	    }
	    return err;
    }

	/**
	 *	<p>add sponsorship data to an XML document.</p>
	 *
	 *	@param document  The XML document.
	 *	@param node The root Element.
	 *	@return error code; 0 for error, -1 for error  terminates 
	 *				parsing from file.
	 */ 
    int addToXMLDocument(Document document, Element node, Element usageNode)
    {
       String tag = null;
       Element element = null;
       int err = 1;

       tag = PLKeyTable.findKey(PLKeyTable.PLIST_KEY_SPONSORSHIPS);
       if ( tag == null)
       {
	   return 0;
       }
	   
       if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_ON )
       {
	   LoadPriceList.printMessage("sponsorship.write.sponsorship", mName );
       }
	   
	   // create Tag of Sponsorship
       element = document.createElement(tag);
       element.appendChild(document.createTextNode(NEWLINE));
       // add as child element to the parent
       node.appendChild(element);
       node.appendChild(document.createTextNode(NEWLINE));
	   
           // add the child element Name for the sponsorship
       if ( mName != null && mName.length()!=0)
           PLWriteXML.addXMLElement(element,PLKeyTable.PLIST_KEY_SPONSORSHIP_NAME, mName);
       else
       {
           LoadPriceList.createErrMessage("sponsorship.err.require.name");
           appendSponsorshipName();
           return -1;
       }
	   
       // add the child element Code for the sponsorship
       if (mCode != null && mCode.length() > 0)
           PLWriteXML.addXMLElement(element,PLKeyTable.PLIST_KEY_SPONSORSHIP_CODE,mCode);
	   
       // add the child element for the Description
       if (mDescription != null && mDescription.length()>0)
           PLWriteXML.addXMLElement(element, PLKeyTable.PLIST_KEY_DESCRIPTION, mDescription);
	   
       // A time of 0 ms is the init() default and is treated as unset, so that date element is not
       // written.
       if (mStartDate.getTime() != 0)
           PLWriteXML.addXMLDateTimeElement(element, PLKeyTable.PLIST_KEY_START_TIME, mStartDate);
            
       if (mEndDate.getTime() != 0)
           PLWriteXML.addXMLDateTimeElement(element, PLKeyTable.PLIST_KEY_END_TIME, mEndDate);
  
	   
	   // add each usage map as a child element
       int size = mUsageMap.size();
       for (int i = 0; i < size; i++)
       {
           // usageNode is passed through unchanged to every usage map.
           err = ((PLRWSponsorshipUsageMapData)mUsageMap.get(i)).addToXMLDocument(document,element, usageNode);
		
           if (err <= 0)
           {
               appendSponsorshipName();
               return err;
	       }
	   }
	   
	   return err;
    }

    /*
     * Initialization 
     */
    private void init()
    {
	    mName = null;
	    mCode = null;
	    mDescription =  null;
	    mStartDate = new Date(0);
	    mEndDate = new Date(0);
	    mUsageMap =  new ArrayList();
    }

	
   /*
    * <p>Parse sponsorship node when it have attributes.</p>
    *
    * @param node The sponsorship node in priceList xml file.
    * @param indent The flag for indent when printed out.
    * @return error code. 0 for error, -1 for error  finished parsing
    *			from file.
    */
    private int parseSponsorshipAttr(Node node, int indent)
    {
	    int err = 1;

	    NamedNodeMap sponsorshipAttr = null;

	    sponsorshipAttr = node.getAttributes();
	    if (sponsorshipAttr != null)
	    {
		    int num = sponsorshipAttr.getLength();
		    for (int i = 0; i < num; i++)
		    {
			    err = parseSponsorshipNode(sponsorshipAttr.item(i), indent + 1);
			    if (err <= 0)
			    {
				    return err;
			    }
		    }
	    }

	    return err;
    }

    
   /*
    * <p>Parse sponsorship data node.</p>
    *
    * @param node The sponsorship child node in priceList xml file.
    * @param indent The flag for indent when printed out.
    * @return error code. 0 for error, -1 for error  finished parsing
    *			from file.
    */
    private int parseSponsorshipNode(Node node, int indent)
    {
	    int err = 1;
	    String tag = null;
	    int key;

	    PLRWSponsorshipUsageMapData sponsorshipMap = null;

	    if (node == null)
		    return 0;

	    if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
		    PLReadXML.dumpNodeInfo(node, indent);

	    tag = node.getNodeName();
	    if (tag == null)
	    {
		    return err;
	    }
		
	    key = PLKeyTable.findValue(tag);
	    switch (key)
	    {
		    case PLKeyTable.PLIST_KEY_SPONSORSHIP_NAME:
			     // name
			     mName = PLReadXML.getPriceListNodeValue(node);

			     // Printed only at debug level 2 or higher.
			     if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_ON)
			     {
				    LoadPriceList.printMessage("sponsorship.read.sponsorship", mName);
			     }
		    break;

		    case PLKeyTable.PLIST_KEY_SPONSORSHIP_CODE:
			     // code
			     mCode = PLReadXML.getPriceListNodeValue(node);
		    break;

		    case PLKeyTable.PLIST_KEY_DESCRIPTION:
			     // description
			     mDescription = PLReadXML.getPriceListNodeValue(node);
		    break;
		    case PLKeyTable.PLIST_KEY_START_TIME:
			    // start date
			    mStartDate = PLReadXML.getPriceListDateTimeValue(node);

			     // An unparsable date leaves the field null and returns -1, ending parsing.
			     if (mStartDate == null)
				     return -1;
		    break;
	
		    case PLKeyTable.PLIST_KEY_END_TIME:
			    // end date
			    mEndDate = PLReadXML.getPriceListDateTimeValue(node);

			     if (mEndDate == null)
				     return -1;
		    break;
			    
		    case PLKeyTable.PLIST_KEY_SPONSORSHIP_USAGEMAP:
			     // usage map
			     sponsorshipMap = new PLRWSponsorshipUsageMapData();
			     // A usage map is kept only if it parsed without error.
			     err = sponsorshipMap.parseSponsorShipMapData(node, indent+1);
			     if (err <= 0)
				     return err;
			     mUsageMap.add(sponsorshipMap);
		     break;
				    
		    case PLKeyTable.PLIST_KEY_XMLTEXT:
		    // comments are ignored
		    break;

		    default:
		    // Unknown tags are ignored and count as success. They are dumped only at debug level
		    // 4.
		    if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
			    PLReadXML.dumpUnknownTagNode(node);
		    break;
	    }

	    return err;
    }

    /*
     * Valid the current object for existance of some field 
     * returns error code. 0 for error, -1 for error
     * terminates parsing from file.
     */
    private int validObject(FList flist)
    {
	    if (mName == null || mName.length() == 0)
	    {
		    LoadPriceList.createErrMessage("sponsorship.err.require.name");
		    return -1;
	    }

	    // An end time of 0 means no end date, so only a set end date is compared. For example,
	    // start 1000 ms with end 500 ms fails, while end 0 passes for any start. Equal times pass.
	    if (mEndDate.getTime() != 0 &&
				    mStartDate.getTime() > mEndDate.getTime())
	    {
		    LoadPriceList.createErrMessage("sponsorship.err.start.end.time");
		    return 0;
	    }

	    return 1;
	    
    }

    private void appendSponsorshipName()
    {
	    LoadPriceList.appendErrMessage("sponsorship.string", ": " + mName);
    }


}
