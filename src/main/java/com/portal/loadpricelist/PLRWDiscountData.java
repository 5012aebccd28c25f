/*
 * Holds one discount definition and converts it between an XML discount element, a PCM FList and
 * an output XML DOM element. A discount is filled either by parseDiscountData, which sends its
 * attributes and child nodes through the same switch in parseDiscountNode, or by the FList
 * constructor; both call init first so unset fields keep known defaults. addFlist runs validObject
 * and then builds a /discount FList that is appended to the parent's FldDiscounts array, while
 * addToXMLDocument writes the same fields back as XML. Usage validity, cycle validity and each
 * usage map entry are handed to their own data objects in every direction. Methods report 1 for
 * success and 0 or less for failure, and many failure paths add the discount name to the pending
 * error message.
 */
package com.portal.loadpricelist;

import com.portal.pcm.DefaultLog;
import com.portal.pcm.EBufException;
import com.portal.pcm.FList;
import com.portal.pcm.Poid;
import com.portal.pcm.SparseArray;
import com.portal.pcm.fields.FldCode;
import com.portal.pcm.fields.FldDescr;
import com.portal.pcm.fields.FldDiscountCycleValidity;
import com.portal.pcm.fields.FldDiscountUsageValidity;
import com.portal.pcm.fields.FldDiscounts;
import com.portal.pcm.fields.FldEndT;
import com.portal.pcm.fields.FldMode;
import com.portal.pcm.fields.FldName;
import com.portal.pcm.fields.FldOwnMax;
import com.portal.pcm.fields.FldOwnMin;
import com.portal.pcm.fields.FldPermitted;
import com.portal.pcm.fields.FldPoid;
import com.portal.pcm.fields.FldPriority;
import com.portal.pcm.fields.FldProvisioningTag;
import com.portal.pcm.fields.FldPurchaseMax;
import com.portal.pcm.fields.FldPurchaseMin;
import com.portal.pcm.fields.FldStartT;
import com.portal.pcm.fields.FldType;
import com.portal.pcm.fields.FldUsageMap;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Read and parse discount element.
 * convert parsered discount xml objects into discount fList.
 *
 */
class PLRWDiscountData {
	/**
	 * Mode attribute texts: parseDiscountNode compares input with these using case-sensitive
	 * equals, and addToXMLDocument writes the same strings back, so changing one changes both the
	 * accepted input and the output.
	 */
	private static final String PARALLEL_STR = "parallel";
	private static final String CASCADING_STR = "cascading";
	private static final String SEQUENTIAL_STR = "sequential";

	// Discount object
	private String 	mName;
	private String 	mCode;
	private String 	mDescription;
	private String 	mPermitted;
	private String 	mProvisioning;
	private Date   	mStartDate;
	private Date   	mEndDate;
	private BigDecimal mPurchaseMax;
	private BigDecimal mPurchaseMin;
	private BigDecimal mOwnMax;
	private BigDecimal mOwnMin;
	private BigDecimal mPriority;
	/**
	 * init sets 602, and parseDiscountNode maps any type text other than item or system to 602 as
	 * well.
	 */
	private int		mType;	// 601 item, 602 subscription, 603 system
	/**
	 * Defaults to 801 in init; a mode text matching none of the three constants leaves the current
	 * value, and a value outside 801 to 803 makes addToXMLDocument write no mode attribute.
	 */
	private int		mMode;	// 801 parallel, 802 cascading, 803 sequential
	
	/**
	 * Null unless the input carried the matching block; both output methods skip the block when
	 * null.
	 */
	private PLRWDiscountUsageValidityData 	mDiscountUsageValidity;
	private PLRWDiscountCycleValidityData 		mDiscountCycleValidity;
	/**
	 * Entries keep the order in which they were read and are written to the FList and to XML in
	 * that same order.
	 */
	private ArrayList 					mDiscountUsageMap;		// List<PLRWDiscountUsageMapData>

	/**
	 * Constructor of discount state.
	 */
	PLRWDiscountData() {
		init();
	}
	
