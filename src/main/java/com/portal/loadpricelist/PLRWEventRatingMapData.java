/*
 * Holds one event rating map of a price list and moves it between three forms: a pricing FList
 * read together with a list of rate plan FLists, an XML element parsed from a DOM tree, and two
 * outputs. The outputs are a usage map FList appended to a caller's FList and an XML element added
 * to a document. The constructors and parsers fill the same fields, and addFlist or
 * addToXMLDocument later read them back, so either input can feed either output. Methods report
 * positive for success and zero or negative for failure, setting an error message through
 * LoadPriceList and appending this map's event type to it.
 */
package com.portal.loadpricelist;

import com.portal.pcm.DefaultLog;
import com.portal.pcm.EBufException;
import com.portal.pcm.FList;
import com.portal.pcm.SparseArray;
import com.portal.pcm.fields.FldCode;
import com.portal.pcm.fields.FldEventType;
import com.portal.pcm.fields.FldFlags;
import com.portal.pcm.fields.FldIncrQuantity;
import com.portal.pcm.fields.FldIncrUnit;
import com.portal.pcm.fields.FldMinQuantity;
import com.portal.pcm.fields.FldMinUnit;
import com.portal.pcm.fields.FldName;
import com.portal.pcm.fields.FldRatePlanCode;
import com.portal.pcm.fields.FldRatePlanName;
import com.portal.pcm.fields.FldRatePlanSelector;
import com.portal.pcm.fields.FldRoundingMode;
import com.portal.pcm.fields.FldRumName;
import com.portal.pcm.fields.FldTimezoneMode;
import com.portal.pcm.fields.FldTodMode;
import com.portal.pcm.fields.FldUsageMap;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Integer fields hold codes that the parser and the XML writer translate in matching pairs, so a
 * value read from XML and written back keeps its word unless it was unknown.
 */
class PLRWEventRatingMapData {

	/**
	 * Bit flags combined with OR into m_flags; for example, both set gives 3.
	 */
	private static final int RATE_INACTIVE_PRODUCT = 1;

	private static final int RATE_CANCELLED_PRODUCT = 2;

	/**
	 * Event types starting with this prefix only copy rate plan name and code in the FList
	 * constructor, with no rate plan lookup.
	 */
	private static final String ROLLOVER_START_NAME = "/event/billing/cycle/rollover";

	/**
	 * validObject rejects this event type unless the unit of measure is exactly RUM_FOLD.
	 */
	private static final String CYCLE_FOLD = "/event/billing/cycle/fold";

	private static final String RUM_FOLD = "Fold";

	private String m_event_type;

	private String m_rum_name;

	private BigDecimal m_min_quantity;

	private BigDecimal m_incr_quantity;

	/**
	 * Codes: 0 start_time, 1 end_time, 2 timed.
	 */
	private int m_tod_mode;

	/**
	 * Codes: 0 event, 1 server, 2 any other word, which is written back as account; init sets 1.
	 */
	private int m_timezone_mode;

	/**
	 * Codes for both unit fields: second 1, minute 2, hour 3, day 4, byte 11, kilobyte 12,
	 * megabyte 13, gigabyte 14, and 0 for anything else, written back as none.
	 */
	private int m_min_unit;

	private int m_incr_unit;

	/**
	 * Codes: 1 up, 2 down, 0 otherwise, written back as nearest.
	 */
	private int m_rounding_rule;

	private String m_rate_plan_name;

	private String m_rate_plan_code;

	/**
	 * When set, the selector writes its own rate plan data and m_rate_plan_name and
	 * m_rate_plan_code are not output.
	 */
	private PLRWRatePlanSelectorData m_rate_plan_selector;

	/**
	 * PLRWRatePlanData entries; init makes this a new empty Vector, so it is never null and
	 * addElement needs no check.
	 */
	private Vector m_ratePlans;

	private int m_flags;

	/**
	 * When equal to LoadPriceList.PLIST_PARTIAL_UPDATE, validObject skips every check.
	 */
	private int partial_update;

	/**
	 * Used before parseEventRatingMapData fills the fields from XML.
	 */
	PLRWEventRatingMapData() {
		init();
	}

	PLRWEventRatingMapData(int partialUpdate) {
		init();
		partial_update = partialUpdate;
	}

