/*
 * Holds one deal discount entry (name, code, quantity, purchase, cycle and usage start and end
 * offsets with their units, status and status flag) and moves it between three forms: an FList
 * from the pricing store, an element in a price list XML document, and an element of a discounts
 * array in a deal FList. Every constructor calls init first, so any field the source does not
 * supply keeps its default: quantity 1.0, status 1 and all offsets and units 0. Reading XML goes
 * through parseDealDiscountData, which handles the node's attributes before its children. addFlist
 * checks the fields with validObject and appends them to the deal's discounts array, while
 * addToXMLDocument writes them back out as XML. Errors are reported by creating a keyed message
 * with LoadPriceList and then appending the discount name to it.
 */
package com.portal.loadpricelist;

import com.portal.pcm.DefaultLog;
import com.portal.pcm.EBufException;
import com.portal.pcm.FList;
import com.portal.pcm.SparseArray;
import com.portal.pcm.fields.FldCode;
import com.portal.pcm.fields.FldCycleEndOffset;
import com.portal.pcm.fields.FldCycleEndUnit;
import com.portal.pcm.fields.FldCycleStartOffset;
import com.portal.pcm.fields.FldCycleStartUnit;
import com.portal.pcm.fields.FldDiscName;
import com.portal.pcm.fields.FldDiscountObj;
import com.portal.pcm.fields.FldDiscounts;
import com.portal.pcm.fields.FldPurchaseEndOffset;
import com.portal.pcm.fields.FldPurchaseEndUnit;
import com.portal.pcm.fields.FldPurchaseStartOffset;
import com.portal.pcm.fields.FldPurchaseStartUnit;
import com.portal.pcm.fields.FldQuantity;
import com.portal.pcm.fields.FldStatus;
import com.portal.pcm.fields.FldStatusFlags;
import com.portal.pcm.fields.FldUsageEndOffset;
import com.portal.pcm.fields.FldUsageEndUnit;
import com.portal.pcm.fields.FldUsageStartOffset;
import com.portal.pcm.fields.FldUsageStartUnit;

import java.io.IOException;
import java.math.BigDecimal;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is responsible for Reading and Writing Deal discount.
 *    
 */