	/**
	 * Constructor of discount state.
	 * @param discountFlist the discount fList to copy from.
	 */
	PLRWDiscountData(FList discountFlist) {
		// Defaults come first, so a field absent from the FList, or one not reached because an
		// EBufException stopped the copy, keeps its init value.
		init();

		// Copy all the fields out from discount flist.
		try {
			if (discountFlist.hasField(FldName.getInst()))
				mName = (String) discountFlist.get(FldName.getInst());

			if (discountFlist.hasField(FldCode.getInst()))
				mCode = (String) discountFlist.get(FldCode.getInst());

			if (discountFlist.hasField(FldDescr.getInst()))
				mDescription = (String) discountFlist.get(FldDescr.getInst());

			if (discountFlist.hasField(FldStartT.getInst()))
				mStartDate = (Date) discountFlist.get(FldStartT.getInst());

			if (discountFlist.hasField(FldEndT.getInst()))
				mEndDate = (Date) discountFlist.get(FldEndT.getInst());

			if (discountFlist.hasField(FldOwnMax.getInst()))
				mOwnMax = (BigDecimal) discountFlist.get(FldOwnMax.getInst());

			if (discountFlist.hasField(FldOwnMin.getInst()))
				mOwnMin = (BigDecimal) discountFlist.get(FldOwnMin.getInst());

			if (discountFlist.hasField(FldPurchaseMax.getInst()))
				mPurchaseMax = (BigDecimal) discountFlist.get(FldPurchaseMax.getInst());

			if (discountFlist.hasField(FldPurchaseMin.getInst()))
				mPurchaseMin = (BigDecimal) discountFlist.get(FldPurchaseMin.getInst());

			if (discountFlist.hasField(FldType.getInst()))
				mType = ((Integer) discountFlist.get(FldType.getInst())).intValue();

			if (discountFlist.hasField(FldMode.getInst()))
				mMode = ((Integer) discountFlist.get(FldMode.getInst())).intValue();
		
			if (discountFlist.hasField(FldPriority.getInst()))
				mPriority = (BigDecimal) discountFlist.get(FldPriority.getInst());

			if (discountFlist.hasField(FldPermitted.getInst()))
				mPermitted = (String) discountFlist.get(FldPermitted.getInst());
			
			if (discountFlist.hasField(FldProvisioningTag.getInst()))
				mProvisioning = (String) discountFlist.get(FldProvisioningTag.getInst());

			// The validity objects receive the whole discount FList rather than a sub-list and
			// read their own field from it.
			if (discountFlist.hasField(FldDiscountUsageValidity.getInst())) 
				mDiscountUsageValidity = new PLRWDiscountUsageValidityData(discountFlist);

			if (discountFlist.hasField(FldDiscountCycleValidity.getInst())) 
				mDiscountCycleValidity = new PLRWDiscountCycleValidityData(discountFlist);

			if (discountFlist.hasField(FldUsageMap.getInst())) {
				FList	nlist = null;
				Integer elemId = null;
				// Each element of the sparse array becomes one usage map object, and the key
				// enumeration order decides the list order.
				SparseArray disMap = (SparseArray) discountFlist.get(FldUsageMap.getInst());
				for (Enumeration enm = disMap.getKeyEnumerator(); enm.hasMoreElements();) {
					//getting the indexes 
					elemId = (Integer)enm.nextElement();

					//getting the FList
					nlist = disMap.elementAt(elemId);
					PLRWDiscountUsageMapData namedusagemap = new PLRWDiscountUsageMapData(nlist);
					mDiscountUsageMap.add(namedusagemap);
				}
			}
		}
		catch (EBufException ebuf) {
			// The exception is not rethrown, so construction finishes with whatever fields were
			// copied before the failure.
			LoadPriceList.createErrMessage("discount.err.construct.create.fail");
			appendDiscountName();
		}
	}
	
