/*
 * Holds one deal of a price list and moves it between three forms: a deal FList read from the
 * database, a deal XML element, and a deal FList added to a base FList for saving. The FList
 * constructor and parseDealData fill the fields, and addFlist and addToXMLDocument write them back
 * out. Products and discounts are kept as child objects, and each child converts itself by the
 * same pattern. Methods return 1 on success and 0 or -1 on failure, and each failure path adds the
 * deal name to the current error message.
 */
package com.portal.loadpricelist;

import com.portal.pcm.DefaultLog;
import com.portal.pcm.EBufException;
import com.portal.pcm.FList;
import com.portal.pcm.Poid;
import com.portal.pcm.SparseArray;
import com.portal.pcm.fields.FldCode;
import com.portal.pcm.fields.FldDeals;
import com.portal.pcm.fields.FldDescr;
import com.portal.pcm.fields.FldDiscounts;
import com.portal.pcm.fields.FldEndT;
import com.portal.pcm.fields.FldFlags;
import com.portal.pcm.fields.FldName;
import com.portal.pcm.fields.FldPermitted;
import com.portal.pcm.fields.FldPoid;
import com.portal.pcm.fields.FldProducts;
import com.portal.pcm.fields.FldStartT;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The three flag fields each hold their own bit of the single FldFlags value, not a boolean or
 * enum, so the same value round-trips between FList and XML.
 */
class PLRWDealData {
   private String m_name;
   private String m_code;
   private String m_descr;
   /**
    * Start and end default to the epoch in init, and a time of 0 is read everywhere as "not set".
    */
   private java.util.Date m_start_t;
   private java.util.Date m_end_t;
   private String m_permitted;
   private int    m_customization_flag;
   private int    m_ondemand_billing;
   private Vector m_dealProducts;
   private ArrayList 
                  m_dealDiscounts;
   private int    m_grantResAsGroup;

   PLRWDealData() {
      init();
   }

   /**
    * Copies only the fields present in the FList, so absent ones keep the defaults from init. An
    * EBufException stops the copy part way, logs an error with the name read so far, and does not
    * rethrow.
    */
   PLRWDealData(FList obj) {
      init();
      try {
	if (obj.hasField(FldName.getInst()))  {
	    m_name = (String) obj.get(FldName.getInst());
	}
	if (obj.hasField(FldCode.getInst())) {
	    m_code = (String)obj.get(FldCode.getInst());
	}
	if (obj.hasField(FldDescr.getInst())) {
	    m_descr = (String)obj.get(FldDescr.getInst());
	}
	if (obj.hasField(FldStartT.getInst())) {
	    m_start_t = (Date)obj.get(FldStartT.getInst());
	}
	if (obj.hasField(FldEndT.getInst())) {
	    m_end_t = (Date)obj.get(FldEndT.getInst());
	}
	if (obj.hasField(FldPermitted.getInst())) {
	    m_permitted = (String)obj.get(FldPermitted.getInst());
	}
	if (obj.hasField(FldFlags.getInst())) {
	    int flag = ((Integer)obj.get(FldFlags.getInst())).intValue();
		// Each field keeps only its own bit values (0x400000, 0x100000 or 0x200000, 0x800000),
		// because addToXMLDocument compares against them and addFlist ORs the fields back together.
		m_ondemand_billing = flag & 0x0400000;
		// Worked value: an FList flag of 0x500000 gives on-demand 0x400000 and customization
		// 0x100000 ("required"). If both 0x100000 and 0x200000 were set, the field would hold
		// 0x300000, which addToXMLDocument writes as "optional".
		m_customization_flag = flag & 0x0300000;
        m_grantResAsGroup = flag & 0x0800000;
        // m_grantResAsGroup is takes care in add and fetch flist...
	}

      FList pPtr;
      

      if (obj.hasField(FldProducts.getInst())) {
	SparseArray products = null;
	Enumeration e = null;
	Integer ii;

	products = (SparseArray)obj.get(FldProducts.getInst());
	// Iterates the sparse array's keys rather than 0..size-1, so element ids with gaps are still
	// all visited; each element becomes a child product object.
	e = products.getKeyEnumerator();
	while (e.hasMoreElements()) {
	  ii = (Integer)e.nextElement();
	  pPtr = products.elementAt(ii.intValue());
	  PLRWDealProductData pp;
	  pp = new PLRWDealProductData(pPtr);
	  m_dealProducts.addElement(pp);
	}
      }

      if (obj.hasField(FldDiscounts.getInst())) {
	SparseArray discounts = null;
	Enumeration e = null;	
	Integer  ii;
	
	// Discounts are read the same way as products, but they go into the ArrayList rather than the
	// Vector.
	discounts = (SparseArray)obj.get(FldDiscounts.getInst());
	e = discounts.getKeyEnumerator();
	while (e.hasMoreElements()) {
	  ii = (Integer)e.nextElement();
	  pPtr = discounts.elementAt(ii.intValue());
	  PLRWDealDiscountData dd;
	  dd = new PLRWDealDiscountData(pPtr);
	  m_dealDiscounts.add(dd);
	}
      }
	} catch (EBufException e) {
	    LoadPriceList.createErrMessage("deal.err.construct.create.failed");
	    appendDealName();
	}
   }


/*********************************************************************
   Initialize all the data member to be empty
*********************************************************************/

