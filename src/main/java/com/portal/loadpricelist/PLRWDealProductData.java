/*
 * Holds one product entry of a deal and converts it between three forms: an FList read from or
 * written to the pricing system, an XML productData element, and the object's own fields. An
 * instance is filled from an FList through the FList constructor, or from XML by calling
 * parseDealProductData on a default-constructed object. addFlist then validates the fields and
 * appends them as a new FList to a products array. addToXMLDocument writes the same fields as XML.
 * Every path starts from init's defaults: quantity 1.0, status 1, zero offsets and null discounts.
 */
package com.portal.loadpricelist;

import com.portal.pcm.DefaultLog;
import com.portal.pcm.EBufException;
import com.portal.pcm.FList;
import com.portal.pcm.SparseArray;
import com.portal.pcm.fields.FldCode;
import com.portal.pcm.fields.FldCycleDiscount;
import com.portal.pcm.fields.FldCycleEndOffset;
import com.portal.pcm.fields.FldCycleEndUnit;
import com.portal.pcm.fields.FldCycleStartOffset;
import com.portal.pcm.fields.FldCycleStartUnit;
import com.portal.pcm.fields.FldProdName;
import com.portal.pcm.fields.FldProductObj;
import com.portal.pcm.fields.FldProducts;
import com.portal.pcm.fields.FldPurchaseDiscount;
import com.portal.pcm.fields.FldPurchaseEndOffset;
import com.portal.pcm.fields.FldPurchaseEndUnit;
import com.portal.pcm.fields.FldPurchaseStartOffset;
import com.portal.pcm.fields.FldPurchaseStartUnit;
import com.portal.pcm.fields.FldQuantity;
import com.portal.pcm.fields.FldStatus;
import com.portal.pcm.fields.FldStatusFlags;
import com.portal.pcm.fields.FldUsageDiscount;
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
 * Error reporting goes through LoadPriceList's message calls, and failures are signalled by int
 * results. In those results, 1 means success, 0 means an invalid value or a failed parse, and -1
 * means a missing name or code.
 */
class PLRWDealProductData
{
	// uses constructor and addToXMLDocument for xml writing
	private String m_prodname; // mandatory -- so use constructor to init
	private String m_prodcode; // mandatory -- so use constructor to init
	private BigDecimal m_quantity;	// mandatory -- so use constructor to init
	//activation and deactivation offset
	private int m_purchase_start_value; // use addToXmlDocument only when != 0
	private int m_purchase_end_value; // use addToXmlDocument only when != 0
	private int m_purchase_start_unit; // use value when start value != 0
	private int m_purchase_end_unit; // use value when end value != 0
	private BigDecimal m_purchase_discount; // use addToXmlDocument only when != null
	//cycle start and end
	private int m_cycle_start_value; // use addToXmlDocument only when != 0
	private int m_cycle_end_value; // use addToXmlDocument only when != 0
	private int m_cycle_start_unit; // use value when start value != 0
	private int m_cycle_end_unit; // use value when end value != 0
	private BigDecimal m_cycle_discount; // use addToXmlDocument only when != null
	//usage start amd end
	private int m_usage_start_value; // use addToXmlDocument only when != 0
	private int m_usage_end_value; // use addToXmlDocument only when != 0
	private int m_usage_start_unit; // use value when start value != 0
	private int m_usage_end_unit; // use value when end value != 0
	private BigDecimal m_usage_discount; // use addToXmlDocument only when != null
	/**
	 * Holds 1 for active and 2 for anything else. Both the XML reader and the XML writer map only
	 * "active" to 1.
	 */
	private int m_status;// mandatory -- so use constructor to init
	private int m_status_flag;	// use only when m_status == 2

	/**
	 * Used before parseDealProductData, which overwrites the defaults only for the tags it finds.
	 */
	PLRWDealProductData()
	{
		init();
	}