	/**
	 * Parser the xml element to discount object.
	 * @param discountNode the xml discount element.
	 * @param level for debugging.
	 * @return 1 parser successfully, 0 or less parser failed.
	 */
	int parseDiscountData(Node discountNode, int level) {
		// A null node counts as failure and returns 0.
		if (discountNode == null) 
			return 0;

		if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
			PLReadXML.dumpNodeInfo(discountNode, level);

		String nodeName = discountNode.getNodeName();
		if (nodeName == null) 
			return 0;

		// 190 is the discount element key
		int nodeKey = PLKeyTable.findValue(nodeName);
		// A node that is not a discount element is ignored and reported as success (1), leaving
		// this object unchanged.
		if (nodeKey != PLKeyTable.PLIST_KEY_DISCOUNTS) {
			return 1;
		}

		// parser discount start.
		int isSuc = parseDiscountAttr(discountNode, level);
		if (isSuc <= 0) {
			appendDiscountName();
			return isSuc;
		}

		// Get the children node
		if (discountNode.hasChildNodes()) {
			NodeList childrenNode = discountNode.getChildNodes();
			int childrenLen = childrenNode.getLength();
			// Every child node goes through parseDiscountNode; names it does not match fall to its
			// default branch and succeed, and the first result of 0 or less ends the loop.
			for (int i = 0;i < childrenLen;i++) {
				Node evNode = childrenNode.item(i);
				isSuc = parseDiscountNode(evNode,level);
				if (isSuc <= 0) {
					appendDiscountName();
					return isSuc;
				}	
			}
		}
		// With no child nodes this is the attribute result, which is 1 when every attribute
		// parsed.
		return isSuc;
	}

	/**
	 * Convert the discount object into discount fList.
	 * @param parentFlist the fList that receives the discount.
	 * @return error code.
	 * @throws EBufException
	 * @throws IOException
	 */	
	int addFlist(FList 		parentFlist) throws EBufException, IOException {
		FList 		discountFlist = null;
		int			isSuc = 1;

		// Validation runs before any flist is built. Every early return before the discount is
		// added to the FldDiscounts array leaves parentFlist unchanged.
		isSuc = validObject(parentFlist);
		if (isSuc <= 0) {
			appendDiscountName();
			return isSuc;
		}

		// Creating discount flist body
		try {
			// The poid is built on the database number from LoadPriceList.getDB() with id -1 and
			// type /discount.
			discountFlist = new FList();
			Poid discountPoid = null;
			long dbNum = LoadPriceList.getDB();
			discountPoid = new Poid(dbNum, -1L, "/discount");
			discountFlist.set(FldPoid.getInst(), discountPoid);
			
			// Name and code are set without checks because validObject has already required both
			// to be non-empty.
			discountFlist.set(FldName.getInst(), mName);
			discountFlist.set(FldCode.getInst(), mCode);
			// Description, permitted and provisioning tag are left out when null or empty, whereas
			// both dates are always set, carrying Date(0) when none was given.
			if (mDescription != null && mDescription.length() > 0)
				discountFlist.set(FldDescr.getInst(), mDescription);

			discountFlist.set(FldStartT.getInst(), mStartDate);
			discountFlist.set(FldEndT.getInst(), mEndDate);

			// Each of the four limits is always written: with its value when present, otherwise
			// through the single-argument set form that passes no value.
			if (mPurchaseMax == null)
				discountFlist.set(FldPurchaseMax.getInst());
			else
				discountFlist.set(FldPurchaseMax.getInst(), mPurchaseMax);

			if (mPurchaseMin == null)
				discountFlist.set(FldPurchaseMin.getInst());
			else
				discountFlist.set(FldPurchaseMin.getInst(), mPurchaseMin);

			if (mOwnMax == null)
				discountFlist.set(FldOwnMax.getInst());
			else
				discountFlist.set(FldOwnMax.getInst(), mOwnMax);

			if (mOwnMin == null)
				discountFlist.set(FldOwnMin.getInst());
			else
				discountFlist.set(FldOwnMin.getInst(), mOwnMin);

			discountFlist.set(FldType.getInst(), mType);
			discountFlist.set(FldMode.getInst(), mMode);
			
			// A missing priority is stored as 0.0, the same default addToXMLDocument writes.
			if (mPriority != null)
				discountFlist.set(FldPriority.getInst(), mPriority);
			else
				discountFlist.set(FldPriority.getInst(), new BigDecimal("0.0"));
			
            if (mPermitted != null && mPermitted.length() > 0)
            	discountFlist.set(FldPermitted.getInst(), mPermitted);
            
            if (mProvisioning != null && mProvisioning.length() > 0)
            	discountFlist.set(FldProvisioningTag.getInst(), mProvisioning);

			// Nested objects add their fields into discountFlist itself; any failure returns
			// before the add to parentFlist, so the partly built discountFlist is dropped.
			if (mDiscountUsageValidity != null) {
				isSuc = mDiscountUsageValidity.addFlist(discountFlist);
				if (isSuc <= 0) {
					appendDiscountName();
					return isSuc;
				}
			}

			if (mDiscountCycleValidity != null) {
				isSuc = mDiscountCycleValidity.addFlist(discountFlist);
				if (isSuc <= 0) {
					appendDiscountName();
					return isSuc;
				}
			}

			int len = mDiscountUsageMap.size();
			
			for (int i = 0; i < len; i++) {
				PLRWDiscountUsageMapData namedUsageMap = (PLRWDiscountUsageMapData) mDiscountUsageMap.get(i);
				isSuc = namedUsageMap.addFlist(discountFlist);
				if (isSuc <= 0) {
					appendDiscountName();
					return isSuc;
				}		
			}

			// Add discountFlist to the parentFlist
			
			SparseArray disSparse = null;
			
			int index;
			
			// The new entry goes at an index equal to the current size: with two discounts already
			// present it lands at index 2, and without the array it starts at 0.
			if (parentFlist.hasField(FldDiscounts.getInst())) { 
				disSparse = (SparseArray) parentFlist.get(FldDiscounts.getInst());
				index = disSparse.getSize();	
			} else {
				disSparse = new SparseArray();
				index = 0;
			} 
						
			disSparse.add(index , discountFlist);
			// Setting the array back on parentFlist also attaches it when it was just created
			// above.
			parentFlist.set(FldDiscounts.getInst(), disSparse);
		}
		catch (EBufException ebuf) {
			LoadPriceList.createErrMessage("discount.err.create.flist.fail");
			appendDiscountName();
			DefaultLog.log(2, "Can not create discount flist" + 
								mName + ebuf.toString());
			// The error message and log entry are produced here, then the same exception goes on
			// to the caller.
			throw ebuf;
		}

		return isSuc;
	}