  private void init() {
    m_name = null;
    m_code = null;
    m_descr = null;
    m_start_t = new java.util.Date(0);
    m_end_t = new java.util.Date(0);
    m_permitted = null;
    m_ondemand_billing = 0;
    m_customization_flag = 0;
    m_dealProducts = new Vector();
    m_dealDiscounts = new ArrayList();
    m_grantResAsGroup = 0;
  }

/*********************************************************************
   Append deal name to current error message.
*********************************************************************/

  private void appendDealName() {
    LoadPriceList.appendErrMessage("deal.string", 
				    ": " + m_name);
  }

/*********************************************************************
   Parse deal data node
*********************************************************************/

   int parseDealData(Node parent, int level) {
	Node node = null;
	int retVal = 1;

	if (parent == null) {
	  return 0;
	}
	if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP) {
	  PLReadXML.dumpNodeInfo(parent, level);
	}
	String nodeName = parent.getNodeName();
	if (nodeName == null) {
	  return 0;
	}
	if (PLKeyTable.findValue(nodeName) == PLKeyTable.PLIST_KEY_DEALS) {
	  retVal = parseDealAttr(parent, level);
	  if (retVal <= 0) { 
	    appendDealName();
	    return retVal;
	  }
	  if (parent.hasChildNodes()) {
	    NodeList children = parent.getChildNodes();
	    int numNodes = children.getLength();
	    for (int i = 0; i < numNodes; i++) {
	      node = children.item(i);
	      retVal = parseDealNode(node, level);
	      if (retVal <= 0) {
		appendDealName();
		return retVal;
	      }
	    }
	  }
	}
	return retVal;
   }

   /**
    * A node without attributes gives a null map and returns 1. Otherwise the first attribute that
    * fails stops the loop.
    */
   private int parseDealAttr(Node parent, int level) {
       Node node = null;
       int count = 0; 
       int retVal = 1;

       NamedNodeMap map = parent.getAttributes();
       if (map != null) {
	 count = map.getLength();
	 for(int i = 0; i < count; i++) {
	   node = map.item(i);
	   retVal = parseDealNode(node, level + 1);
	   if (retVal <= 0) {
	     return retVal;
	   }
	 }
       }
       return retVal;
   }

   /**
    * Handles both attributes and child elements, since parseDealAttr and parseDealData both route
    * through here. A null name counts as success (1), and a null node counts as failure (0).
    */
   private int parseDealNode(Node node, int level) {
       String nodeName = null;
       PLRWDealProductData product = null;
       PLRWDealDiscountData discount = null;
       int retVal = 1;

       if (node == null) {
	 return 0;
       }
       if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP) {
	 PLReadXML.dumpNodeInfo(node, level);
       }
       nodeName = node.getNodeName();
       if (nodeName == null) {
	 return retVal;
       }
       switch(PLKeyTable.findValue(nodeName)) {
	 case PLKeyTable.PLIST_KEY_DEAL_NAME: 
	   m_name = PLReadXML.getPriceListNodeValue(node);
	   if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_ON) {
	     LoadPriceList.printMessage("deal.read.deal", m_name);
	   }
	   break;
	 case PLKeyTable.PLIST_KEY_DESCRIPTION: 
	   m_descr = PLReadXML.getPriceListNodeValue(node);
	   break; 
	 case PLKeyTable.PLIST_KEY_DEAL_CODE: 
	   m_code = PLReadXML.getPriceListNodeValue(node);
	   break; 
	 case PLKeyTable.PLIST_KEY_START_TIME:
	   // A date that cannot be parsed comes back null and is reported as -1. That value also
	   // replaces the epoch default, but the failure return stops the load.
	   m_start_t = PLReadXML.getPriceListDateTimeValue(node);
	   if (m_start_t == null) {
	     return -1;
	   }
	   break;
	 case PLKeyTable.PLIST_KEY_END_TIME:
	   m_end_t = PLReadXML.getPriceListDateTimeValue(node);
	   if (m_end_t == null) {
	     return -1;
	   }
	   break;
	 case PLKeyTable.PLIST_KEY_PERMITTED:
	   m_permitted = PLReadXML.getPriceListNodeValue(node);
	   break;
	 case PLKeyTable.PLIST_KEY_ONDEMAND_BILLING:                  /* ondemand_billing */
	   // Attribute values are compared exactly: only "yes" sets the bit, and any other text,
	   // including "Yes", clears it.
	   if(node.getNodeValue().equals("yes")) {
		   m_ondemand_billing = 0x0400000;
		 }
	   else{
		   m_ondemand_billing = 0x0000000;
		  }
	   break;
	 case PLKeyTable.PLIST_KEY_CUSTOMIZATION_FLAG:                 /* customization_flag */
	   // "required" maps to 0x100000 and "prohibited" to 0x200000. Anything else, including
	   // "optional", maps to 0, which addToXMLDocument writes back as "optional".
	   String s = node.getNodeValue();
       if(s.equals("required")) {
			m_customization_flag = 0x0100000;
		 }
       else if(s.equals("prohibited")) {
			m_customization_flag = 0x0200000;
		 }
	   else{
			m_customization_flag = 0x0000000;
		}
	   break;
	 case PLKeyTable.PLIST_KEY_GRANT_RESOURCES_AS_GROUP:                 /* granResAsGroup_flag */
	   if(node.getNodeValue().equals("yes")) {
		   m_grantResAsGroup = 0x0800000;
		 }
	   else{
		   m_grantResAsGroup = 0x0000000;
		  }
		  break;
	 case PLKeyTable.PLIST_KEY_DEAL_PRODUCTS:
	   product = new PLRWDealProductData();
	   // Each products element becomes a new child object that is stored only if its parse
	   // succeeds. A failure returns at once, so later siblings are not read.
	   retVal = product.parseDealProductData(node, level + 1);
	   if (retVal <= 0) {
	     return retVal;
	   }
	   m_dealProducts.addElement(product);
	   break;
	 case PLKeyTable.PLIST_KEY_DEAL_DISCOUNTS:
	   discount = new PLRWDealDiscountData();
	   retVal = discount.parseDealDiscountData(node, level + 1);
	   if (retVal <= 0) {
	     return retVal;
	   }
	   m_dealDiscounts.add(discount);
	   break;
	 // Whitespace text between elements reaches this switch as its own node and is ignored.
	 case PLKeyTable.PLIST_KEY_XMLTEXT:           // we don't read rate node
	   break;
	 default:
	   if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP) {
	     PLReadXML.dumpUnknownTagNode(node);
	   }
	   break;
       }
    return retVal;
   }


