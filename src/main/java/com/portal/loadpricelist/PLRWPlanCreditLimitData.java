/*
 * Holds one plan credit limit for a single resource and moves it between three forms: an FList
 * read back from the database, a price-list XML node, and a LIMIT array entry built for writing.
 * The FList constructor and parsePlanCreditLimitData fill the same fields. addFlist checks them
 * and stores them under the caller's FList keyed by resource id, and addToXMLDocument writes them
 * back out as XML. Errors are recorded through LoadPriceList messages followed by the resource id,
 * and the int results mean success at 1 or more and failure at 0 or less.
 */
package com.portal.loadpricelist;

import com.portal.pcm.DefaultLog;
import com.portal.pcm.EBufException;
import com.portal.pcm.FList;
import com.portal.pcm.SparseArray;
import com.portal.pcm.fields.FldAmount;
import com.portal.pcm.fields.FldCreditFloor;
import com.portal.pcm.fields.FldCreditLimit;
import com.portal.pcm.fields.FldCreditThresholds;
import com.portal.pcm.fields.FldLimit;
import com.portal.pcm.fields.FldThresholds;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class PLRWPlanCreditLimitData {

  private int m_resource_id; // the resource ID
  // credit limit
  private BigDecimal m_limit;
  // credit floor
  private BigDecimal m_floor;
  // credit thresholds percentate
  private int m_thresholds;
  // fixed amount thresholds
  ArrayList<Integer> m_thresholdFixedList;
  /**
   * Fixed amounts read from XML or from an FList are kept here in input order. In addFlist, each
   * one becomes the THRESHOLDS element at the same index.
   */
  ArrayList<BigDecimal> m_thresholdFixedListD;

  /**
   * init gives both lists empty instances, so later add and isEmpty calls need no null check.
   */
  PLRWPlanCreditLimitData() {
    init();
  }

  /**
   * On EBufException nothing is thrown. Fields read before the failure keep their values and the
   * rest keep the init defaults.
   */
  PLRWPlanCreditLimitData(FList obj, int resource_id) {
    init();
    try {
      // The id is set before any field read, so an error message appended in the catch block
      // carries it.
      m_resource_id = resource_id;
      if (obj.hasField(FldCreditLimit.getInst()))
        m_limit = (BigDecimal) obj.get(FldCreditLimit.getInst());
      if (obj.hasField(FldCreditFloor.getInst()))
        m_floor = (BigDecimal) obj.get(FldCreditFloor.getInst());

      // A missing field leaves the percentage thresholds at 0.
      if (obj.hasField(FldCreditThresholds.getInst()))
        m_thresholds = ((Integer) obj.get(FldCreditThresholds.getInst())).intValue();

      if (obj.hasField(FldThresholds.getInst())) {
        Enumeration enm = obj.get(FldThresholds.getInst()).getValueEnumerator();
        while (enm.hasMoreElements()) {
          // Elements are taken in the array's enumeration order, which fixes their order in the
          // list.
          FList elem = (FList) enm.nextElement();
          // Only elements carrying an amount are kept, as addFlist writes them.
          if (elem.hasField(FldAmount.getInst())) {
            m_thresholdFixedListD.add((BigDecimal) elem.get(FldAmount.getInst()));
          }
        }
      }
    } catch (EBufException ebe) {
      LoadPriceList.createErrMessage("plancreditlimit.err.construct.create.failed");

      appendPlanCreditLimitResourceID();
    }
  }

  private void init() {
    m_resource_id = 0;
    m_floor = null;
    m_limit = null;
    m_thresholds = 0;
    m_thresholdFixedList = new ArrayList<Integer>();
    m_thresholdFixedListD = new ArrayList<BigDecimal>();
  }

  // print the error message with resource id
  private void appendPlanCreditLimitResourceID() {
    LoadPriceList.appendErrMessage(
      "plancreditlimit.string",
      ": " + Integer.toString(m_resource_id));
  }

  int getResourceID() {
    return m_resource_id;
  }

  /**
   * Only the resource id is compared, so two objects for resource 840 with different limits still
   * count as equal.
   */
  boolean isEqual(PLRWPlanCreditLimitData cl) {
    if (m_resource_id == cl.getResourceID())
      return true;

    return false;
  }

  // parse planCreditLimit
  int parsePlanCreditLimitData(Node nd, int level) {
    int keyValue;
    String nodeName;
    int rc = 1;
    NodeList nl;
    int nnode;

    if (nd == null)
      return 0;

    if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
      PLReadXML.dumpNodeInfo(nd, level);

    nodeName = nd.getNodeName();
    if (nodeName == null)
      return 0;

    keyValue = PLKeyTable.findValue(nodeName);

    if (keyValue == PLKeyTable.PLIST_KEY_CREDIT_LIMITS) {
      if ((rc = parsePlanCreditLimitAttr(nd, level)) <= 0) {
        appendPlanCreditLimitResourceID();
        return rc;
      }
      if (nd.hasChildNodes()) {
        nl = nd.getChildNodes();
        nnode = nl.getLength();
        for (int i = 0; i < nnode; i++) {
          if ((rc = parsePlanCreditLimitNode(nl.item(i), level)) <= 0) {
            appendPlanCreditLimitResourceID();
            return rc;
          }
        }
      }
    }
    return rc;
  }

  // parse the attributes
  private int parsePlanCreditLimitAttr(Node nd, int level) {
    NamedNodeMap nm;
    int rc = 1;
    int len;

    // get attribute first
    nm = nd.getAttributes();
    if (nm != null) {
      len = nm.getLength();
      for (int i = 0; i < len; i++) {
        if ((rc = parsePlanCreditLimitNode(nm.item(i), level + 1)) <= 0)
          return rc;
      }
    }
    return rc;
  }

  // parse a single node
  private int parsePlanCreditLimitNode(Node nd, int level) {
    int keyValue;
    String nodeValue;
    int rc = 1;
    String nodeName;

    if (nd == null)
      return 0;

    if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
      PLReadXML.dumpNodeInfo(nd, level);

    nodeName = nd.getNodeName();
    if (nodeName == null)
      return 1;

    keyValue = PLKeyTable.findValue(nodeName);

    switch (keyValue) {
    case PLKeyTable.PLIST_KEY_RESOURCE_ID: // resource id
      m_resource_id = new Integer(PLReadXML.getPriceListNodeValue(nd)).intValue();
      break;
    case PLKeyTable.PLIST_KEY_RESOURCE_NAME: // resource name
      // The name is turned into an id by findResourceID. Whichever of id or name is seen later
      // overwrites the other.
      m_resource_id = PLReadXML.findResourceID(PLReadXML.getPriceListNodeValue(nd));
      break;
 
    case PLKeyTable.PLIST_KEY_THRESHOLDS: // percentage thresholds
      nodeValue = PLReadXML.getPriceListNodeValue(nd);
      m_thresholds =
        PLReadXML.getBitValueFromString(nodeValue, 19);
      break;
    case PLKeyTable.PLIST_KEY_THRESHOLDS_FIXED: // fixed amount thresholds
      nodeValue = PLReadXML.getPriceListNodeValue(nd);
      // Values are appended, so repeated fixed-threshold tags add up in one list rather than
      // replacing it.
      parseThresholdFixed(nodeValue);
      break;
    case PLKeyTable.PLIST_KEY_LIMIT: // credit limit
      nodeValue = PLReadXML.getPriceListNodeValue(nd);
      m_limit = new BigDecimal(nodeValue);
      break;
    case PLKeyTable.PLIST_KEY_FLOOR: // credit floor
      nodeValue = PLReadXML.getPriceListNodeValue(nd);
      m_floor = new BigDecimal(nodeValue);
      break;
    // Text nodes between elements map here and are ignored.
    case PLKeyTable.PLIST_KEY_XMLTEXT: // line number
      break;
    default:
      if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
        PLReadXML.dumpUnknownTagNode(nd);
      break;
    }
    return rc;
  }

  // validate Credit Limit Data object
  private int validObject(FList obj) {
    // An invalid resource id fails here without a message of its own; the caller appends the id.
    if (!PLReadXML.isValidBeid(m_resource_id)) {
      return 0;
    }

    if ((m_limit != null) && m_limit.doubleValue() < 0.0) {
       LoadPriceList.createErrMessage("plancreditlimit.err.invalid.limit");
       return 0;
    }

    // Both values are compared as doubles. A limit of 100 with a floor of 150 fails, while a floor
    // given without a limit is never checked.
    if ((m_limit != null) && (m_floor != null) && (m_limit.doubleValue() < m_floor.doubleValue())){
       LoadPriceList.createErrMessage("plancreditlimit.err.invalid.limit");
       return 0;
    }
    return 1;
  }

  // add Credit Limit data to FList
  int addFlist(FList obj) throws EBufException, IOException {
    int rc = 1;
    SparseArray limitArray;
    FList limitFl;
    int index;

    // A failed check returns before any FList is built, so obj is left untouched.
    if ((rc = validObject(obj)) <= 0) {
      appendPlanCreditLimitResourceID();
      return rc;
    }

    try {
      limitFl = new FList();

      // An unset limit or floor is still written, as the field with no value.
      if (m_limit != null)
        limitFl.set(FldCreditLimit.getInst(), m_limit);
      else
        limitFl.set(FldCreditLimit.getInst());
      if (m_floor != null)
        limitFl.set(FldCreditFloor.getInst(), m_floor);
      else
        limitFl.set(FldCreditFloor.getInst());

      // Always written, so an unset value goes out as 0.
      limitFl.set(FldCreditThresholds.getInst(), m_thresholds);

      if (!m_thresholdFixedListD.isEmpty()) {
         for (index = 0; index < m_thresholdFixedListD.size(); index++) {
          FList elem = new FList();
          elem.set(FldAmount.getInst(), m_thresholdFixedListD.get(index));
          limitFl.setElement(FldThresholds.getInst(), index, elem);
        }
      }

      // An existing LIMIT array is reused, so several resources added to the same obj build up in
      // one array.
      if (obj.hasField(FldLimit.getInst())) {
        limitArray = (SparseArray) obj.get(FldLimit.getInst());
      } else {
        limitArray = new SparseArray();
      }
      limitArray.add(m_resource_id, limitFl);
      obj.set(FldLimit.getInst(), limitArray);
    } catch (EBufException ebe) {
      LoadPriceList.createErrMessage("plancreditlimit.err.create.flist.failed");
      appendPlanCreditLimitResourceID();
      DefaultLog.log(2, "Can not create credit limits flist" + ebe.toString());
      throw ebe;
    }

    return rc;
  }


  // return the threshold percentage for a bit index (0 to 19), or null if out of range
  static String getThresholdFromIndex(int bitIndex) {
    if ((bitIndex >= 0) && (bitIndex <= 19))
      return String.valueOf((bitIndex+1)*5);
    else
      return null;
  }

  // return the bit index of a credit threshold percentage (0 to 100), or -1 if out of range
  static int getThresholdBitIndex(String threshold) {
    int index = 0;
    index = threshold.indexOf("-");
    String percent = null;
    if (index > 0)
      percent = threshold.substring(0, index);
    else
      percent = threshold;

    index = Integer.parseInt(percent);
    if ((index >= 0) && (index <= 100)) {
        return((index/5) - 1);
    } else {
      return -1;
     }
  }

  // add credit thresholds
  private void addXMLThresholdElement(Element root, int index) {
    String nodeValue = null;

    // No element is added when the conversion returns null.
    nodeValue = PLWriteXML.setStringFromBitValue(index, 19);
    if (nodeValue != null)
      PLWriteXML.addXMLElement(root, PLKeyTable.PLIST_KEY_THRESHOLDS, nodeValue);

    return;
  }

  // add the plan credit limit element to the XML document
  int addToXMLDocument(Document doc, Element root) {
    Element rootPlanCreditLimit = null;
    String tag;
    int rc = 1;

    tag = PLKeyTable.findKey(PLKeyTable.PLIST_KEY_CREDIT_LIMITS);

    if (tag == null)
      return 0;

    rootPlanCreditLimit = doc.createElement(tag);
    // The newline text nodes only lay out the output.
    rootPlanCreditLimit.appendChild(doc.createTextNode("\n"));
    root.appendChild(rootPlanCreditLimit);
    root.appendChild(doc.createTextNode("\n"));

    // add resource id
    PLWriteXML.addXMLIntElement(rootPlanCreditLimit, PLKeyTable.PLIST_KEY_RESOURCE_ID, m_resource_id);
   
    // add credit limit
    if (m_limit != null) {
      // Written via doubleValue, so digits beyond double precision are not kept.
      PLWriteXML.addXMLDoubleElement(rootPlanCreditLimit, PLKeyTable.PLIST_KEY_LIMIT,
                                   m_limit.doubleValue());
    }

    // add threshold data
    addXMLThresholdElement(rootPlanCreditLimit, m_thresholds);
    if (!m_thresholdFixedListD.isEmpty()) {
      addXMLThresholdFixedElement(rootPlanCreditLimit);
    }

    // add planCreditFloor
    if (m_floor != null) {
      PLWriteXML.addXMLDoubleElement(rootPlanCreditLimit, PLKeyTable.PLIST_KEY_FLOOR,
                                 m_floor.doubleValue());
    }

    return rc;
  }


  // parse the space separated fixed amount thresholds
  private void parseThresholdFixed (String nodeValue) {
    StringTokenizer st = new StringTokenizer(nodeValue, " ");

    while (st.hasMoreTokens()) {
      String token = st.nextToken();
      BigDecimal value = new BigDecimal(token);
      m_thresholdFixedListD.add(value);
    }
  }

  // add the fixed amount thresholds
  private void addXMLThresholdFixedElement(Element root) {
    String nodeValue = null;
    int listSize = 0;
    int index = 0;

    listSize = m_thresholdFixedListD.size();
    nodeValue = m_thresholdFixedListD.get(0).toString();
    for (index = 1; index < listSize; index++) {
      nodeValue = nodeValue + " " + m_thresholdFixedListD.get(index).toString();
    }
    PLWriteXML.addXMLElement(root, PLKeyTable.PLIST_KEY_THRESHOLDS_FIXED, nodeValue);
    return;
  }

}