	/**
	 * Convert the discount object into discount XML dom document.
	 * @param xmlDoc the discount XML dom document for new element.
	 * @param outputNode be discount father node.
	 * @param discountMap passed on to the usage map entries.
	 * @return error code.
	 */	
	int addToXMLDocument(Document xmlDoc, Element outputNode, Element discountMap) {
		// Without a key name for the discount element, 0 is returned before anything is written.
		String discountElemName = PLKeyTable.findKey(PLKeyTable.PLIST_KEY_DISCOUNTS);
		int isSuc = 1;

		if (discountElemName == null)
			return 0;

		if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_ON) 
			LoadPriceList.printMessage("discount.write.discount", mName);

		Element xmlDiscount = xmlDoc.createElement(discountElemName);

		// Type 601 writes item, 603 writes system, and every other value, including the default
		// 602, writes subscription.
		if (mType == 601) 
			PLWriteXML.addXMLAttribute(xmlDiscount, PLKeyTable.PLIST_KEY_TYPE, "item");
		else if (mType == 603) 
			PLWriteXML.addXMLAttribute(xmlDiscount, PLKeyTable.PLIST_KEY_TYPE, "system");
		else 
			PLWriteXML.addXMLAttribute(xmlDiscount, PLKeyTable.PLIST_KEY_TYPE, "subscription");
		