/*********************************************************************
   Validate the deal data for save to database
*********************************************************************/

   private int validObject(FList base_flist) {
	if (m_name == null || m_name.length() == 0) {
	  LoadPriceList.createErrMessage("deal.err.require.name");
	  return -1;
	}
	if (m_permitted != null) {
	  if (!PLReadXML.isValidPermittedType(m_permitted)) {
	    return 0;
	  }
	}
	if ((m_end_t.getTime() != 0) && 
	  (m_start_t.getTime() > m_end_t.getTime())) {  
	    LoadPriceList.createErrMessage("deal.err.start.end.time");
	    return 0;
	}
	return 1;
   }


/*********************************************************************
   add deal flist to the base flist
*********************************************************************/

   int addFlist(FList base_flist) throws EBufException, IOException{
	FList dealFlist = null;
	int retVal = 0; 
	int i = 0;
	SparseArray deals = null;
	PLRWDealProductData pp;
	PLRWDealDiscountData dd;

	// validate the deal data

	retVal = validObject(base_flist);
	if (retVal <= 0) {
	  appendDealName();
	  return retVal;
	}

	// convert to deal flist
	 try {

	dealFlist = new FList();
	Poid dealPoid = null;
	long dbno;
	int p_elemid = 0;
	
	dbno = LoadPriceList.getDB();
	// The pre-decrement makes the poid id -1, with type "/deal" in the database number taken from
	// LoadPriceList.
	dealPoid = new Poid(dbno,--p_elemid,"/deal");
	
	dealFlist.set(FldPoid.getInst(), dealPoid);
	dealFlist.set(FldName.getInst(), m_name);
	if (m_code != null && m_code.length() > 0) {
	    dealFlist.set(FldCode.getInst(), m_code);
	}
	if (m_descr != null && m_descr.length() > 0) {
	    dealFlist.set(FldDescr.getInst(), m_descr);
	}
	dealFlist.set(FldStartT.getInst(), m_start_t);
	dealFlist.set(FldEndT.getInst(), m_end_t);
	if (m_permitted != null && m_permitted.length() > 0) {
	    dealFlist.set(FldPermitted.getInst(), m_permitted);
	}
	// Rebuilds the stored flags from the three separate bits. For example, required (0x100000)
	// plus on-demand yes (0x400000) gives 0x500000.
	dealFlist.set(FldFlags.getInst(), (m_customization_flag | m_ondemand_billing | m_grantResAsGroup));
		
	for (Enumeration e = m_dealProducts.elements() ; e.hasMoreElements() ;) {
		pp = (PLRWDealProductData)e.nextElement();
		// Each product writes itself into dealFlist, not base_flist. A failing child returns
		// before the deal is attached, so nothing partial reaches base_flist.
		retVal = pp.addFlist(dealFlist);
		if (retVal < 1) {
		    appendDealName();
		    return retVal;
	    }
	}

	for (i = 0; i < m_dealDiscounts.size(); i++) {
	    dd = (PLRWDealDiscountData)m_dealDiscounts.get(i);
	    retVal = dd.addFlist(dealFlist);
	    if (retVal < 1) {
		appendDealName();
		return retVal;
	    }
	}

	int k;
	if (base_flist.hasField(FldDeals.getInst())) {
	    deals = (SparseArray)base_flist.get(FldDeals.getInst());
	    // The new deal goes at index equal to the current size. For example, with 2 deals already
	    // present it is added at index 2.
	    k = deals.getSize();
	} else {
	    deals = new SparseArray();
	    k = 0;
	}
	deals.add(k,dealFlist);
	
	// Setting the array back is required when it was newly created. It also stores the updated
	// array when it already existed.
	base_flist.set(FldDeals.getInst(), deals);
	return retVal;
	 }
	 catch (EBufException e) {
			LoadPriceList.createErrMessage("deal.err.create.flist.failed");
			appendDealName();
			DefaultLog.log(2, "Can not create deal flist" + m_name+e.toString());
			throw e;
	}		
   }