public class PLRWDealDiscountData {
	private static final String NEWLINE						= "\n";
	/**
	 * Status attribute strings: on write mStatus 1 gives ACTIVE and any other value gives
	 * INACTIVE; on read only the exact, case-sensitive text "active" gives 1 and anything else
	 * gives 2.
	 */
	private static final String ACTIVE 						= "active";
	private static final String INACTIVE 					= "inactive";
	/**
	 * Leaves the init defaults in place, so the fields are expected to be filled afterwards by
	 * parseDealDiscountData.
	 */
	public PLRWDealDiscountData() { init(); }
	/**
	 * Copies each field the FList carries. If an EBufException occurs, it records an error with
	 * the discount name and returns normally, so the object may be only partly filled.
	 */
	public PLRWDealDiscountData(FList old_flist) {
		init();
		try {
			if (old_flist.hasField(FldDiscName.getInst()))
				mDiscountName = (String)old_flist.get(FldDiscName.getInst());
			if (old_flist.hasField(FldCode.getInst()))
				mDiscountCode = (String)old_flist.get(FldCode.getInst());
			// In batch mode, a name or code missing from the FList is filled from
			// PLDiscountBatchHandler.getDiscountName, using the id of the FldDiscountObj value.
			if(mDiscountName == null && PLUtil.isBatchMode())
				mDiscountName = PLDiscountBatchHandler.getDiscountName(old_flist.get(FldDiscountObj.getInst()).getId());
			if(mDiscountCode == null && PLUtil.isBatchMode())
				mDiscountCode = PLDiscountBatchHandler.getDiscountName(old_flist.get(FldDiscountObj.getInst()).getId());
			if (old_flist.hasField(FldQuantity.getInst()))
				mQuantity = (BigDecimal)old_flist.get(FldQuantity.getInst());
			// In batch mode the offsets come from the FList returned by
			// PLValidityDates.calcValidityDates; otherwise they are read straight from old_flist.
			if(PLUtil.isBatchMode())
				calcValidityDates(old_flist);
			else
				getValidityDatesFromFlist(old_flist);
			// A present but null status or status flag leaves the default value in place.
			if (old_flist.hasField(FldStatus.getInst())) {
				Integer statusValue = (Integer)old_flist.get(FldStatus.getInst());
				if (statusValue != null) mStatus = statusValue.intValue();
			}
			if (old_flist.hasField(FldStatusFlags.getInst())) {
				Integer statusFlag = (Integer)old_flist.get(FldStatusFlags.getInst());
				if (statusFlag != null) mStatusFlag = statusFlag.intValue();
			}
		}
		catch (EBufException e) {
			LoadPriceList.createErrMessage("dealdiscount.err.construct.create.failed");
			appendDealDiscountName();
		}
	}
	/**
	 * Returns 0 for a null node or a null node name. Only a node whose name maps to
	 * PLIST_KEY_DEAL_DISCOUNTS is read; any other name returns 1 with nothing changed. Because
	 * attributes are read before children, a child element with the same key overrides the
	 * attribute value. parseDealDiscountNode returns 0 only for a null node, so in practice each
	 * loop runs through all its items.
	 */
	int parseDealDiscountData(Node discNode, int depth) {
		int status = 1;
		NodeList nlist = null;
		if(discNode == null) return 0;
		if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
			PLReadXML.dumpNodeInfo(discNode, depth);
		String s = discNode.getNodeName();
		if (s == null) return 0;
		switch (PLKeyTable.findValue(s)) {
		case PLKeyTable.PLIST_KEY_DEAL_DISCOUNTS:
			status = parseDealDiscountAttr(discNode, depth);
			if(status == 0) {
				appendDealDiscountName();
				break;
			}
			if (discNode.hasChildNodes()) {
				nlist = discNode.getChildNodes();
				for (int nj = 0, discMax = nlist.getLength(); nj < discMax; nj++) {
					status = parseDealDiscountNode(nlist.item(nj), depth);
					if(status == 0) {
						appendDealDiscountName();
						break;
					}
				}	
			}
			break;
		}
		return status;
	}
	/**
	 * Returns validObject's result unchanged when it is not positive: -1 for a missing name or
	 * code, and 0 for a quantity of zero or less. Otherwise it returns 1 after adding one discount
	 * FList to old_flist.
	 */
	int addFlist(FList old_flist) throws EBufException, IOException {
		int status = 1;
		status = validObject(old_flist);
		if (status <= 0) {
			appendDealDiscountName();
			return status;
		}
		try {
			FList discountFlist = new FList();
			SparseArray arrayDisc = null;
			int elemid = 0;
			discountFlist.set(FldDiscName.getInst(), mDiscountName);
			discountFlist.set(FldCode.getInst(), mDiscountCode);
			// Falls back to 1.0 when mQuantity is null, for example when the source FList held a
			// null quantity.
			if(mQuantity != null)
				discountFlist.set(FldQuantity.getInst(), mQuantity);
			else
				discountFlist.set(FldQuantity.getInst(), new BigDecimal("1.0"));
			discountFlist.set(FldPurchaseStartOffset.getInst(), new Integer(mPurchaseStartValue));
			discountFlist.set(FldPurchaseStartUnit.getInst(), new Integer(mPurchaseStartUnit));
			discountFlist.set(FldPurchaseEndOffset.getInst(), new Integer(mPurchaseEndValue));
			discountFlist.set(FldPurchaseEndUnit.getInst(), new Integer(mPurchaseEndUnit));
			discountFlist.set(FldCycleStartOffset.getInst(), new Integer(mCycleStartValue));
			discountFlist.set(FldCycleStartUnit.getInst(), new Integer(mCycleStartUnit));
			discountFlist.set(FldCycleEndOffset.getInst(), new Integer(mCycleEndValue));
			discountFlist.set(FldCycleEndUnit.getInst(), new Integer(mCycleEndUnit));
			discountFlist.set(FldUsageStartOffset.getInst(), new Integer(mUsageStartValue));
			discountFlist.set(FldUsageStartUnit.getInst(), new Integer(mUsageStartUnit));
			discountFlist.set(FldUsageEndOffset.getInst(), new Integer(mUsageEndValue));
			discountFlist.set(FldUsageEndUnit.getInst(), new Integer(mUsageEndUnit));
			discountFlist.set(FldStatus.getInst(), new Integer(mStatus));
			discountFlist.set(FldStatusFlags.getInst(), new Integer(mStatusFlag));
			// The new element id is the current size of the existing array. For example, an array
			// that holds two elements gets the new entry at id 2, and a new array starts at 0.
			if (old_flist.hasField(FldDiscounts.getInst())) {
				arrayDisc = (SparseArray) old_flist.get(FldDiscounts.getInst());
				elemid = arrayDisc.getSize();
			}
			else
				arrayDisc = new SparseArray();
			arrayDisc.add(elemid, discountFlist);
			old_flist.set(FldDiscounts.getInst(), arrayDisc);
		}
		catch(EBufException e) {
			LoadPriceList.createErrMessage("dealdiscount.err.create.flist.failed");
			appendDealDiscountName();
			DefaultLog.log(2, "Can not create deal product flist" + mDiscountName + e.toString());
			throw e;
		}
		return 1;
	}
	/**
	 * Returns 0 if the deal discount tag has no key. The element is attached to pParent, carrying
	 * only its status attribute, before the name and code checks run. As a result, a return of -1
	 * still leaves that element in the document.
	 */
	int addToXMLDocument(Document pDoc, Element pParent) {
		Element elem = null;
		String str = null;

		if ((str = PLKeyTable.findKey(PLKeyTable.PLIST_KEY_DEAL_DISCOUNTS)) == null) {
			return 0;
		}
		elem = pDoc.createElement(str);
		if (mStatus == 1)
			PLWriteXML.addXMLAttribute(elem, PLKeyTable.PLIST_KEY_STATUS, ACTIVE);
		else
			PLWriteXML.addXMLAttribute(elem, PLKeyTable.PLIST_KEY_STATUS, INACTIVE);
			
		elem.appendChild(pDoc.createTextNode(NEWLINE));
		pParent.appendChild(elem);
		pParent.appendChild(pDoc.createTextNode(NEWLINE));
		if (mDiscountName == null || mDiscountName.length() == 0) {
			LoadPriceList.createErrMessage("dealdiscount.err.require.name");
			appendDealDiscountName();
			return -1;
		}
		if (mDiscountCode == null || mDiscountCode.length() == 0) {
			LoadPriceList.createErrMessage("dealdiscount.err.require.code");
			appendDealDiscountName();
			return -1;
		}
		PLWriteXML.addXMLElement(elem, PLKeyTable.PLIST_KEY_DISCOUNT_NAME, mDiscountName);
		PLWriteXML.addXMLElement(elem, PLKeyTable.PLIST_KEY_DISCOUNT_CODE, mDiscountCode);
		if (mQuantity != null)
			PLWriteXML.addXMLDoubleElement(elem, PLKeyTable.PLIST_KEY_QUANTITY, mQuantity.doubleValue());
		// Offsets equal to 0 are not written, and neither is their unit. Reading the output back
		// therefore gives unit 0 for those entries.
		if(mPurchaseStartValue != 0)
			PLUtil.addXMLUnitElement(pDoc, elem, PLKeyTable.PLIST_KEY_PURCH_START, mPurchaseStartValue, mPurchaseStartUnit);
		if(mPurchaseEndValue != 0)
			PLUtil.addXMLUnitElement(pDoc, elem, PLKeyTable.PLIST_KEY_PURCH_END, mPurchaseEndValue, mPurchaseEndUnit);
		if(mCycleStartValue != 0)
			PLUtil.addXMLUnitElement(pDoc, elem, PLKeyTable.PLIST_KEY_CYCLE_START, mCycleStartValue, mCycleStartUnit);
		if(mCycleEndValue != 0)
			PLUtil.addXMLUnitElement(pDoc, elem, PLKeyTable.PLIST_KEY_CYCLE_END, mCycleEndValue, mCycleEndUnit);
		if(mUsageStartValue != 0)
			PLUtil.addXMLUnitElement(pDoc, elem, PLKeyTable.PLIST_KEY_USAGE_START, mUsageStartValue, mUsageStartUnit);
		if(mUsageEndValue != 0)
			PLUtil.addXMLUnitElement(pDoc, elem, PLKeyTable.PLIST_KEY_USAGE_END, mUsageEndValue, mUsageEndUnit);
		// The status flag is written only for an inactive discount, that is, when mStatus is 2.
		if(mStatus == 2)
			PLWriteXML.addXMLIntElement(elem, PLKeyTable.PLIST_KEY_STATUS_FLAG, mStatusFlag);
		return 1;
	}
	/**
	 * Sets the defaults that every constructor starts from. It is also the only place mQuantity
	 * gets its 1.0 default before any parsing.
	 */
	private void init() {
		mDiscountName = null;
		mDiscountCode = null;
		mQuantity = new BigDecimal("1.0");
		mPurchaseStartValue = 0;
		mPurchaseEndValue = 0;
		mPurchaseStartUnit = 0;
		mPurchaseEndUnit = 0;
		mCycleStartValue = 0;
		mCycleEndValue = 0;
		mCycleStartUnit = 0;
		mCycleEndUnit = 0;
		mUsageStartValue = 0;
		mUsageEndValue = 0;
		mUsageStartUnit = 0;
		mUsageEndUnit = 0;
		mStatus = 1;
		mStatusFlag = 0;
	}
	/**
	 * String concatenation prints a null name as "null".
	 */
	private void appendDealDiscountName() {
		LoadPriceList.appendErrMessage("dealdiscount.string", ": " + mDiscountName);
	}
	/**
	 * Attributes are dumped at depth + 1. The loop stops at the first attribute for which
	 * parseDealDiscountNode returns 0.
	 */
	private int parseDealDiscountAttr(Node discNode, int depth) {
     	int status = 1;
		NamedNodeMap nmap = discNode.getAttributes();
		if (nmap != null) {
			for (int ni = 0, max = nmap.getLength(); ni < max; ni++) {
				status = parseDealDiscountNode(nmap.item(ni), depth + 1);
				if (status == 0)
					break;
			}
		}
		return status;
	}
	/**
	 * Stores one attribute or child element into the field that matches its key. Numeric text is
	 * parsed with BigDecimal or Integer, so non-numeric text raises a NumberFormatException, which
	 * is not caught here. Each offset also takes its unit from PLUtil.getValidUnit on the same
	 * node. The method returns 1 for every non-null node, including nodes with unknown names.
	 */
	private int parseDealDiscountNode(Node node, int depth) {
		if(node == null) return 0;
		if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
			PLReadXML.dumpNodeInfo(node, depth);
		if(node.getNodeName() == null) return 1;
		switch (PLKeyTable.findValue(node.getNodeName())) {
		case PLKeyTable.PLIST_KEY_DISCOUNT_NAME:
			mDiscountName = PLReadXML.getPriceListNodeValue(node);
			break;
		case PLKeyTable.PLIST_KEY_DISCOUNT_CODE:
			mDiscountCode = PLReadXML.getPriceListNodeValue(node);
			break;
		case PLKeyTable.PLIST_KEY_QUANTITY:
			mQuantity = new BigDecimal(PLReadXML.getPriceListNodeValue(node));
			break;
		case PLKeyTable.PLIST_KEY_PURCH_START:
			mPurchaseStartValue = new Integer(PLReadXML.getPriceListNodeValue(node)).intValue();
			mPurchaseStartUnit = PLUtil.getValidUnit(node);
			break;
		case PLKeyTable.PLIST_KEY_PURCH_END:
			mPurchaseEndValue = new Integer(PLReadXML.getPriceListNodeValue(node)).intValue();
			mPurchaseEndUnit = PLUtil.getValidUnit(node);
			break;
		case PLKeyTable.PLIST_KEY_CYCLE_START:
			mCycleStartValue = new Integer(PLReadXML.getPriceListNodeValue(node)).intValue();
			mCycleStartUnit = PLUtil.getValidUnit(node);
			break;
		case PLKeyTable.PLIST_KEY_CYCLE_END:
			mCycleEndValue = new Integer(PLReadXML.getPriceListNodeValue(node)).intValue();
			mCycleEndUnit = PLUtil.getValidUnit(node);
			break;
		case PLKeyTable.PLIST_KEY_USAGE_START:
			mUsageStartValue = new Integer(PLReadXML.getPriceListNodeValue(node)).intValue();
			mUsageStartUnit = PLUtil.getValidUnit(node);
			break;
		case PLKeyTable.PLIST_KEY_USAGE_END:
			mUsageEndValue = new Integer(PLReadXML.getPriceListNodeValue(node)).intValue();
			mUsageEndUnit = PLUtil.getValidUnit(node);
			break;
		// Reads the raw node value through getNodeValue rather than getPriceListNodeValue, which
		// matches the status being given as an attribute.
		case PLKeyTable.PLIST_KEY_STATUS:
			if (node.getNodeValue().equals(ACTIVE))
				mStatus = 1;
			else
				mStatus = 2;
			break;
		case PLKeyTable.PLIST_KEY_STATUS_FLAG:
			mStatusFlag = new Integer(PLReadXML.getPriceListNodeValue(node)).intValue();
			break;
		// Nodes whose key value is PLIST_KEY_XMLTEXT (1000) are accepted silently, without the
		// unknown-tag dump that the default branch gives.
		case PLKeyTable.PLIST_KEY_XMLTEXT:
			break;
		default:
			if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
			    PLReadXML.dumpUnknownTagNode(node);
			break;
		}
		return 1;
	}
	/**
	 * Checks the name, then the code, then the quantity, and returns at the first failure. A
	 * missing name or code gives -1; a quantity such as 0 or -2 gives 0.
	 */
	private int validObject(FList old_flist) {
		if (mDiscountName == null || mDiscountName.length() == 0) {
			LoadPriceList.createErrMessage("dealdiscount.err.require.name");
			return -1;
		}
		if (mDiscountCode == null || mDiscountCode.length() == 0) {
			LoadPriceList.createErrMessage("dealdiscount.err.require.code");
			return -1;
		}
		if(mQuantity.doubleValue() <= 0) {
			LoadPriceList.createErrMessage("dealdiscount.err.invalid.quantity");
			return 0;
		}
		return 1;
	}
	/**
	 * Copies only the offset and unit fields that are present, so absent ones keep their earlier
	 * values.
	 */
	private void getValidityDatesFromFlist(FList old_flist) throws EBufException {
		if (old_flist.hasField(FldPurchaseStartOffset.getInst()))
			mPurchaseStartValue = ((Integer)old_flist.get(FldPurchaseStartOffset.getInst())).intValue();
		if (old_flist.hasField(FldPurchaseStartUnit.getInst()))
			mPurchaseStartUnit = ((Integer)old_flist.get(FldPurchaseStartUnit.getInst())).intValue();
		if (old_flist.hasField(FldPurchaseEndOffset.getInst()))
			mPurchaseEndValue = ((Integer)old_flist.get(FldPurchaseEndOffset.getInst())).intValue();
		if (old_flist.hasField(FldPurchaseEndUnit.getInst()))
			mPurchaseEndUnit = ((Integer)old_flist.get(FldPurchaseEndUnit.getInst())).intValue();
		if (old_flist.hasField(FldCycleStartOffset.getInst()))
			mCycleStartValue = ((Integer)old_flist.get(FldCycleStartOffset.getInst())).intValue();
		if (old_flist.hasField(FldCycleStartUnit.getInst()))
			mCycleStartUnit = ((Integer)old_flist.get(FldCycleStartUnit.getInst())).intValue();
		if (old_flist.hasField(FldCycleEndOffset.getInst()))
			mCycleEndValue = ((Integer)old_flist.get(FldCycleEndOffset.getInst())).intValue();
		if (old_flist.hasField(FldCycleEndUnit.getInst()))
			mCycleEndUnit = ((Integer)old_flist.get(FldCycleEndUnit.getInst())).intValue();
		if (old_flist.hasField(FldUsageStartOffset.getInst()))
			mUsageStartValue = ((Integer)old_flist.get(FldUsageStartOffset.getInst())).intValue();
		if (old_flist.hasField(FldUsageStartUnit.getInst()))
			mUsageStartUnit = ((Integer)old_flist.get(FldUsageStartUnit.getInst())).intValue();
		if (old_flist.hasField(FldUsageEndOffset.getInst()))
			mUsageEndValue = ((Integer)old_flist.get(FldUsageEndOffset.getInst())).intValue();
		if (old_flist.hasField(FldUsageEndUnit.getInst()))
			mUsageEndUnit = ((Integer)old_flist.get(FldUsageEndUnit.getInst())).intValue();
	}
	/**
	 * The computed dates arrive as an FList and are read back through the same path as the
	 * non-batch case.
	 */
	private void calcValidityDates(FList old_flist) throws EBufException {
		getValidityDatesFromFlist(PLValidityDates.calcValidityDates(old_flist));
	}
	/**
	 * Each purchase, cycle or usage offset is paired with a unit code from PLUtil.getValidUnit. An
	 * offset of 0 is treated as unset when writing XML.
	 */
	private String mDiscountName;
	private String mDiscountCode;
	private BigDecimal mQuantity;
	private int mPurchaseStartValue;
	private int mPurchaseEndValue;
	private int mPurchaseStartUnit;
	private int mPurchaseEndUnit;
	private int mCycleStartValue;
	private int mCycleEndValue;
	private int mCycleStartUnit;
	private int mCycleEndUnit;
	private int mUsageStartValue;
	private int mUsageEndValue;
	private int mUsageStartUnit;
	private int mUsageEndUnit;
	/**
	 * mStatus is 1 for active and 2 for inactive in both the parse and write mappings. mStatusFlag
	 * is carried through unchanged.
	 */
	private int mStatus;
	private int mStatusFlag;
}