		if (mMode == 802) 
			PLWriteXML.addXMLAttribute(xmlDiscount, PLKeyTable.PLIST_KEY_DISCOUNT_MODE, CASCADING_STR);
		else if (mMode == 801) 
			PLWriteXML.addXMLAttribute(xmlDiscount, PLKeyTable.PLIST_KEY_DISCOUNT_MODE, PARALLEL_STR);
		else if (mMode == 803) 
			PLWriteXML.addXMLAttribute(xmlDiscount, PLKeyTable.PLIST_KEY_DISCOUNT_MODE, SEQUENTIAL_STR);
			
		xmlDiscount.appendChild(xmlDoc.createTextNode("\n"));
		// The element is attached to outputNode before the name and code checks, so a -1 return
		// below leaves an element holding only its type and mode attributes.
		outputNode.appendChild(xmlDiscount);
		outputNode.appendChild(xmlDoc.createTextNode("\n"));

		// Write all the things belong to discount element.
		if (mName == null || mName.length() == 0) {
			LoadPriceList.createErrMessage("discount.err.require.name");
			appendDiscountName();
			return -1;
		}

		if (mCode == null || mCode.length() == 0) {
			LoadPriceList.createErrMessage("discount.err.require.code");
			return -1;
		}

		PLWriteXML.addXMLElement(xmlDiscount, PLKeyTable.PLIST_KEY_DISCOUNT_NAME, mName);
		PLWriteXML.addXMLElement(xmlDiscount, PLKeyTable.PLIST_KEY_DISCOUNT_CODE, mCode);
		// Priority is always written, as 0.0 when unset, matching the FList default.
		if (mPriority != null)
			PLWriteXML.addXMLDoubleElement(xmlDiscount, PLKeyTable.PLIST_KEY_PRIORITY, mPriority.doubleValue());
		else
			PLWriteXML.addXMLDoubleElement(xmlDiscount, PLKeyTable.PLIST_KEY_PRIORITY, 0.0);

		if (mDescription != null  && mDescription.length() > 0)
			PLWriteXML.addXMLElement(xmlDiscount, PLKeyTable.PLIST_KEY_DESCRIPTION, mDescription);

		// A start or end date still at zero milliseconds is left out of the XML.
		if (mStartDate.getTime() != 0)
			PLWriteXML.addXMLDateTimeElement(xmlDiscount, PLKeyTable.PLIST_KEY_START_TIME, mStartDate);

		if (mEndDate.getTime() != 0)
			PLWriteXML.addXMLDateTimeElement(xmlDiscount, PLKeyTable.PLIST_KEY_END_TIME, mEndDate);

		// Limits are written through doubleValue, so the XML holds the double form of each
		// BigDecimal.
		if (mPurchaseMax != null)
			PLWriteXML.addXMLDoubleElement(xmlDiscount, PLKeyTable.PLIST_KEY_PURCH_MAX, mPurchaseMax.doubleValue());

		if (mPurchaseMin != null)
			PLWriteXML.addXMLDoubleElement(xmlDiscount, PLKeyTable.PLIST_KEY_PURCH_MIN, mPurchaseMin.doubleValue());

		if (mOwnMax != null)
			PLWriteXML.addXMLDoubleElement(xmlDiscount, PLKeyTable.PLIST_KEY_OWN_MAX, mOwnMax.doubleValue());

		if (mOwnMin != null)
			PLWriteXML.addXMLDoubleElement(xmlDiscount, PLKeyTable.PLIST_KEY_OWN_MIN, mOwnMin.doubleValue());

		if (mPermitted != null  && mPermitted.length() > 0)
			PLWriteXML.addXMLElement(xmlDiscount, PLKeyTable.PLIST_KEY_PERMITTED, mPermitted);
		
		if (mProvisioning != null  && mProvisioning.length() > 0)
			PLWriteXML.addXMLElement(xmlDiscount, PLKeyTable.PLIST_KEY_PROVISIONING_TAG, mProvisioning);

		// Nested blocks follow the scalar elements in this order: usage validity, cycle validity,
		// then each usage map.
		if (mDiscountUsageValidity != null) {
			isSuc = mDiscountUsageValidity.addToXMLDocument(xmlDoc, xmlDiscount);
			if (isSuc <= 0) {
				appendDiscountName();
				return isSuc;
			}
		}

