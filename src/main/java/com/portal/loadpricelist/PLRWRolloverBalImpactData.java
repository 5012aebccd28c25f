/*
 * Holds one rollover balance impact: the resource it applies to, an optional GL id and impact
 * category, rollover unit limits, the rollover unit of measure, a rollover count and proration
 * codes for the first and last periods. It is filled either from a stored FList or by
 * parseRolloverBalImpactData from a balance-impacts XML element. It is written out by addFlist,
 * which appends to the parent's balance-impacts array, or by addToXMLDocument. XML words map to
 * ints in both directions: days 1, weeks 2, months 0, years 3; full 701, prorate 702, none 703.
 */
package com.portal.loadpricelist;

import com.portal.pcm.EBufException;
import com.portal.pcm.FList;
import com.portal.pcm.SparseArray;
import com.portal.pcm.fields.FldBalImpacts;
import com.portal.pcm.fields.FldGlId;
import com.portal.pcm.fields.FldImpactCategory;
import com.portal.pcm.fields.FldProrateFirst;
import com.portal.pcm.fields.FldProrateLast;
import com.portal.pcm.fields.FldResourceId;
import com.portal.pcm.fields.FldRolloverCount;
import com.portal.pcm.fields.FldRolloverMaxUnits;
import com.portal.pcm.fields.FldRolloverUnits;
import com.portal.pcm.fields.FldRolloverUom;