	/**
	 * Copies each field only if the FList holds it, so absent fields keep init's defaults. If an
	 * EBufException is thrown part way through, the fields read so far stay set, an error message
	 * naming the product is queued, and no exception reaches the caller.
	 */
	PLRWDealProductData(FList f)
	{
		init();
		try {
			if (f.hasField(FldProdName.getInst())) { // prod name
				m_prodname = f.get(FldProdName.getInst());
			}
			if (f.hasField(FldCode.getInst())) { //prod code
				m_prodcode = f.get(FldCode.getInst());
			}
			// In batch mode, a name or code the FList lacks is looked up by the id of the product
			// object. That id comes from FldProductObj, which this step reads without first
			// checking hasField.
			if (m_prodname == null && PLUtil.isBatchMode()) {
				m_prodname = PLProductBatchHandler.getProdName((f.get(FldProductObj.getInst())).getId());
			}
			if (m_prodcode == null && PLUtil.isBatchMode()) {
				m_prodcode = PLProductBatchHandler.getProdCode((f.get(FldProductObj.getInst())).getId());
			}
			if (f.hasField(FldQuantity.getInst())) { // quantity
				m_quantity = f.get(FldQuantity.getInst());
			}
			if (f.hasField(FldPurchaseDiscount.getInst())) {  //purchase Discount
				m_purchase_discount = f.get(FldPurchaseDiscount.getInst());
			}
			if (f.hasField(FldCycleDiscount.getInst())) {  //cycle Discount
				m_cycle_discount = f.get(FldCycleDiscount.getInst());
			}
			if (f.hasField(FldUsageDiscount.getInst())) { //usage Discount
				m_usage_discount = f.get(FldUsageDiscount.getInst());
			}
			// In batch mode, offsets and units are first computed by PLValidityDates from the
			// whole FList. Otherwise they are copied as stored.
			if (PLUtil.isBatchMode())
				calcValidityDates(f);
			else 
				getValidityDatesFromFlist(f);
			// A status or flags field that is present but null leaves the default of 1 or 0
			// unchanged.
			if (f.hasField(FldStatus.getInst())) { // status
				Integer status = f.get(FldStatus.getInst());
				if (status != null) {
					m_status = status.intValue();
				}
			}
			if (f.hasField(FldStatusFlags.getInst())) { // status flag
				Integer status_flags = f.get(FldStatusFlags.getInst());
				if (status_flags != null) {
					m_status_flag = status_flags.intValue();
				}
			}
		} catch (EBufException e) {
			LoadPriceList.createErrMessage("dealproduct.err.construct.create.failed");
			appendDealProductName();
		}
	}

	/**
	 * Shared by both constructors so that every instance starts from the same baseline.
	 * validObject and addToXMLDocument rely on the name and code being null until they are set.
	 */
	private void init()
	{
		m_prodname = null;
		m_prodcode = null;
		m_quantity = new BigDecimal("1.0");
		m_purchase_start_value = 0;
		m_purchase_end_value = 0;
		m_purchase_start_unit = 0;
		m_purchase_end_unit = 0;
		m_purchase_discount = null;
		m_cycle_start_value = 0;
		m_cycle_end_value = 0;
		m_cycle_start_unit = 0;
		m_cycle_end_unit = 0;
		m_cycle_discount = null;
		m_usage_start_value = 0;
		m_usage_end_value = 0;
		m_usage_start_unit = 0;
		m_usage_end_unit = 0;
		m_usage_discount = null;
		m_status = 1;
		m_status_flag = 0;
	}

	/**
	 * Called after an error message has been created, so the message ends with ": " and the
	 * product name. The name reads as "null" if it was never set.
	 */
	private void appendDealProductName()
	{
		//append deal product name in error messages
		LoadPriceList.appendErrMessage("dealproduct.string", ": " + m_prodname);
	}