		if (mDiscountCycleValidity != null) {
			isSuc = mDiscountCycleValidity.addToXMLDocument(xmlDoc, xmlDiscount);
			if (isSuc <= 0) {
				appendDiscountName();
				return isSuc;
			}
		}

		int len = mDiscountUsageMap.size();

		for (int i = 0; i < len; i++) {
			PLRWDiscountUsageMapData namedUsageMap = (PLRWDiscountUsageMapData) mDiscountUsageMap.get(i);
			// discountMap is passed unchanged to every usage map entry.
			isSuc = namedUsageMap.addToXMLDocument(xmlDoc, xmlDiscount, discountMap);
			if (isSuc <= 0) {
				appendDiscountName();
				return isSuc;
			}
		}

		return isSuc;
	}

	/**
	 * Initialize discount state
	 */
	private void init() {
		mName = null; 	
		mCode = null;
		mDescription = null;
		// Date(0) means "no date given". The date checks in addToXMLDocument and validObject
		// depend on this value, so keep it if the default changes.
		mStartDate = new Date(0); 	
		mEndDate = new Date(0);
		mOwnMax = null;
		mOwnMin = null;
		mPurchaseMax = null;
		mPurchaseMin = null;
		mPriority = null;
		mProvisioning = null;
		// 602 is the subscription type and 801 below is parallel mode, per the field comments.
		mType = 602;
		mPermitted = null;
		mDiscountUsageMap = new ArrayList();  // size is dynamic change
		mMode = 801;
	}

	/**
	 * Parse the attribute of discount element.
	 * @param discountNode discount xml Node.
	 * @param level the sub-tree level of this discount xml node.
	 * @return 1 parser successfully, 0 or less parser failed.
	 */
	private int parseDiscountAttr(Node discountNode, int level) {
		NamedNodeMap attrList = null;
		int childrenLen = 0;

		// Get the discount attribute list.
		attrList = discountNode.getAttributes();
		int isSuccess = 1;

		// parser the discount node children list.
		if (attrList != null) {
			childrenLen = attrList.getLength();
			for (int i = 0;i < childrenLen;i++) {
				Node evNode = attrList.item(i);
				// Attributes are dumped one level deeper than their element, and the first failing
				// attribute stops parsing.
				isSuccess = parseDiscountNode(evNode,level+1);
				if (isSuccess <= 0)
					return isSuccess;
			}
		}
		return isSuccess;
	}

	/**
	 * Parse the discount element.
	 * @param newNode xml Node
	 * @param level the sub-tree level.
	 * @return 1 parser successfully, 0 or less parser failed.
	 */
	private int parseDiscountNode(Node newNode, int level) {
		int isSuccess = 1;

		if (newNode == null) 
			return 0;

		if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
			PLReadXML.dumpNodeInfo(newNode, level);

		String nodeName = newNode.getNodeName();
		// A node with no name is skipped as success, unlike a null node, which fails.
		if (nodeName == null) 
			return isSuccess;

		int nodeKey = PLKeyTable.findValue(nodeName);
		// Each recognised node overwrites its field, so when a tag appears twice the later one
		// wins; usage map entries are the exception and accumulate.
		switch (nodeKey) {
		case PLKeyTable.PLIST_KEY_DISCOUNT_NAME:	// name
			mName = PLReadXML.getPriceListNodeValue(newNode);
			if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_ON) 
				LoadPriceList.printMessage("discount.read.discount", mName);
			break;
		case PLKeyTable.PLIST_KEY_DISCOUNT_CODE:	// code
			mCode = PLReadXML.getPriceListNodeValue(newNode);
			break;
		case PLKeyTable.PLIST_KEY_PRIORITY:	// priority
			// Text that is not a number makes the BigDecimal constructor throw
			// NumberFormatException, which is not caught here. The same applies to the own and
			// purchase limits below.
			mPriority = new BigDecimal(PLReadXML.getPriceListNodeValue(newNode));
			break;
		case PLKeyTable.PLIST_KEY_DESCRIPTION:		// description
			mDescription = PLReadXML.getPriceListNodeValue(newNode);
			break;	
		case PLKeyTable.PLIST_KEY_START_TIME:	// start date
			// A date that cannot be read yields null and -1, which parseDiscountData returns after
			// appending the discount name.
			mStartDate = PLReadXML.getPriceListDateTimeValue(newNode);
			if (mStartDate == null) 
				return -1;
			break;
		case PLKeyTable.PLIST_KEY_END_TIME:	// end date
			mEndDate = PLReadXML.getPriceListDateTimeValue(newNode);
			if (mEndDate == null) 
				return -1;
			break;	
		case PLKeyTable.PLIST_KEY_OWN_MAX:	// own max
			mOwnMax = new BigDecimal(PLReadXML.getPriceListNodeValue(newNode));
			break;
		case PLKeyTable.PLIST_KEY_OWN_MIN:	// own min
			mOwnMin = new BigDecimal(PLReadXML.getPriceListNodeValue(newNode)); 
			break;
		case PLKeyTable.PLIST_KEY_PURCH_MAX:	// purchase max
			mPurchaseMax = new BigDecimal(PLReadXML.getPriceListNodeValue(newNode));	
			break;
		case PLKeyTable.PLIST_KEY_PURCH_MIN:	// purchase min
			mPurchaseMin = new BigDecimal(PLReadXML.getPriceListNodeValue(newNode));			
			break;
		case PLKeyTable.PLIST_KEY_TYPE:	// type attribute
			String typeNode = newNode.getNodeValue();
			// The comparison is case-sensitive: "Item" falls to the else branch and becomes 602.
			if (typeNode.equals("item")) {
				mType = 601;
			} else if (typeNode.equals("system")) {
				mType = 603;
			} 
			else {
				mType = 602;
			}
			break;
		case PLKeyTable.PLIST_KEY_DISCOUNT_USAGE_VALIDITY:	// discount usage validity
			// The new object is stored before it parses, so on failure the field still refers to a
			// partly parsed object while the error result goes back up.
			mDiscountUsageValidity = new PLRWDiscountUsageValidityData();
			isSuccess = mDiscountUsageValidity.parseDiscountValidityData(newNode, level+1);
			if (isSuccess <= 0)
				return isSuccess;
			break;
		case PLKeyTable.PLIST_KEY_DISCOUNT_CYCLE_VALIDITY:	// discount cycle validity
			mDiscountCycleValidity = new PLRWDiscountCycleValidityData();
			isSuccess = mDiscountCycleValidity.parseDiscountValidityData(newNode, level+1);
			if (isSuccess <= 0)
				return isSuccess;
			break;
		case PLKeyTable.PLIST_KEY_DISCOUNT_USAGE_MAP:	// discount usage map
			PLRWDiscountUsageMapData  namedUsageMap = new PLRWDiscountUsageMapData();
			isSuccess = namedUsageMap.parseDiscountMapData(newNode, level+1);
			if (isSuccess <= 0)
				return isSuccess;

			// Only usage maps that parsed successfully are added to the list.
			mDiscountUsageMap.add(namedUsageMap);
			break;
		case PLKeyTable.PLIST_KEY_PERMITTED:	// permitted
			mPermitted = PLReadXML.getPriceListNodeValue(newNode);
			break;	
		case PLKeyTable.PLIST_KEY_PROVISIONING_TAG:	// provisioning tag
			mProvisioning = PLReadXML.getPriceListNodeValue(newNode);
			break;
		case PLKeyTable.PLIST_KEY_DISCOUNT_MODE:	// mode attribute
			String modeNode = newNode.getNodeValue();
			if (modeNode.equals(CASCADING_STR)) {
				mMode = 802;
			} else if (modeNode.equals(PARALLEL_STR)) {
				mMode = 801;
			} else if (modeNode.equals(SEQUENTIAL_STR)) {
				mMode = 803;
			} 
			break;
		case PLKeyTable.PLIST_KEY_XMLTEXT:	// known tag that is skipped silently
			break;
		default:
			// Unrecognised names are not errors; they are only dumped at the verbose dump level.
			if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
				PLReadXML.dumpUnknownTagNode(newNode);
			break;
		}

		return isSuccess;
	}

	/**
	 * Verify discount object state.
	 * @param discountFlist discount fList.
	 * @return 1 valid, 0 or less invalid.
	 */
	private int validObject(FList discountFlist) {
		long zeroTime = 0;
		// Missing name or code gives -1 and the other checks give 0; addFlist treats both as
		// failure.
		if (mName == null || mName.length() == 0) {
			LoadPriceList.createErrMessage("discount.err.require.name");
			return -1;
		}

		if (mCode == null || mCode.length() == 0) {
			LoadPriceList.createErrMessage("discount.err.require.code");
			return -1;
		}

		// check the permitted type
		if (mPermitted != null && mPermitted.length() > 0) {
			// Neither this path nor the provisioning path below creates an error message here
			// before returning 0.
			if (!PLReadXML.isValidPermittedType(mPermitted)) {
				return 0;
			}
		}
		// verify the provisioning tag against the permitted type
		if (mProvisioning != null && mProvisioning.length() > 0){
			// The provisioning tag is checked together with mPermitted, which may be null here
			// when only a tag was given.
			if (!PLReadXML.isValidProdProvisioning(mPermitted, mProvisioning))
				return 0;
		}

		// An end date of zero means open ended and skips the order check: start 1000 ms with end
		// 500 ms fails, while start 1000 ms with end 0 passes.
		if (mEndDate.getTime() != zeroTime && mStartDate.getTime() > mEndDate.getTime()) {
			LoadPriceList.createErrMessage("discount.err.start.end.time");
			return 0;
		}

		// Each limit must be zero or greater; zero itself passes, and the comparisons use
		// doubleValue.
		if (mPurchaseMax != null && mPurchaseMax.doubleValue() < 0.0) {
			LoadPriceList.createErrMessage("discount.err.invalid.purchase.max");
			return 0;

		}

		if (mPurchaseMin != null && mPurchaseMin.doubleValue() < 0.0) {
			LoadPriceList.createErrMessage("discount.err.invalid.purchase.min");
			return 0;

		}

		if (mOwnMax != null && mOwnMax.doubleValue() < 0.0) {
			LoadPriceList.createErrMessage("discount.err.invalid.own.max");
			return 0;

		}

		if (mOwnMin != null && mOwnMin.doubleValue() < 0.0) {
			LoadPriceList.createErrMessage("discount.err.invalid.own.min");
			return 0;

		}

		// Within each pair, max may not be below min: purchase min 5 with purchase max 3 fails,
		// while equal values pass.
		if (mPurchaseMin != null && mPurchaseMax != null &&
			mPurchaseMax.doubleValue() < mPurchaseMin.doubleValue()) {
			LoadPriceList.createErrMessage("discount.err.invalid.purchase.min.max");
			return 0;
		}

		if (mOwnMin != null && mOwnMax != null &&
			mOwnMax.doubleValue() < mOwnMin.doubleValue()) {
			LoadPriceList.createErrMessage("discount.err.invalid.own.min.max");
			return 0;
		}

		// The own range must also enclose the purchase range, ownMin <= purchaseMin and
		// purchaseMax <= ownMax: own 1..10 with purchase 0..5 fails here because 1 > 0.
		if (mOwnMin != null && mPurchaseMin != null &&
			mOwnMin.doubleValue() > mPurchaseMin.doubleValue()) {
			LoadPriceList.createErrMessage("discount.err.invalid.purchase.own.min");
			return 0;
		}

		if (mOwnMax != null && mPurchaseMax != null &&
			mPurchaseMax.doubleValue() > mOwnMax.doubleValue()) {
			LoadPriceList.createErrMessage("discount.err.invalid.purchase.own.max");
			return 0;
		}

		// Reached only when every check above passed.
		return 1;				
	}

	/**
	 * Append discount name to the error parser string.
	 */
	private void appendDiscountName() {
		// mName is joined by string concatenation, so a null name appears as the text null.
		LoadPriceList.appendErrMessage("discount.string", ": " + mName);
	}	
}