/*********************************************************************
    add deal data to xml document
*********************************************************************/
   int addToXMLDocument(Document doc, Element parent) {
       Element subRoot = null;
       int retVal = 1;

	   String tag = null;
	   if ((tag = PLKeyTable.findKey(PLKeyTable.PLIST_KEY_DEALS)) == null) {
	     return 0;
	   }
	   if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_ON) {
	     LoadPriceList.printMessage("deal.write.deal", m_name);
	   }
	   subRoot = doc.createElement(tag);

	   if(m_ondemand_billing == 0x0400000){
	   PLWriteXML.addXMLAttribute(subRoot,PLKeyTable.PLIST_KEY_ONDEMAND_BILLING,"yes");
	 }else {
	    PLWriteXML.addXMLAttribute(subRoot,PLKeyTable.PLIST_KEY_ONDEMAND_BILLING,"no");
	 }
	 
	   // Only exact matches of 0x100000 or 0x200000 produce "required" or "prohibited". Any other
	   // value, including 0, produces "optional".
	   if(m_customization_flag == 0x0100000){
	 	   PLWriteXML.addXMLAttribute(subRoot,PLKeyTable.PLIST_KEY_CUSTOMIZATION_FLAG,"required");
	   }else if( m_customization_flag == 0x0200000){
	 	   PLWriteXML.addXMLAttribute(subRoot,PLKeyTable.PLIST_KEY_CUSTOMIZATION_FLAG,"prohibited");
		}else {
	 	   PLWriteXML.addXMLAttribute(subRoot,PLKeyTable.PLIST_KEY_CUSTOMIZATION_FLAG,"optional");
		}

	   // Grant-as-group is written only when the bit is set, unlike on-demand billing, which is
	   // always written as "yes" or "no".
	   if(m_grantResAsGroup == 0x0800000){
	 	   PLWriteXML.addXMLAttribute(subRoot,PLKeyTable.PLIST_KEY_GRANT_RESOURCES_AS_GROUP,"yes");
	 }

	   subRoot.appendChild(doc.createTextNode("\n"));
	   // The element is attached before the name check below, so a deal without a name still
	   // leaves its attributes-only element in the document when -1 is returned.
	   parent.appendChild(subRoot);
	   parent.appendChild(doc.createTextNode("\n"));

	   if(m_name == null || m_name.length() == 0) {
		LoadPriceList.createErrMessage("deal.err.require.name");
		appendDealName();
		return -1;
	   }
	   PLWriteXML.addXMLElement(subRoot, PLKeyTable.PLIST_KEY_DEAL_NAME, m_name);
	   if (m_code != null && m_code.length() > 0) {
	     PLWriteXML.addXMLElement(subRoot, PLKeyTable.PLIST_KEY_DEAL_CODE, m_code);
	   }
	   if (m_descr != null && m_descr.length() > 0) {
	     PLWriteXML.addXMLElement(subRoot, PLKeyTable.PLIST_KEY_DESCRIPTION, m_descr);
	   }
	   // Zero times are the init defaults for "not set" and are left out of the XML, which matches
	   // the parser leaving them at epoch when the tags are absent.
	   if (m_start_t.getTime() != 0) {
	     PLWriteXML.addXMLDateTimeElement(subRoot, PLKeyTable.PLIST_KEY_START_TIME, m_start_t);
	   }
	   if (m_end_t.getTime() != 0) {
	     PLWriteXML.addXMLDateTimeElement(subRoot, PLKeyTable.PLIST_KEY_END_TIME, m_end_t);
	   }
	   if (m_permitted != null && m_permitted.length() > 0) {
	     PLWriteXML.addXMLElement(subRoot, PLKeyTable.PLIST_KEY_PERMITTED, m_permitted);
	   }
	
	   // Children are written under this deal's element, and the first failing child ends the
	   // write with the deal name added to the error.
	   for (Enumeration e = m_dealProducts.elements() ; e.hasMoreElements() ;) {
	    retVal = ((PLRWDealProductData)e.nextElement()).addToXMLDocument(doc, subRoot);
		if (retVal <= 0) {
		  appendDealName();
		  return retVal;	
		}	
	   }
	   int i;
	   PLRWDealDiscountData dd;
	   
	   for (i = 0; i < m_dealDiscounts.size(); i++) {
	   	dd = (PLRWDealDiscountData)m_dealDiscounts.get(i);
		retVal = dd.addToXMLDocument(doc, subRoot);
		if (retVal <= 0) {
		  appendDealName();
		  return retVal;
		}
	   }
	return retVal;
   }
}