	/**
	 * Copies only the fields present in inFlist; absent ones keep the init defaults, so timezone
	 * mode stays 1 and the quantities stay null. Rate plans are then resolved from rateplanList
	 * unless the event type is a rollover.
	 */
	PLRWEventRatingMapData(FList inFlist, SparseArray rateplanList) {
		init();
		try {
			if (inFlist.hasField(FldEventType.getInst())) {
				m_event_type = inFlist.get(FldEventType.getInst());
			}
			if (inFlist.hasField(FldRumName.getInst())) {
				m_rum_name = inFlist.get(FldRumName.getInst());
			}
			if (inFlist.hasField(FldMinQuantity.getInst())) {
				m_min_quantity = inFlist.get(FldMinQuantity.getInst());
			}
			if (inFlist.hasField(FldIncrQuantity.getInst())) {
				m_incr_quantity = inFlist.get(FldIncrQuantity.getInst());
			}
			if (inFlist.hasField(FldTodMode.getInst())) {
				m_tod_mode = inFlist.get(FldTodMode.getInst());
			}
			if (inFlist.hasField(FldTimezoneMode.getInst())) {
				m_timezone_mode = inFlist.get(FldTimezoneMode.getInst());
			}
			if (inFlist.hasField(FldMinUnit.getInst())) {
				m_min_unit = inFlist.get(FldMinUnit.getInst());
			}
			if (inFlist.hasField(FldIncrUnit.getInst())) {
				m_incr_unit = inFlist.get(FldIncrUnit.getInst());
			}
			if (inFlist.hasField(FldRoundingMode.getInst())) {
				m_rounding_rule = inFlist.get(FldRoundingMode.getInst());
			}
			if (inFlist.hasField(FldFlags.getInst())) {
				m_flags = inFlist.get(FldFlags.getInst());
			}
			// Rollover maps need no rate plan list, so rateplanList may be null here.
			if ((m_event_type != null) && m_event_type.startsWith(ROLLOVER_START_NAME)) {
				if (inFlist.hasField(FldRatePlanName.getInst())) {
					m_rate_plan_name = inFlist.get(FldRatePlanName.getInst());
				}
				if (inFlist.hasField(FldRatePlanCode.getInst())) {
					m_rate_plan_code = inFlist.get(FldRatePlanCode.getInst());
				}
				return;
			}
			// The scalar fields already copied stay set, so the object is still usable after this
			// error.
			if (rateplanList == null) {
				LoadPriceList.createErrMessage("eventratingmap.err.require.rateplan.name");
				appendEventRatingMapEventType();
				return;
			}
			Enumeration e = null;
			String rate_plan_code = null;
			if (inFlist.hasField(FldRatePlanSelector.getInst())) {
				// The selector constructor fills this two-slot array; only slot 0 becomes the rate
				// plan list, and name and code are not read on this path.
				Vector[] ratePlans = new Vector[2];
				FList ratePlanSelector = (FList) inFlist.get(FldRatePlanSelector.getInst());
				m_rate_plan_selector = new PLRWRatePlanSelectorData(ratePlanSelector, ratePlans, rateplanList);
				m_ratePlans = ratePlans[0];
			} else {
				if (inFlist.hasField(FldRatePlanName.getInst())) {
					m_rate_plan_name = inFlist.get(FldRatePlanName.getInst());
				}
				if (inFlist.hasField(FldRatePlanCode.getInst())) {
					m_rate_plan_code = inFlist.get(FldRatePlanCode.getInst());
				}
				// find the rateplan
				if ((m_rate_plan_name != null) && (m_rate_plan_name.length() > 0)) {
					// Scans every entry of rateplanList and adds each matching plan, so several
					// plans sharing a name are all added. With code A given: a plan (N, A) is
					// taken, (N, no code) is taken, and (N, B) is skipped.
					FList rateplan;
					e = rateplanList.getKeyEnumerator();
					Integer index = null;
					while (e.hasMoreElements()) {
						index = (Integer) e.nextElement();
						rateplan = rateplanList.elementAt(index);
						if (rateplan.hasField(FldName.getInst())) {
							String planName = rateplan.get(FldName.getInst());
							// Reset for each plan so a code read from an earlier plan does not
							// carry over to one without FldCode.
							rate_plan_code = null;
							if (rateplan.hasField(FldCode.getInst())) {
								rate_plan_code = rateplan.get(FldCode.getInst());
							}
							// With a code given, a plan of that name is taken when its code matches or it has none.
							if ((m_rate_plan_code != null) && (m_rate_plan_code.length() > 0)) {
								if ((planName.equals(m_rate_plan_name)) && (rate_plan_code != null) && rate_plan_code.equals(m_rate_plan_code)) {
									PLRWRatePlanData ratePlan = new PLRWRatePlanData(rateplan);
									m_ratePlans.addElement(ratePlan);
								} else if (planName.equals(m_rate_plan_name) && (rate_plan_code == null)) {
									PLRWRatePlanData ratePlan = new PLRWRatePlanData(rateplan);
									m_ratePlans.addElement(ratePlan);
								}
							} else {
								// Without a code, every plan with the name is taken whatever its
								// code.
								if ((planName.equals(m_rate_plan_name))) {
									PLRWRatePlanData ratePlan = new PLRWRatePlanData(rateplan);
									m_ratePlans.addElement(ratePlan);
								}
							}
						}
					}
				} else if (((m_rate_plan_name == null) || (m_rate_plan_name.length() == 0)) && (m_event_type != null)) {
					// With no name, plans are matched by exact event type; plans lacking
					// FldEventType are skipped, and a null event type adds nothing.
					FList rateplan;
					e = rateplanList.getKeyEnumerator();
					Integer index = null;
					while (e.hasMoreElements()) {
						index = (Integer) e.nextElement();
						rateplan = rateplanList.elementAt(index);
						if (rateplan.hasField(FldEventType.getInst()) && rateplan.get(FldEventType.getInst()).equals(m_event_type)) {
							PLRWRatePlanData ratePlan = new PLRWRatePlanData(rateplan);
							m_ratePlans.addElement(ratePlan);
						}
					}
				}
			}
		} catch (EBufException e) {
			// Fields and plans read before the failing get remain set.
			LoadPriceList.createErrMessage("eventratingmap.err.construct.create.fail");
			appendEventRatingMapEventType();
		}
	}