	/**
	 * Returns 0 for a null node or a node without a name. A node whose tag is not the productData
	 * key returns 1 without being parsed. Attributes are parsed first, so a child element of the
	 * same key overrides an attribute value. The first failure stops the loop, appends the product
	 * name to the error and returns 0.
	 */
	int parseDealProductData(Node node, int level) 
	{
		int ret = 1;
		NodeList nodelist;

		if (node == null) {
			return 0;
		}
		if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP) {
			PLReadXML.dumpNodeInfo(node, level);
		}
		String xmlTag = node.getNodeName();
		if (xmlTag == null) {
			return 0;
		}
		// PLKeyTable maps the tag text to a key constant, so the tag names can change without
		// touching this switch-free check.
		if (PLKeyTable.findValue(xmlTag) == PLKeyTable.PLIST_KEY_DEAL_PRODUCTS ) { 
			// "<productData "
			ret = parseDealProductAttr(node, level);	 // "<productData "
			if (ret == 0) {
				appendDealProductName();
				return ret;
			}
			// Child nodes include whitespace text nodes. parseDealProductNode skips these through
			// the XMLTEXT key.
			if (node.hasChildNodes()) {
				nodelist = node.getChildNodes();
				int len = nodelist.getLength();
				for (int i = 0; i < len; i++) {
					ret = parseDealProductNode(nodelist.item(i), level); // Deal product data
					if (ret == 0) {
						appendDealProductName();
						return ret;
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Treats each attribute like a child element and passes level+1 only for the debug dump
	 * indentation. It returns 1 when there are no attributes.
	 */
	private int parseDealProductAttr(Node node, int level)
	{
		int ret = 1;

		NamedNodeMap attrList = node.getAttributes();
		if (attrList != null) {
			int len = attrList.getLength();
			for (int i = 0; i <len; i++) {
				ret = parseDealProductNode(attrList.item(i), level+1); 
				if (ret == 0) {
					return ret;
				}
			}
		}
		return ret;
	}

	/**
	 * Stores one recognised tag's value into its field. It returns 0 only for a null node. Unknown
	 * tags are ignored and are dumped only at verbose debug level. Parse errors from BigDecimal or
	 * Integer on non-numeric text are not caught here and propagate to the caller.
	 */
	private int parseDealProductNode(Node node, int level)
	{
		BigDecimal hundred = new BigDecimal("100");

		if (node == null) {
			return 0;
		}
		if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP) {
			PLReadXML.dumpNodeInfo(node, level);
		}
		String xmlTag = node.getNodeName();

		if (xmlTag != null) {
			switch(PLKeyTable.findValue(xmlTag)) {
				case PLKeyTable.PLIST_KEY_PRODUCT_NAME: // "<productName "
					m_prodname = PLReadXML.getPriceListNodeValue(node);
					break;
				case PLKeyTable.PLIST_KEY_PRODUCT_CODE: // "<productCode "
					m_prodcode = PLReadXML.getPriceListNodeValue(node);
					break;
				case PLKeyTable.PLIST_KEY_QUANTITY: // "<productQuantity "
					String quantity = PLReadXML.getPriceListNodeValue(node);
					// For example, text "2" replaces the default quantity of 1.0 with 2.
					m_quantity = new BigDecimal(quantity);
					break;
				case PLKeyTable.PLIST_KEY_PURCH_START: //"<purchaseStartOffsetValue "
					String purchStartVal = PLReadXML.getPriceListNodeValue(node);
					m_purchase_start_value = (new Integer(purchStartVal)).intValue();
					// Each offset value and its unit come from the same node. PLUtil.getValidUnit
					// reads the unit from that node, as the adjacent unit-type comments indicate.
					m_purchase_start_unit = PLUtil.getValidUnit(node); // for "<purchaseStartOffsetUnitType "
					break;
				case PLKeyTable.PLIST_KEY_PURCH_END: // "<purchaseEndOffsetValue "
					String purchEndVal = PLReadXML.getPriceListNodeValue(node);
					m_purchase_end_value = (new Integer(purchEndVal)).intValue();
					m_purchase_end_unit = PLUtil.getValidUnit(node); // for "<purchaseEndOffsetUnitType "
					break;
				case PLKeyTable.PLIST_KEY_PURCH_DISCNT: // "<purchaseDiscount "
					String purchdiscount = PLReadXML.getPriceListNodeValue(node);
					m_purchase_discount = new BigDecimal(purchdiscount);
					m_purchase_discount.divide(hundred,3);
					break;
				case PLKeyTable.PLIST_KEY_CYCLE_START: // "<cycleStartOffsetValue "
					String cycStartVal = PLReadXML.getPriceListNodeValue(node);
					m_cycle_start_value = (new Integer(cycStartVal)).intValue();
					m_cycle_start_unit = PLUtil.getValidUnit(node); // for "<cycleStartOffsetUnitType "
					break;
				case PLKeyTable.PLIST_KEY_CYCLE_END: // "<cycleEndOffsetValue "
					String cycEndVal = PLReadXML.getPriceListNodeValue(node);
					m_cycle_end_value = (new Integer(cycEndVal)).intValue();
					m_cycle_end_unit = PLUtil.getValidUnit(node); // for "<cycleEndOffsetUnitType "
					break;
				case PLKeyTable.PLIST_KEY_CYCLE_DISCNT: // "<cycleDiscount "
					String cycdiscount = PLReadXML.getPriceListNodeValue(node);
					m_cycle_discount = new BigDecimal(cycdiscount);
					m_cycle_discount.divide(hundred, 3);
					break;
				case PLKeyTable.PLIST_KEY_USAGE_START: // "<usageStartOffsetValue "
					String usageStartVal = PLReadXML.getPriceListNodeValue(node);
					m_usage_start_value = (new Integer(usageStartVal)).intValue();
					m_usage_start_unit = PLUtil.getValidUnit(node); // for "<usageStartOffsetUnitType "
					break;
				case PLKeyTable.PLIST_KEY_USAGE_END: // "<usageEndOffsetValue "
					String usageEndVal = PLReadXML.getPriceListNodeValue(node);
					m_usage_end_value = (new Integer(usageEndVal)).intValue();
					m_usage_end_unit = PLUtil.getValidUnit(node); // for "<usageEndOffsetUnitType "
					break;
				case PLKeyTable.PLIST_KEY_USAGE_DISCNT: // "<usageDiscount "
					String usagediscount = PLReadXML.getPriceListNodeValue(node);
					m_usage_discount = new BigDecimal(usagediscount);
					m_usage_discount.divide(hundred,3);
					break;
				case PLKeyTable.PLIST_KEY_XMLTEXT: // "#text"
					break;
				case PLKeyTable.PLIST_KEY_STATUS: // status - active etc
					// Reads the raw node value rather than using getPriceListNodeValue, because
					// status arrives as an attribute of productData. Any text other than "active",
					// for example "inactive" or "Active", gives 2.
					String value = node.getNodeValue();
					if (value.equals("active")) {
						m_status = 1;
					} else { // inactive
						m_status = 2;
					}
					break; 
				case PLKeyTable.PLIST_KEY_STATUS_FLAG: // "<flags"
					String flagvalue = PLReadXML.getPriceListNodeValue(node);
					m_status_flag = (new Integer(flagvalue)).intValue();
					break;
				default:
					if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP) {
						PLReadXML.dumpUnknownTagNode(node);
					}
			}
		}
		return(1);
	}

	/**
	 * Checks the name and code first and returns -1 if either is missing or empty. It returns 0 if
	 * the quantity is not above zero or a discount lies outside 0 to 1 inclusive. For example, a
	 * discount of 0.25 passes, while 1.5 or -0.1 fails. The inp parameter is not used in the
	 * checks.
	 */
	private int validObject(FList inp) 
	{
		if (m_prodname == null || m_prodname.length() == 0) {
			LoadPriceList.createErrMessage("dealproduct.err.require.name");
			return -1;
		}

		if (m_prodcode == null || m_prodcode.length() == 0) {
			LoadPriceList.createErrMessage("dealproduct.err.require.code");
			return -1;
		}

		// The check compares as a double, so a quantity of 0.0 or -1 fails.
		if (m_quantity.doubleValue() <= 0) {
			LoadPriceList.createErrMessage("dealproduct.err.invalid.quantity");
			return 0;
		}

		if (m_purchase_discount != null) {
			if (m_purchase_discount.doubleValue() < 0 || m_purchase_discount.doubleValue() > 1) {
				LoadPriceList.createErrMessage("dealproduct.err.invalid.purch.discount");
				return 0;
			}
		}

		if (m_cycle_discount != null) {
			if (m_cycle_discount.doubleValue() < 0 || m_cycle_discount.doubleValue() > 1) {
				LoadPriceList.createErrMessage("dealproduct.err.invalid.cycle.discount");
				return 0;
			}
		}

		if (m_usage_discount != null) {
			if (m_usage_discount.doubleValue() < 0 || m_usage_discount.doubleValue() > 1) {
				LoadPriceList.createErrMessage("dealproduct.err.invalid.usage.discount");
				return 0;
			}
		}

		return 1;
	}

	/**
	 * Validates the object, builds one product FList from the fields and appends it to inp's
	 * FldProducts array, creating the array if inp lacks it. A validation result of 0 or -1 is
	 * returned unchanged after the product name is appended to the message. An EBufException is
	 * reported, logged and rethrown rather than returned as 0.
	 */
	int addFlist(FList inp) throws  EBufException, IOException
	{
		// for invalid object append deal product name to error message
		int ret = 1;
		ret = validObject(inp);
		if (ret <= 0) {
			appendDealProductName();
			return ret;
		} 

		try
		{
			FList p = new FList();

			p.set(FldProdName.getInst(), m_prodname);
			p.set(FldCode.getInst(), m_prodcode);
			// Falls back to 1.0 when the quantity is null, which can happen when the FList
			// constructor reads a quantity field holding null.
			if (m_quantity != null) {
				p.set(FldQuantity.getInst(), m_quantity);
			} else {
				p.set(FldQuantity.getInst(), new BigDecimal("1.0"));
			}

			//purchase offset
			p.set(FldPurchaseStartOffset.getInst(), m_purchase_start_value);
			// Offsets and units are always written, with zeros for unset ones. This differs from
			// the XML writer, which omits zero offsets.
			p.set(FldPurchaseStartUnit.getInst(), m_purchase_start_unit);
			p.set(FldPurchaseEndOffset.getInst(), m_purchase_end_value);
			p.set(FldPurchaseEndUnit.getInst(), m_purchase_end_unit);
			if (m_purchase_discount != null ) {
				p.set(FldPurchaseDiscount.getInst(), m_purchase_discount);
			} else {
				// A null discount is still added as a field, set without a value, so the product
				// FList carries every discount field.
				p.set(FldPurchaseDiscount.getInst());
			}

			//cycle offset
			p.set(FldCycleStartOffset.getInst(), m_cycle_start_value);
			p.set(FldCycleStartUnit.getInst(), m_cycle_start_unit);
			p.set(FldCycleEndOffset.getInst(), m_cycle_end_value);
			p.set(FldCycleEndUnit.getInst(), m_cycle_end_unit);
			if (m_cycle_discount != null ) {
				p.set(FldCycleDiscount.getInst(), m_cycle_discount);
			}else {
				p.set(FldCycleDiscount.getInst());
			}

			//usage offset
			p.set(FldUsageStartOffset.getInst(), m_usage_start_value);
			p.set(FldUsageStartUnit.getInst(), m_usage_start_unit);
			p.set(FldUsageEndOffset.getInst(), m_usage_end_value);
			p.set(FldUsageEndUnit.getInst(), m_usage_end_unit);
			if (m_usage_discount != null ) {
				p.set(FldUsageDiscount.getInst(), m_usage_discount);
			}else {
				p.set(FldUsageDiscount.getInst());
			}

			p.set(FldStatus.getInst(), m_status);
			p.set(FldStatusFlags.getInst(), m_status_flag);

			// New entries go at the index equal to the array's current size. For example, an array
			// holding entries at 0 and 1 receives this product at 2.
			SparseArray productSubArray = null;
			int count = 0;
			if (inp.hasField(FldProducts.getInst())) {
				productSubArray = inp.get(FldProducts.getInst());
				count = productSubArray.getSize();

			} else {
				productSubArray = new SparseArray();
				count = 0;
			}
			productSubArray.add(count, p);
			// Setting the array back is needed when it was newly created above, because only then
			// does inp gain the products field.
			inp.set(FldProducts.getInst(), productSubArray);

		} catch (EBufException ebufExpt) {
			// The name is appended after the error message is created, so the queued message names
			// the failing product before the exception is rethrown.
			LoadPriceList.createErrMessage("dealproduct.err.create.flist.failed");
			appendDealProductName();
			DefaultLog.log(2, 
					"Can not create deal product flist" + m_prodname + ebufExpt.toString());
			throw ebufExpt;
		} 
		return 1;
	}

	/**
	 * Builds a productData element under rootElem. It writes status as an attribute and the other
	 * fields as child elements. It returns 0 if the tag key has no name, -1 if the name or code is
	 * missing, and 1 otherwise.
	 */
	int addToXMLDocument(Document xmldoc, Element rootElem)
	{
		Element dealproductNode;

		// The reverse lookup of PLKeyTable.findValue gives back the tag text that
		// parseDealProductData recognises, so output written here can be read back.
		String TagName = PLKeyTable.findKey(PLKeyTable.PLIST_KEY_DEAL_PRODUCTS); //"<productData "
		if (TagName == null) {
			return 0;
		}
		dealproductNode = xmldoc.createElement(TagName);

		//status
		if (m_status == 1 ) {
			PLWriteXML.addXMLAttribute(dealproductNode, PLKeyTable.PLIST_KEY_STATUS, "active"); // "<status "
		} else {
			PLWriteXML.addXMLAttribute(dealproductNode, PLKeyTable.PLIST_KEY_STATUS, "inactive"); // "<status "
		}

		// The newline text nodes only format the output. The reader skips them as #text nodes.
		dealproductNode.appendChild(xmldoc.createTextNode("\n")); 

		rootElem.appendChild(dealproductNode);
		rootElem.appendChild(xmldoc.createTextNode("\n")); 

		// These checks run after the element has already been attached to rootElem.
		if (m_prodname == null || m_prodname.length() == 0) {
			LoadPriceList.createErrMessage("dealproduct.err.require.name");
			appendDealProductName();
			return -1;
		}

		if (m_prodcode == null || m_prodcode.length() == 0) {
			LoadPriceList.createErrMessage("dealproduct.err.require.code");
			appendDealProductName();
			return -1;
		}

		PLWriteXML.addXMLElement(dealproductNode, PLKeyTable.PLIST_KEY_PRODUCT_NAME, m_prodname);
		PLWriteXML.addXMLElement(dealproductNode, PLKeyTable.PLIST_KEY_PRODUCT_CODE, m_prodcode);

		if (m_quantity != null) {
			PLWriteXML.addXMLDoubleElement(dealproductNode, PLKeyTable.PLIST_KEY_QUANTITY, m_quantity.doubleValue());
		}

		//purchase offset
		if (m_purchase_start_value != 0) {
			// A zero offset value is omitted together with its unit. Reading the output back
			// therefore leaves both at their default of 0.
			PLUtil.addXMLUnitElement(xmldoc, dealproductNode, PLKeyTable.PLIST_KEY_PURCH_START, m_purchase_start_value, m_purchase_start_unit);
		}

		if (m_purchase_end_value != 0) {
			PLUtil.addXMLUnitElement(xmldoc, dealproductNode, PLKeyTable.PLIST_KEY_PURCH_END, m_purchase_end_value, m_purchase_end_unit);
		}

		// Discounts are written as doubles, so BigDecimal scale is not kept in the XML.
		if (m_purchase_discount != null) {
			PLWriteXML.addXMLDoubleElement(dealproductNode, PLKeyTable.PLIST_KEY_PURCH_DISCNT, m_purchase_discount.doubleValue());
		}

		//cycle offset
		if (m_cycle_start_value != 0) {
			PLUtil.addXMLUnitElement(xmldoc, dealproductNode, PLKeyTable.PLIST_KEY_CYCLE_START, m_cycle_start_value, m_cycle_start_unit);
		}

		if (m_cycle_end_value != 0) {
			PLUtil.addXMLUnitElement(xmldoc, dealproductNode, PLKeyTable.PLIST_KEY_CYCLE_END, m_cycle_end_value, m_cycle_end_unit);
		}

		if (m_cycle_discount != null) {
			PLWriteXML.addXMLDoubleElement(dealproductNode, PLKeyTable.PLIST_KEY_CYCLE_DISCNT, m_cycle_discount.doubleValue());
		}

		//usage offset
		if (m_usage_start_value != 0) {
			PLUtil.addXMLUnitElement(xmldoc, dealproductNode, PLKeyTable.PLIST_KEY_USAGE_START, m_usage_start_value, m_usage_start_unit);
		}

		if (m_usage_end_value != 0) {
			PLUtil.addXMLUnitElement(xmldoc, dealproductNode, PLKeyTable.PLIST_KEY_USAGE_END, m_usage_end_value, m_usage_end_unit);
		}

		if (m_usage_discount != null) {
			PLWriteXML.addXMLDoubleElement(dealproductNode, PLKeyTable.PLIST_KEY_USAGE_DISCNT, m_usage_discount.doubleValue());
		}

		// Flags are written only when status is 2. For an active product, any stored flag value is
		// dropped from the XML.
		if (m_status == 2) {	// flag is only valid for inactive
			PLWriteXML.addXMLIntElement(dealproductNode, PLKeyTable.PLIST_KEY_STATUS_FLAG, m_status_flag);
		}

		return 1;
	}

	/**
	 * Overwrites only the offset and unit fields present in inp, so missing ones keep their
	 * current values, normally init's zeros. Discounts are not handled here and are read by the
	 * constructor.
	 */
	private void getValidityDatesFromFlist(FList inp) throws EBufException
	{
		if (inp.hasField(FldPurchaseStartOffset.getInst())) {
			m_purchase_start_value = inp.get(FldPurchaseStartOffset.getInst());
		}
		if (inp.hasField(FldPurchaseStartUnit.getInst())) {
			m_purchase_start_unit = inp.get(FldPurchaseStartUnit.getInst());
		}
		if (inp.hasField(FldPurchaseEndOffset.getInst())) {
			m_purchase_end_value = inp.get(FldPurchaseEndOffset.getInst());
		}
		if (inp.hasField(FldPurchaseEndUnit.getInst())) {
			m_purchase_end_unit = inp.get(FldPurchaseEndUnit.getInst());
		}
		if (inp.hasField(FldCycleStartOffset.getInst())) {
			m_cycle_start_value = inp.get(FldCycleStartOffset.getInst());
		}
		if (inp.hasField(FldCycleStartUnit.getInst())) {
			m_cycle_start_unit = inp.get(FldCycleStartUnit.getInst());
		}
		if (inp.hasField(FldCycleEndOffset.getInst())) {
			m_cycle_end_value = inp.get(FldCycleEndOffset.getInst());
		}
		if (inp.hasField(FldCycleEndUnit.getInst())) {
			m_cycle_end_unit = inp.get(FldCycleEndUnit.getInst());
		}
		if (inp.hasField(FldUsageStartOffset.getInst())) {
			m_usage_start_value = inp.get(FldUsageStartOffset.getInst());
		}
		if (inp.hasField(FldUsageStartUnit.getInst())) {
			m_usage_start_unit = inp.get(FldUsageStartUnit.getInst());
		}
		if (inp.hasField(FldUsageEndOffset.getInst())) {
			m_usage_end_value = inp.get(FldUsageEndOffset.getInst());
		}
		if (inp.hasField(FldUsageEndUnit.getInst())) {
			m_usage_end_unit = inp.get(FldUsageEndUnit.getInst());
		}
	}

	/**
	 * Delegates the computation to PLValidityDates, then reuses the plain copy method on the FList
	 * it returns. Both modes therefore fill the same twelve fields.
	 */
	private void calcValidityDates(FList f) throws EBufException
	{
		getValidityDatesFromFlist(PLValidityDates.calcValidityDates(f));
	}
}