import java.io.IOException;
import java.math.BigDecimal;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PLRWRolloverBalImpactData {
	private int mResource;
	/**
	 * -1 means no GL id, and addFlist and addToXMLDocument then omit it.
	 */
	private int mGlId;
	private String mResourceStr;
	private String mImpactCategory;
	private BigDecimal mRolloverMaxUnits;
	private BigDecimal mRolloverUnits;
	private int mProrateFirst;
	private int mProrateLast;
	private int mRolloverUOM;
	/**
	 * Always put on the FList, but written to XML only when non-zero.
	 */
	private int mRolloverCount;

	/**
	 * Words used in XML for proration and rollover-unit values; the proration parser compares
	 * against matching string literals.
	 */
	private static final String FULL = "full";
	private static final String PRORATE = "prorate";
	private static final String NONE = "none";
	private static final String DAYS = "days";
	private static final String MONTHS = "months";
	private static final String WEEKS = "weeks";
	private static final String YEARS = "years";
	private static final String NEWLINE = "\n";

	public PLRWRolloverBalImpactData() {
		init();
	}

	/**
	 * Copies a stored balance-impact FList. The resource id is read without a presence check, and
	 * each optional field missing from the FList keeps its init default. An EBufException is
	 * reported through the error message instead of propagating.
	 */
	public PLRWRolloverBalImpactData(FList impacts) {
		this.init();

		try {
			// Mandatory Fields
			mResource = ((Integer) impacts.get(FldResourceId.getInst()))
					.intValue();

			// Optional Fields
			if (impacts.hasField(FldGlId.getInst()))
				mGlId = ((Integer) impacts.get(FldGlId.getInst())).intValue();

			FldImpactCategory impactCategoryFld = FldImpactCategory.getInst();
			if (impacts.hasField(impactCategoryFld))
				mImpactCategory = (String) impacts.get(impactCategoryFld);

			FldRolloverMaxUnits rolloverMaxUnitsFld = FldRolloverMaxUnits
					.getInst();
			if (impacts.hasField(rolloverMaxUnitsFld))
				mRolloverMaxUnits = (BigDecimal) impacts
						.get(rolloverMaxUnitsFld);

			FldRolloverUnits rolloverUnitsFld = FldRolloverUnits.getInst();
			if (impacts.hasField(rolloverUnitsFld))
				mRolloverUnits = (BigDecimal) impacts.get(rolloverUnitsFld);

			FldRolloverUom rolloverUomFld = FldRolloverUom.getInst();
			if (impacts.hasField(rolloverUomFld))
				mRolloverUOM = ((Integer) impacts.get(rolloverUomFld))
						.intValue();

			FldProrateFirst prorateFirstFld = FldProrateFirst.getInst();
			if (impacts.hasField(prorateFirstFld))
				mProrateFirst = ((Integer) impacts.get(prorateFirstFld))
						.intValue();

			FldProrateLast prorateLastFld = FldProrateLast.getInst();
			if (impacts.hasField(prorateLastFld))
				mProrateLast = ((Integer) impacts.get(prorateLastFld))
						.intValue();

			FldRolloverCount rolloverCountFld = FldRolloverCount.getInst();
			if (impacts.hasField(rolloverCountFld))
				mRolloverCount = ((Integer) impacts.get(rolloverCountFld))
						.intValue();

		} catch (EBufException ebe) {
			LoadPriceList.createErrMessage("rolloverbalimp.err.construct.create.fail");
			appendRolloverResName();
		}

	}

	/*
	 * Parse rollover balance impact data from XML
	 */
	int parseRolloverBalImpactData(Node theNode, int indent) {
		// Only a balance-impacts element is processed, and any other node returns 1 unchanged. Its
		// attributes are read before its children, and the first status of zero or below stops
		// parsing and adds the resource id to the error message.
		int status = 1;
		Node subNode = null;

		if (theNode == null) {
			return 0;
		}

		if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP) {
			PLReadXML.dumpNodeInfo(theNode, indent);
		}

		String nodeName = theNode.getNodeName();
		if (nodeName == null) {
			return 0;
		}

		int tag = PLKeyTable.findValue(nodeName);
		switch (tag) {
		case PLKeyTable.PLIST_KEY_BALANCE_IMPACTS:
			status = parseRolloverBalImpactAttr(theNode, indent);
			break;

		default:
			return 1;
		}

		if (status <= 0) {
			appendRolloverResName();
			return status;
		}

		if (!theNode.hasChildNodes()) {
			return status;
		}

		// Retrieve all the child nodes and process them one by one
		NodeList nodeList = theNode.getChildNodes();
		int length = nodeList.getLength();

		for (int i = 0; i < length; i++) {
			subNode = nodeList.item(i);
			status = parseRolloverBalImpactNode(subNode, indent);
			if (status <= 0) {
				appendRolloverResName();
				return status;
			}
		}
		return status;
	}

	/*
	 * Add the balance impact FList to the given FList
	 */
	int addFlist(FList rollover) throws EBufException, IOException {
		// Only the resource is validated, and a failure returns 0 without touching rollover. After
		// that, the unit of measure, both proration codes and the rollover count are always
		// written, even at their defaults.
		int status = 1;

		status = validObject();
		if (status <= 0) {
			appendRolloverResName();
			return status;
		}

		int index = 0;
		SparseArray bal_impacts = null;

		FList balimp = new FList();
		balimp.set(FldResourceId.getInst(), mResource);

		if (mGlId != -1) {
			balimp.set(FldGlId.getInst(), mGlId);
		}

		if (mImpactCategory != null) {
			balimp.set(FldImpactCategory.getInst(), mImpactCategory);
		}

		FldRolloverMaxUnits rolloverMaxUnitsFld = FldRolloverMaxUnits
				.getInst();
		if (mRolloverMaxUnits != null) {
			balimp.set(rolloverMaxUnitsFld, mRolloverMaxUnits);
		} else {
			// With no parsed value the one-argument set form is used, instead of skipping the
			// field as is done for GL id and category.
			balimp.set(rolloverMaxUnitsFld);
		}

		FldRolloverUnits rolloverUnitsFld = FldRolloverUnits.getInst();
		if (mRolloverUnits != null) {
			balimp.set(rolloverUnitsFld, mRolloverUnits);
		} else {
			balimp.set(rolloverUnitsFld);
		}

		balimp.set(FldRolloverUom.getInst(), mRolloverUOM);
		balimp.set(FldProrateFirst.getInst(), mProrateFirst);
		balimp.set(FldProrateLast.getInst(), mProrateLast);
		balimp.set(FldRolloverCount.getInst(), mRolloverCount);

		// The new impact goes at index getSize(), so with impacts at 0 and 1 it lands at 2.
		if (rollover.hasField(FldBalImpacts.getInst())) {
			bal_impacts = (SparseArray) rollover.get(FldBalImpacts.getInst());
			index = bal_impacts.getSize();
		} else {
			bal_impacts = new SparseArray();
		}

		bal_impacts.add(index, balimp);
		rollover.set(FldBalImpacts.getInst(), bal_impacts);

		return status;
	}

	int addToXMLDocument(Document theDocument, Element parent) {
		// Returns 0 if the key table has no balance-impacts key and 1 otherwise; no field is
		// validated here.
		int status = 1;
		Element eResource = null;

		String key = PLKeyTable.findKey(PLKeyTable.PLIST_KEY_BALANCE_IMPACTS);
		if (key == null) {
			return 0;
		}

		eResource = theDocument.createElement(key);

		// A unit outside 0 to 3 writes no rollover-unit attribute.
		if (mRolloverUOM == 1) {
			PLWriteXML.addXMLAttribute(eResource, PLKeyTable.PLIST_KEY_ROLLOVER_UOM,
					DAYS);
		} else if (mRolloverUOM == 0) {
			PLWriteXML.addXMLAttribute(eResource, PLKeyTable.PLIST_KEY_ROLLOVER_UOM,
					MONTHS);
		} else if (mRolloverUOM == 2) {
			PLWriteXML.addXMLAttribute(eResource, PLKeyTable.PLIST_KEY_ROLLOVER_UOM,
					WEEKS);
		} else if (mRolloverUOM == 3) {
			PLWriteXML.addXMLAttribute(eResource, PLKeyTable.PLIST_KEY_ROLLOVER_UOM,
					YEARS);
		}

		/* check for the prorate_first */
		if (mProrateFirst == 701) {
			PLWriteXML.addXMLAttribute(eResource, PLKeyTable.PLIST_KEY_PRORATE_FIRST,
					FULL);
		} else if (mProrateFirst == 703) {
			PLWriteXML.addXMLAttribute(eResource, PLKeyTable.PLIST_KEY_PRORATE_FIRST,
					NONE);
		} else {
			PLWriteXML.addXMLAttribute(eResource, PLKeyTable.PLIST_KEY_PRORATE_FIRST,
					PRORATE);
		}

		/* check for prorate_last */
		if (mProrateLast == 703) {
			PLWriteXML.addXMLAttribute(eResource, PLKeyTable.PLIST_KEY_PRORATE_LAST,
					NONE);
		} else if (mProrateLast == 702) {
			PLWriteXML.addXMLAttribute(eResource, PLKeyTable.PLIST_KEY_PRORATE_LAST,
					PRORATE);
		} else {
			PLWriteXML.addXMLAttribute(eResource, PLKeyTable.PLIST_KEY_PRORATE_LAST,
					FULL);
		}

		eResource.appendChild(theDocument.createTextNode(NEWLINE));
		parent.appendChild(eResource);
		parent.appendChild(theDocument.createTextNode(NEWLINE));

		PLWriteXML.addXMLIntElement(eResource, PLKeyTable.PLIST_KEY_RESOURCE_ID,
				mResource);

		if (mGlId != -1) {
			PLWriteXML
					.addXMLIntElement(eResource, PLKeyTable.PLIST_KEY_GLID, mGlId);
		}

		if (mImpactCategory != null && mImpactCategory.length() > 0) {
			PLWriteXML.addXMLElement(eResource,
					PLKeyTable.PLIST_KEY_IMPACT_CATEGORY, mImpactCategory);
		}

		if (mRolloverMaxUnits != null) {
			PLWriteXML.addXMLDoubleElement(eResource,
					PLKeyTable.PLIST_KEY_ROLLOVER_MAX_UNITS, mRolloverMaxUnits
							.doubleValue());
		}

		if (mRolloverUnits != null) {
			PLWriteXML.addXMLDoubleElement(eResource,
					PLKeyTable.PLIST_KEY_ROLLOVER_UNITS, mRolloverUnits
							.doubleValue());
		}

		// A zero count is omitted, and the parser then keeps the default 0.
		if (mRolloverCount != 0) {
			PLWriteXML.addXMLIntElement(eResource,
					PLKeyTable.PLIST_KEY_ROLLOVER_COUNT, mRolloverCount);
		}

		return status;
	}

	// parse the rollover balance impact node fields
	private int parseRolloverBalImpactNode(Node theNode, int indent) {
		// Stores one attribute or child by tag and returns 1 for any non-null node, so unknown
		// tags and unrecognised words never stop parsing. Resource and GL id can come as numbers
		// or as names resolved by PLReadXML, and whichever comes later wins.
		String nodeName = null;
		String nodeValue = null;
		if (theNode == null) {
			return 0;
		}

		if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP) {
			PLReadXML.dumpNodeInfo(theNode, indent);
		}

		nodeName = theNode.getNodeName();
		if (nodeName == null) {
			return 1;
		}

		int tag = PLKeyTable.findValue(nodeName);

		switch (tag) {
		// Set resource data

		case PLKeyTable.PLIST_KEY_RESOURCE_ID:
			// A non-numeric value throws NumberFormatException, which is not caught here.
			mResource = new Integer(PLReadXML.getPriceListNodeValue(theNode))
					.intValue();
			break;

		case PLKeyTable.PLIST_KEY_RESOURCE_NAME:
			mResource = PLReadXML.findResourceID(PLReadXML
					.getPriceListNodeValue(theNode));
			break;

		case PLKeyTable.PLIST_KEY_GLID:
			mGlId = new Integer(PLReadXML.getPriceListNodeValue(theNode))
					.intValue();
			break;

		case PLKeyTable.PLIST_KEY_GLID_NAME:
			mGlId = PLReadXML.findGlidID(PLReadXML
					.getPriceListNodeValue(theNode));
			break;

		case PLKeyTable.PLIST_KEY_IMPACT_CATEGORY:
			mImpactCategory = PLReadXML.getPriceListNodeValue(theNode);
			break;

		case PLKeyTable.PLIST_KEY_ROLLOVER_MAX_UNITS:
			mRolloverMaxUnits = new BigDecimal(PLReadXML
					.getPriceListNodeValue(theNode));
			break;

		case PLKeyTable.PLIST_KEY_ROLLOVER_UNITS:
			mRolloverUnits = new BigDecimal(PLReadXML
					.getPriceListNodeValue(theNode));
			break;

		case PLKeyTable.PLIST_KEY_ROLLOVER_UOM:
			// An unrecognised word leaves the previous unit unchanged.
			nodeValue = PLReadXML.getPriceListNodeValue(theNode);
			if (nodeValue.equals(DAYS)) {
				mRolloverUOM = 1;
			} else if (nodeValue.equals(WEEKS)) {
				mRolloverUOM = 2;
			} else if (nodeValue.equals(MONTHS)) {
				mRolloverUOM = 0;
			} else if (nodeValue.equals(YEARS)) {
				mRolloverUOM = 3;
			}
			break;

		case PLKeyTable.PLIST_KEY_ROLLOVER_COUNT:
			mRolloverCount = new Integer(PLReadXML
					.getPriceListNodeValue(theNode)).intValue();
			break;

		case PLKeyTable.PLIST_KEY_PRORATE_FIRST:
			// Proration is read from the node's raw value rather than through
			// getPriceListNodeValue, matching addToXMLDocument, which writes it as an attribute.
			nodeValue = theNode.getNodeValue();
			if (nodeValue.equals("full")) {
				mProrateFirst = 701;
			} else if (nodeValue.equals("prorate")) {
				mProrateFirst = 702;
			} else if (nodeValue.equals("none")) {
				mProrateFirst = 703;
			}
			break;

		case PLKeyTable.PLIST_KEY_PRORATE_LAST:
			nodeValue = theNode.getNodeValue();
			if (nodeValue.equals("full")) {
				mProrateLast = 701;
			} else if (nodeValue.equals("prorate")) {
				mProrateLast = 702;
			} else if (nodeValue.equals("none")) {
				mProrateLast = 703;
			}
			break;

		default:
			if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP) {
				PLReadXML.dumpUnknownTagNode(theNode);
			}
			break;
		}
		return 1;
	}

	/*
	 * This function checks if the mandatory fields are set
	 */
	private int validObject() {

		// mResource starts at -1 from init, so an impact that never received a resource id or name
		// is judged here by isValidBeid(-1).
		if (PLReadXML.isValidBeid(mResource) == false) {
			return 0;
		}

		return 1;
	}

	/*
	 * Parse rollover balance impact attributes from XML
	 */
	private int parseRolloverBalImpactAttr(Node theNode, int indent) {
		// Each attribute is parsed one indent deeper, and a null attribute map counts as success.
		int status = 1;
		Node subNode = null;
		NamedNodeMap nList = null;
		int length = 0;

		nList = theNode.getAttributes();
		if (nList == null) {
			return 1;
		}

		length = nList.getLength();
		for (int i = 0; i < length; i++) {
			subNode = nList.item(i);
			status = parseRolloverBalImpactNode(subNode, indent + 1);
			if (status <= 0) {
				return status;
			}
		}

		return status;
	}

	private void init() {
		// -1 marks resource and GL id as not yet set; both proration fields start at 702, which is
		// written to XML as prorate.
		mResource = -1;
		mGlId = -1;
		mResourceStr = null;
		mImpactCategory = null;
		mRolloverMaxUnits = null;
		mRolloverUnits = null;
		mProrateFirst = 702;
		mProrateLast = 702;
		mRolloverUOM = 0;
		mRolloverCount = 0;
	}

	/**
	 * Adds ": " and the numeric resource id to the current error message, for example ": -1" when
	 * no resource was set.
	 */
	private void appendRolloverResName() {
		LoadPriceList.appendErrMessage("rolloverbalimp.string", ": "
				+ mResource);
	}

}