	private void init() {
		m_event_type = null;
		m_rum_name = null;
		m_min_quantity = null;
		m_incr_quantity = null;
		m_flags = 0;
		partial_update = 0;
		m_tod_mode = 0;
		// Default of 1 means server, which is also what the XML writer emits for any unknown code.
		m_timezone_mode = 1;
		m_min_unit = 0;
		m_incr_unit = 0;
		m_rounding_rule = 0;
		m_rate_plan_selector = null;
		m_rate_plan_name = null;
		m_rate_plan_code = null;
		m_ratePlans = new Vector();
	}

	private void appendEventRatingMapEventType() {
		// String concatenation turns a null event type into the text "null".
		LoadPriceList.appendErrMessage("eventratingmap.string", ": " + m_event_type);
	}

	/**
	 * Returns 0 for a null node or a null name; a node with another name is ignored and 1 is
	 * returned. Attributes are read first, then child nodes, through the same per-node switch,
	 * stopping at the first result of zero or less.
	 */
	int parseEventRatingMapData(Node eventRatingMapNode, int level) {
		int ret = 1;
		Node node = null;
		if (eventRatingMapNode == null) {
			return 0;
		}
		if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP) {
			PLReadXML.dumpNodeInfo(eventRatingMapNode, level);
		}
		String nodeName = eventRatingMapNode.getNodeName();
		if (nodeName == null) {
			return 0;
		}
		switch (PLKeyTable.findValue(nodeName)) {
			case PLKeyTable.PLIST_KEY_EVENT_RATING_MAPS: { // event rating map tag
				ret = parseEventRatingMapAttr(eventRatingMapNode, level);
				if (ret <= 0) {
					appendEventRatingMapEventType();
					return ret;
				}
				if (eventRatingMapNode.hasChildNodes()) {
					NodeList nodeList = eventRatingMapNode.getChildNodes();
					int len = nodeList.getLength();
					for (int i = 0; i < len; i++) {
						node = nodeList.item(i);
						// Children are passed at the same level while attributes get level + 1.
						ret = parseEventRatingMapNode(node, level);
						if (ret <= 0) {
							appendEventRatingMapEventType();
							return ret;
						}
					}
				}
				break;
			}
			default:
				break;
		}
		return ret;
	}

	/**
	 * Each attribute goes through the same switch as a child element, so an attribute and a child
	 * of the same name set the same field, and the child, read later, wins.
	 */
	private int parseEventRatingMapAttr(Node eventRatingMapNode, int level) {
		Node node = null;
		int ret = 1;
		NamedNodeMap attrList = eventRatingMapNode.getAttributes();
		if (attrList != null) {
			int len = attrList.getLength();
			for (int i = 0; i < len; i++) {
				node = attrList.item(i);
				ret = parseEventRatingMapNode(node, level + 1);
				if (ret <= 0) {
					return ret;
				}
			}
		}
		return ret;
	}

	/**
	 * Returns 1 for every node except a nested rate plan whose parse fails, whose result is passed
	 * up.
	 */
	private int parseEventRatingMapNode(Node eventRatingMapNode, int level) {
		int ret = 1;
		if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP) {
			PLReadXML.dumpNodeInfo(eventRatingMapNode, level);
		}

		if (eventRatingMapNode.getNodeName() == null) {
			return ret;
		}

		switch (PLKeyTable.findValue(eventRatingMapNode.getNodeName())) {
			case PLKeyTable.PLIST_KEY_EVENT_TYPE: // event type
				m_event_type = PLReadXML.getPriceListNodeValue(eventRatingMapNode);
				break;
			case PLKeyTable.PLIST_KEY_RUM_NAME: // unit of measure
				m_rum_name = PLReadXML.getPriceListNodeValue(eventRatingMapNode);
				break;
			case PLKeyTable.PLIST_KEY_MIN_QUANTITY: // minimum quantity
				// The BigDecimal constructor throws NumberFormatException for text that is not a
				// decimal number; nothing here catches it.
				m_min_quantity = new BigDecimal(PLReadXML.getPriceListNodeValue(eventRatingMapNode));
				break;
			case PLKeyTable.PLIST_KEY_INCR_QUANTITY: // increment quantity
				m_incr_quantity = new BigDecimal(PLReadXML.getPriceListNodeValue(eventRatingMapNode));
				break;
			case PLKeyTable.PLIST_KEY_INCR_UNIT: // increment unit
				// Compares the raw node value, not getPriceListNodeValue; for example, kilobyte
				// gives 12 and an unrecognised word gives 0.
				if (eventRatingMapNode.getNodeValue().equals("second")) {
					m_incr_unit = 1;
				} else if (eventRatingMapNode.getNodeValue().equals("minute")) {
					m_incr_unit = 2;
				} else if (eventRatingMapNode.getNodeValue().equals("hour")) {
					m_incr_unit = 3;
				} else if (eventRatingMapNode.getNodeValue().equals("byte")) {
					m_incr_unit = 11;
				} else if (eventRatingMapNode.getNodeValue().equals("day")) {
					m_incr_unit = 4;
				} else if (eventRatingMapNode.getNodeValue().equals("kilobyte")) {
					m_incr_unit = 12;
				} else if (eventRatingMapNode.getNodeValue().equals("megabyte")) {
					m_incr_unit = 13;
				} else if (eventRatingMapNode.getNodeValue().equals("gigabyte")) {
					m_incr_unit = 14;
				} else {
					m_incr_unit = 0;
				}
				break;
			case PLKeyTable.PLIST_KEY_MIN_UNIT: // minimum unit
				if (eventRatingMapNode.getNodeValue().equals("second")) {
					m_min_unit = 1;
				} else if (eventRatingMapNode.getNodeValue().equals("minute")) {
					m_min_unit = 2;
				} else if (eventRatingMapNode.getNodeValue().equals("hour")) {
					m_min_unit = 3;
				} else if (eventRatingMapNode.getNodeValue().equals("byte")) {
					m_min_unit = 11;
				} else if (eventRatingMapNode.getNodeValue().equals("day")) {
					m_min_unit = 4;
				} else if (eventRatingMapNode.getNodeValue().equals("kilobyte")) {
					m_min_unit = 12;
				} else if (eventRatingMapNode.getNodeValue().equals("megabyte")) {
					m_min_unit = 13;
				} else if (eventRatingMapNode.getNodeValue().equals("gigabyte")) {
					m_min_unit = 14;
				} else {
					m_min_unit = 0;
				}
				break;
			case PLKeyTable.PLIST_KEY_ROUNDING_RULE: // rounding rule
				// Any word other than up or down gives 0.
				if (eventRatingMapNode.getNodeValue().equals("up")) {
					m_rounding_rule = 1;
				} else if (eventRatingMapNode.getNodeValue().equals("down")) {
					m_rounding_rule = 2;
				} else {
					m_rounding_rule = 0;
				}
				break;
			case PLKeyTable.PLIST_KEY_RATE_PLAN_SELECTOR: // rate plan selector
				// A second selector node replaces the earlier selector.
				m_rate_plan_selector = new PLRWRatePlanSelectorData();
				m_rate_plan_selector.parseRatePlanSelectorData(eventRatingMapNode, level + 1);
				break;
			case PLKeyTable.PLIST_KEY_RATE_PLAN_NAME: // rate plan name
				m_rate_plan_name = PLReadXML.getPriceListNodeValue(eventRatingMapNode);
				break;
			case PLKeyTable.PLIST_KEY_RATE_PLAN_CODE: // rate plan code
				m_rate_plan_code = PLReadXML.getPriceListNodeValue(eventRatingMapNode);
				break;
			case PLKeyTable.PLIST_KEY_RATE_PLANS: { // rate plan
				// The plan is added only after it parses successfully; otherwise its failing
				// result ends this node's parse.
				PLRWRatePlanData ratePlan = new PLRWRatePlanData();
				ret = ratePlan.parseRatePlanData(eventRatingMapNode, level + 1);
				if (ret <= 0) {
					return ret;
				}
				m_ratePlans.addElement(ratePlan);
				break;
			}
			case PLKeyTable.PLIST_KEY_TOD_MODE: // time of day mode
				if (eventRatingMapNode.getNodeValue().equals("end_time")) {
					m_tod_mode = 1;
				} else if (eventRatingMapNode.getNodeValue().equals("timed")) {
					m_tod_mode = 2;
				} else {
					m_tod_mode = 0;
				}
				break;
			case PLKeyTable.PLIST_KEY_TIMEZONE_MODE: // timezone mode
				// Anything other than event or server becomes 2.
				if (eventRatingMapNode.getNodeValue().equals("event")) {
					m_timezone_mode = 0;
				} else if (eventRatingMapNode.getNodeValue().equals("server")) {
					m_timezone_mode = 1;
				} else {
					m_timezone_mode = 2;
				}
				break;
			case PLKeyTable.PLIST_KEY_FLAG: // flags
				String flags = eventRatingMapNode.getNodeValue();
				// Substring tests on the whole value, so "rate_inactive not_rate_cancelled" sets
				// both bits, giving 3; bits are only ever added, never cleared.
				if (flags.indexOf("rate_inactive") >= 0) {
					m_flags |= RATE_INACTIVE_PRODUCT;
				}
				if (flags.indexOf("not_rate_cancelled") >= 0) {
					m_flags |= RATE_CANCELLED_PRODUCT;
				}
				break;
			// Text nodes between elements carry nothing for this map.
			case PLKeyTable.PLIST_KEY_XMLTEXT:
				break;
			default:
				if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP) {
					PLReadXML.dumpUnknownTagNode(eventRatingMapNode);
				}
				break;
		}
		return ret;
	}

	/**
	 * Checks in order: event type non-empty, event type known, unit of measure non-empty, unit
	 * matching the event type, and the fold rule. The first failure returns 0.
	 */
	private int validObject(FList inFlist) {
		if (partial_update == LoadPriceList.PLIST_PARTIAL_UPDATE) {
			return 1;
		}
		if ((m_event_type == null) || (m_event_type.length() == 0)) {
			LoadPriceList.createErrMessage("eventratingmap.err.require.event.type");
			return 0;
		}
		if (!PLReadXML.isValidEventType(m_event_type)) {
			return 0;
		}
		if ((m_rum_name == null) || (m_rum_name.length() == 0)) {
			LoadPriceList.createErrMessage("eventratingmap.err.require.rum.name");
			return 0;
		}
		if (!PLReadXML.isMatchRumEventType(m_event_type, m_rum_name)) {
			return 0;
		}
		// For example, the fold event type with a unit of measure other than RUM_FOLD fails here.
		if (m_event_type.equals(CYCLE_FOLD) && !m_rum_name.equals(RUM_FOLD)) {
			LoadPriceList.createErrMessage("eventratingmap.err.invalid.rum.name");
			return 0;
		}
		return 1;

	}

	/**
	 * Validates, builds one usage map FList from the fields, selector and rate plans, then appends
	 * it to inFlist's FldUsageMap array. An EBufException is logged and rethrown; otherwise it
	 * returns 1 or the first non-positive result.
	 */
	int addFlist(FList inFlist) throws EBufException, IOException {
		FList usageMapFlist = null;
		int ret = 1;
		int pos = 0;

		if ((ret = validObject(inFlist)) <= 0) {
			appendEventRatingMapEventType();
			return ret;
		}
		try {
			usageMapFlist = new FList();
			PLRWRatePlanData ratePlan;
			Enumeration e = null;
			// Event type, unit of measure, modes, units, rounding and flags are always set; the
			// quantities only when not null.
			usageMapFlist.set(FldEventType.getInst(), m_event_type);
			usageMapFlist.set(FldRumName.getInst(), m_rum_name);
			usageMapFlist.set(FldTodMode.getInst(), m_tod_mode);
			usageMapFlist.set(FldTimezoneMode.getInst(), m_timezone_mode);
			if (m_min_quantity != null) {
				usageMapFlist.set(FldMinQuantity.getInst(), m_min_quantity);
			}
			if (m_incr_quantity != null) {
				usageMapFlist.set(FldIncrQuantity.getInst(), m_incr_quantity);
			}
			usageMapFlist.set(FldMinUnit.getInst(), m_min_unit);
			usageMapFlist.set(FldIncrUnit.getInst(), m_incr_unit);
			usageMapFlist.set(FldRoundingMode.getInst(), m_rounding_rule);
			usageMapFlist.set(FldFlags.getInst(), m_flags);
			// The selector writes its own fields into the usage map; name and code are written
			// only without it.
			if (m_rate_plan_selector != null) {
				ret = m_rate_plan_selector.addFlist(usageMapFlist, inFlist);
				if (ret <= 0) {
					appendEventRatingMapEventType();
					return ret;
				}
			} else {
				if (m_rate_plan_name != null) {
					usageMapFlist.set(FldRatePlanName.getInst(), m_rate_plan_name);
				}
				if (m_rate_plan_code != null) {
					usageMapFlist.set(FldRatePlanCode.getInst(), m_rate_plan_code);
				}
			}
			// Each plan adds itself under usageMapFlist; a failure returns before the usage map is
			// attached, leaving inFlist without it.
			e = m_ratePlans.elements();
			while (e.hasMoreElements()) {
				ratePlan = (PLRWRatePlanData) e.nextElement();
				ret = ratePlan.addFlist(usageMapFlist, inFlist);
				if (ret <= 0) {
					appendEventRatingMapEventType();
					return ret;
				}

			}
			SparseArray usageMapList = null;
			pos = 0;
			// Appends after existing entries; for example, an array of size 3 gets the new map at
			// index 3, and a missing array starts at index 0.
			if (inFlist.hasField(FldUsageMap.getInst())) {
				usageMapList = (SparseArray) inFlist.get(FldUsageMap.getInst());
				pos = usageMapList.getSize();
			} else {
				usageMapList = new SparseArray();
			}
			usageMapList.add(pos, usageMapFlist);
			// Stores the array back so a newly created one becomes part of inFlist.
			inFlist.set(FldUsageMap.getInst(), usageMapList);
		} catch (EBufException e) {
			LoadPriceList.createErrMessage("eventratingmap.err.create.flist.fail");
			appendEventRatingMapEventType();
			DefaultLog.log(2, "Can not create usage map flist" + e.toString());
			throw e;
		}
		return ret;
	}

	/***********************************************************************
	 *
	 * The logic for this function is straight-forward: find the tag and
	 * corresponding value to build the elements.
	 *
	 ***********************************************************************/

	int addToXMLDocument(Document XMLDoc, Element XMLNodeMapList, Element XMLRoot) {
		// Writes attributes first and attaches the element to XMLNodeMapList before checking event
		// type and unit of measure. A failure returning -1 therefore leaves a partial element in
		// the document.
		int ret = 1;
		String tag = PLKeyTable.findKey(PLKeyTable.PLIST_KEY_EVENT_RATING_MAPS);
		String str = null;
		if (tag == null) {
			return 0;
		}
		Element XMLNode = XMLDoc.createElement(tag);

		if (m_tod_mode == 1) {
			PLWriteXML.addXMLAttribute(XMLNode, PLKeyTable.PLIST_KEY_TOD_MODE, "end_time");
		} else if (m_tod_mode == 2) {
			PLWriteXML.addXMLAttribute(XMLNode, PLKeyTable.PLIST_KEY_TOD_MODE, "timed");
		} else {
			// Code 0 and any unknown code are written as start_time.
			PLWriteXML.addXMLAttribute(XMLNode, PLKeyTable.PLIST_KEY_TOD_MODE, "start_time");
		}

		if (m_timezone_mode == 0) {
			PLWriteXML.addXMLAttribute(XMLNode, PLKeyTable.PLIST_KEY_TIMEZONE_MODE, "event");
		} else if (m_timezone_mode == 2) {
			PLWriteXML.addXMLAttribute(XMLNode, PLKeyTable.PLIST_KEY_TIMEZONE_MODE, "account");
		} else {
			// Code 1 and any unknown code are written as server.
			PLWriteXML.addXMLAttribute(XMLNode, PLKeyTable.PLIST_KEY_TIMEZONE_MODE, "server");
		}
		if (m_min_unit == 1) {
			PLWriteXML.addXMLAttribute(XMLNode, PLKeyTable.PLIST_KEY_MIN_UNIT, "second");
		} else if (m_min_unit == 2) {
			PLWriteXML.addXMLAttribute(XMLNode, PLKeyTable.PLIST_KEY_MIN_UNIT, "minute");
		} else if (m_min_unit == 3) {
			PLWriteXML.addXMLAttribute(XMLNode, PLKeyTable.PLIST_KEY_MIN_UNIT, "hour");
		} else if (m_min_unit == 4) {
			PLWriteXML.addXMLAttribute(XMLNode, PLKeyTable.PLIST_KEY_MIN_UNIT, "day");
		} else if (m_min_unit == 11) {
			PLWriteXML.addXMLAttribute(XMLNode, PLKeyTable.PLIST_KEY_MIN_UNIT, "byte");
		} else if (m_min_unit == 12) {
			PLWriteXML.addXMLAttribute(XMLNode, PLKeyTable.PLIST_KEY_MIN_UNIT, "kilobyte");
		} else if (m_min_unit == 13) {
			PLWriteXML.addXMLAttribute(XMLNode, PLKeyTable.PLIST_KEY_MIN_UNIT, "megabyte");
		} else if (m_min_unit == 14) {
			PLWriteXML.addXMLAttribute(XMLNode, PLKeyTable.PLIST_KEY_MIN_UNIT, "gigabyte");
		} else {
			PLWriteXML.addXMLAttribute(XMLNode, PLKeyTable.PLIST_KEY_MIN_UNIT, "none");
		}
		if (m_incr_unit == 1) {
			PLWriteXML.addXMLAttribute(XMLNode, PLKeyTable.PLIST_KEY_INCR_UNIT, "second");
		} else if (m_incr_unit == 2) {
			PLWriteXML.addXMLAttribute(XMLNode, PLKeyTable.PLIST_KEY_INCR_UNIT, "minute");
		} else if (m_incr_unit == 3) {
			PLWriteXML.addXMLAttribute(XMLNode, PLKeyTable.PLIST_KEY_INCR_UNIT, "hour");
		} else if (m_incr_unit == 11) {
			PLWriteXML.addXMLAttribute(XMLNode, PLKeyTable.PLIST_KEY_INCR_UNIT, "byte");
		} else if (m_incr_unit == 4) {
			PLWriteXML.addXMLAttribute(XMLNode, PLKeyTable.PLIST_KEY_INCR_UNIT, "day");
		} else if (m_incr_unit == 12) {
			PLWriteXML.addXMLAttribute(XMLNode, PLKeyTable.PLIST_KEY_INCR_UNIT, "kilobyte");
		} else if (m_incr_unit == 13) {
			PLWriteXML.addXMLAttribute(XMLNode, PLKeyTable.PLIST_KEY_INCR_UNIT, "megabyte");
		} else if (m_incr_unit == 14) {
			PLWriteXML.addXMLAttribute(XMLNode, PLKeyTable.PLIST_KEY_INCR_UNIT, "gigabyte");
		} else {
			PLWriteXML.addXMLAttribute(XMLNode, PLKeyTable.PLIST_KEY_INCR_UNIT, "none");
		}

		if (m_rounding_rule == 1) {
			PLWriteXML.addXMLAttribute(XMLNode, PLKeyTable.PLIST_KEY_ROUNDING_RULE, "up");
		} else if (m_rounding_rule == 2) {
			PLWriteXML.addXMLAttribute(XMLNode, PLKeyTable.PLIST_KEY_ROUNDING_RULE, "down");
		} else {
			PLWriteXML.addXMLAttribute(XMLNode, PLKeyTable.PLIST_KEY_ROUNDING_RULE, "nearest");
		}

		// Set the flags
		if ((m_flags & RATE_INACTIVE_PRODUCT) == RATE_INACTIVE_PRODUCT) {
			str = new String("rate_inactive");
		}
		if ((m_flags & RATE_CANCELLED_PRODUCT) == RATE_CANCELLED_PRODUCT) {
			if (str == null) {
				str = new String("not_rate_cancelled");
			} else {
				str = str.concat(" not_rate_cancelled");
			}
		}
		if (str != null) {
			PLWriteXML.addXMLAttribute(XMLNode, PLKeyTable.PLIST_KEY_FLAG, str);
		}

		// Newline text nodes only lay out the written XML.
		XMLNode.appendChild(XMLDoc.createTextNode("\n"));
		XMLNodeMapList.appendChild(XMLNode);
		XMLNodeMapList.appendChild(XMLDoc.createTextNode("\n"));

		// Required here even in partial-update mode, since this path does not call validObject.
		if ((m_event_type != null) && (m_event_type.length() != 0)) {

			PLWriteXML.addXMLElement(XMLNode, PLKeyTable.PLIST_KEY_EVENT_TYPE, m_event_type);
		} else {
			LoadPriceList.createErrMessage("eventratingmap.err.require.event.type");
			appendEventRatingMapEventType();
			return -1;

		}
		if ((m_rum_name != null) && (m_rum_name.length() != 0)) {

			PLWriteXML.addXMLElement(XMLNode, PLKeyTable.PLIST_KEY_RUM_NAME, m_rum_name);
		} else {
			LoadPriceList.createErrMessage("eventratingmap.err.require.rum.name");
			appendEventRatingMapEventType();
			return -1;

		}
		if (m_min_quantity != null) {
			// Written through doubleValue, so digits beyond double precision are lost.
			PLWriteXML.addXMLDoubleElement(XMLNode, PLKeyTable.PLIST_KEY_MIN_QUANTITY, m_min_quantity.doubleValue());
		}
		if (m_incr_quantity != null) {
			PLWriteXML.addXMLDoubleElement(XMLNode, PLKeyTable.PLIST_KEY_INCR_QUANTITY, m_incr_quantity.doubleValue());
		}

		if (m_rate_plan_selector != null) {
			ret = m_rate_plan_selector.addToXMLDocument(XMLDoc, XMLNode);
			if (ret <= 0) {
				appendEventRatingMapEventType();
				return ret;
			}
		} else {
			if ((m_rate_plan_name != null) && (m_rate_plan_name.length() > 0)) {
				PLWriteXML.addXMLElement(XMLNode, PLKeyTable.PLIST_KEY_RATE_PLAN_NAME, m_rate_plan_name);
			}
			if ((m_rate_plan_code != null) && (m_rate_plan_code.length() > 0)) {
				PLWriteXML.addXMLElement(XMLNode, PLKeyTable.PLIST_KEY_RATE_PLAN_CODE, m_rate_plan_code);
			}
		}

		Enumeration e = null;
		PLRWRatePlanData rateplan = null;
		e = m_ratePlans.elements();
		while (e.hasMoreElements()) {
			rateplan = (PLRWRatePlanData) e.nextElement();
			ret = rateplan.addToXMLDocument(XMLDoc, XMLNode);
			if (ret <= 0) {
				appendEventRatingMapEventType();
				return ret;
			}
		}
		// m_event_type is known non-null here because the earlier check returned otherwise;
		// m_rate_plan_name may still be null.
		if ((PLDBOperation.xmlFileName != null) && m_event_type.startsWith("/event/delayed/")) {
			PLWriteXML.addIfwRateplanElement(XMLRoot, m_rate_plan_name);

		}

		return ret;
	}
}
