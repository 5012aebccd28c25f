/*
 * Holds one rate tier of a price list and moves it between three forms. It can be read from a
 * stored tier FList, where the tier's rate is looked up by index in a shared base-rate array, or
 * parsed from an XML node through parseRateTierData. It is written out by addFlist, which appends
 * a tier FList to a parent's rate-tier array, or by addToXMLDocument, which writes a tier element.
 * A tier carries a single rate, a rate description or a list of date ranges, and addFlist checks
 * them in that order. Parse and export methods return a status where zero or below means failure,
 * and on failure the tier name is appended to the error message built through LoadPriceList.
 */
package com.portal.loadpricelist;

import com.portal.pcm.DefaultLog;
import com.portal.pcm.EBufException;
import com.portal.pcm.FList;
import com.portal.pcm.SparseArray;
import com.portal.pcm.fields.FldDateRangeType;
import com.portal.pcm.fields.FldDateRanges;
import com.portal.pcm.fields.FldName;
import com.portal.pcm.fields.FldPriority;
import com.portal.pcm.fields.FldRateIndex;
import com.portal.pcm.fields.FldRateTag;
import com.portal.pcm.fields.FldRateTiers;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class PLRWRateTierData
{
    private String m_name;
    private BigDecimal m_priority;
    private PLRWRateData m_rate = null;
    private Vector m_dateRanges;
    private String m_rate_description;
    /**
     * 0 for absolute date ranges and 1 for relative, as set by parseRateTierNode and written back
     * as an attribute by addToXMLDocument.
     */
    private int m_daterange_type;
    /**
     * Compared with LoadPriceList.PLIST_PARTIAL_UPDATE in addFlist and handed to every date range
     * parsed from XML; the other two constructors leave it at 0.
     */
    private int partial_update;

    PLRWRateTierData()
    {
        init();
    }
    
    /**
     * Keeps the partial-update mode, which parseRateTierNode passes on to each date range it
     * creates.
     */
    PLRWRateTierData(int partial_update) {
      init();
      this.partial_update = partial_update;
    }

    /**
     * Builds the tier from a stored tier FList. A rate index selects the tier's one rate out of
     * baseRates; otherwise its date ranges are built with the same baseRates for their own
     * lookups. Failures are reported through the error message and leave the object partly filled
     * rather than throwing.
     */
    PLRWRateTierData(FList ratetiers, SparseArray baseRates)
    {
        init();
        try
        {
            if(ratetiers.hasField(FldName.getInst()))
                m_name = (String)ratetiers.get(FldName.getInst());
            if(ratetiers.hasField(FldPriority.getInst()))
                m_priority = (BigDecimal)ratetiers.get(FldPriority.getInst());
            if (ratetiers.hasField(FldDateRangeType.getInst()))
                m_daterange_type = ratetiers.get(FldDateRangeType.getInst());
            FList rateFList = null;
            int i = 0;
            if(ratetiers.hasField(FldRateIndex.getInst()))
            {
                i = ratetiers.get(FldRateIndex.getInst());
                rateFList = baseRates.elementAt(i);
                // A null entry ends construction with the error message, leaving m_rate null and
                // no date ranges.
                if(rateFList == null)
                {
                    LoadPriceList.createErrMessage("ratetier.err.construct.cannot.find.rate");
                    appendRateTierName();
                    return;
                }
                m_rate = new PLRWRateData(rateFList);
            } else
            if(ratetiers.hasField(FldDateRanges.getInst()))
            {
                SparseArray sparr = (SparseArray)ratetiers.get(FldDateRanges.getInst());
                int rangeKey = -1;
                PLRWDateRangeData range;
                // The update clause adds each range after the body builds it, so ranges keep the
                // key order given by the sparse array's enumerator.
                for(Enumeration enm = sparr.getKeyEnumerator(); enm.hasMoreElements(); m_dateRanges.addElement(range))
                {
                    rangeKey = ((Integer)enm.nextElement()).intValue();
                    FList st_range = sparr.elementAt(rangeKey);
                    range = new PLRWDateRangeData(st_range, baseRates);
                }

            } else
            {
                // A tier with neither a rate index nor date ranges is reported but still
                // constructed.
                appendRateTierName();
                LoadPriceList.createErrMessage("ratetier.err.construct.norate");
            }
        }
        catch(EBufException ex)
        {
            appendRateTierName();
            LoadPriceList.createErrMessage("ratetier.err.construct.create.fail");
        }
    }

    /**
     * Resets every field except partial_update, and gives m_dateRanges a fresh empty Vector so
     * later addElement calls never meet null.
     */
    private void init()
    {
        m_name = null;
        m_priority = null;
        m_rate = null;
        m_rate_description = null;
        m_daterange_type = 0;
        m_dateRanges = new Vector();
    }

    private void appendRateTierName()
    {
        LoadPriceList.appendErrMessage("ratetier.string", ": " + m_name);
    }

    /**
     * Entry point for a rate-tier XML element. Any other node name, including text, is skipped
     * with status 1. For a rate-tier element the attributes are read first, then each child in
     * document order, stopping at the first status of zero or below. A null node or name returns
     * 0.
     */
    int parseRateTierData(org.w3c.dom.Node n, int indentLevel)
    {
        int status = 1;
        if(n == null)
            return 0;
        if(LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
            PLReadXML.dumpNodeInfo(n, indentLevel);
        String name = n.getNodeName();
        if(name == null)
            return 0;
        int tag = PLKeyTable.findValue(name);
        switch(tag)
        {
        case PLKeyTable.PLIST_KEY_XMLTEXT: 
        default:
            return 1;

        case PLKeyTable.PLIST_KEY_RATE_TIERS:
            status = parseRateTierAttr(n, indentLevel);
            break;
        }
        if(status <= 0)
        {
            appendRateTierName();
            return status;
        }
        if(!n.hasChildNodes())
            return status;
        NodeList list = n.getChildNodes();
        int length = list.getLength();
        for(int i = 0; i < length; i++)
        {
            // Children are parsed at the parent's indent, while attributes are dumped one level
            // deeper.
            status = parseRateTierNode(list.item(i), indentLevel);
            if(status <= 0)
            {
                appendRateTierName();
                return status;
            }
        }

        return status;
    }

    private int parseRateTierAttr(org.w3c.dom.Node n, int indentLevel)
    {
        int status = 1;
        NamedNodeMap attmap = null;
        attmap = n.getAttributes();
        if(attmap == null)
            return 1;
        int attr_len = attmap.getLength();
        for(int i = 0; i < attr_len; i++)
        {
            status = parseRateTierNode(attmap.item(i), indentLevel + 1);
            if(status <= 0)
                return status;
        }

        return status;
    }

    /**
     * Stores one attribute or child by its key-table tag. Rate and date-range children are parsed
     * recursively, and unknown tags only produce a debug dump. Returns 1 unless the node is null
     * or a nested parse fails.
     */
    private int parseRateTierNode(Node n, int indentLevel)
    {
        int status = 1;
        if(n == null)
            return 0;
        if(LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
            PLReadXML.dumpNodeInfo(n, indentLevel);
        String name = n.getNodeName();
        if(name == null)
            return 1;
        int tag = PLKeyTable.findValue(name);
        switch(tag)
        {
        case PLKeyTable.PLIST_KEY_DATE_RANGE_TYPE:
            name = n.getNodeValue();
            // Any value other than "relative", for example "absolute", means type 0.
            if (name.equals("relative"))
                m_daterange_type = 1;
            else
                m_daterange_type = 0;
            break;

        case PLKeyTable.PLIST_KEY_XMLTEXT: 
            break;

        default:
            if(LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
                PLReadXML.dumpUnknownTagNode(n);
            break;

        case PLKeyTable.PLIST_KEY_RATE_TIER_NAME:
            m_name = PLReadXML.getPriceListNodeValue(n);
            break;

        case PLKeyTable.PLIST_KEY_RATES:
            // A later rates child replaces an earlier one, whereas each date-ranges child is added
            // to the list.
            m_rate = new PLRWRateData();
            status = m_rate.parseRateData(n, indentLevel + 1);
            if(status <= 0)
                return status;
            break;

        case PLKeyTable.PLIST_KEY_PRIORITY:
            // A non-numeric priority throws NumberFormatException, which is not caught here.
            m_priority = new BigDecimal(PLReadXML.getPriceListNodeValue(n));
            break;

        case PLKeyTable.PLIST_KEY_DATE_RANGES:
            PLRWDateRangeData dateRange = new PLRWDateRangeData(partial_update);
            status = dateRange.parseDateRangeData(n, indentLevel + 1);
            if(status <= 0)
                return status;
            m_dateRanges.addElement(dateRange);
            break;

        case PLKeyTable.PLIST_KEY_RATE_DESCRIPTION:
            m_rate_description = PLReadXML.getPriceListNodeValue(n);
            break;
        }

        return status;
    }

    private int validObject(FList ratetier)
    {
        if(m_name == null)
        {
            LoadPriceList.createErrMessage("ratetier.err.require.name");
            return -1;
        } else
        {
            return 1;
        }
    }

    /**
     * Appends this tier's FList to the rate-tiers array of ratetier. Only the name is checked
     * first, and a missing name returns -1. A nested rate or date-range failure returns its status
     * without appending the tier. An EBufException is logged and rethrown.
     */
    int addFlist(FList ratetier)
      throws EBufException, IOException
    {
      PLRWDateRangeData dateRange = null;
      int rtn = validObject(ratetier);
      if (rtn <= 0) {
        appendRateTierName();
        return rtn;
      }
      try {
        FList tierFL = new FList();
        SparseArray sr = null;

        tierFL.set(FldName.getInst(), m_name);
        // In partial-update mode only the name and the rate content are written; otherwise a
        // missing priority becomes 0.0.
        if (partial_update != LoadPriceList.PLIST_PARTIAL_UPDATE) {
          if (m_priority != null)
            tierFL.set(FldPriority.getInst(), m_priority);
          else {
            tierFL.set(FldPriority.getInst(), new BigDecimal("0.0"));
          }

          tierFL.set(FldDateRangeType.getInst(), m_daterange_type);
        }
        // Only one source is written: the rate, else the rate description as the rate tag, else
        // every date range in list order.
        if (m_rate != null) {
          rtn = m_rate.addFlist(tierFL, ratetier);
          if (rtn <= 0) {
            appendRateTierName();
            return rtn;
          }
        } else if (m_rate_description != null) {
          tierFL.set(FldRateTag.getInst(), m_rate_description);
        } else {
          for (Enumeration enm = m_dateRanges.elements(); enm.hasMoreElements(); ) {
            dateRange = (PLRWDateRangeData)enm.nextElement();
            rtn = dateRange.addFlist(tierFL, ratetier);
            if (rtn <= 0) {
              appendRateTierName();
              return rtn;
            }
          }
        }
        // New tiers go at index getSize(), so with tiers at 0 and 1 the next lands at 2; the array
        // is then set back onto ratetier.
        int index = 0;
        if (ratetier.hasField(FldRateTiers.getInst())) {
          sr = ratetier.get(FldRateTiers.getInst());
          index = sr.getSize();
        } else {
          sr = new SparseArray();
        }
        sr.add(index, tierFL);
        ratetier.set(FldRateTiers.getInst(), sr);
      } catch (EBufException e) {
        LoadPriceList.createErrMessage("ratetier.err.create.flist.fail");
        appendRateTierName();
        DefaultLog.log(2, "Can not create rate tier flist" + m_name + e.toString());

        throw e;
      }

      return rtn;
    }

    /**
     * Writes a rate-tier element with a relative or absolute date-range-type attribute, the name,
     * a priority (0.0 when absent) and either the rate or all date ranges. Returns 0 if the key
     * table has no rate-tier key.
     */
    int addToXMLDocument(Document theDocument, Element parent)
    {
        int status = 1;
        PLRWDateRangeData dateRange = null;
        Element eRateTier = null;
        String key = PLKeyTable.findKey(PLKeyTable.PLIST_KEY_RATE_TIERS);
        if(key == null)
            return 0;
        eRateTier = theDocument.createElement(key);
        if (m_daterange_type == 1)
          PLWriteXML.addXMLAttribute(eRateTier, PLKeyTable.PLIST_KEY_DATE_RANGE_TYPE, "relative");
        else
          PLWriteXML.addXMLAttribute(eRateTier, PLKeyTable.PLIST_KEY_DATE_RANGE_TYPE, "absolute");
        eRateTier.appendChild(theDocument.createTextNode("\n"));
        parent.appendChild(eRateTier);
        parent.appendChild(theDocument.createTextNode("\n"));
        // This check runs after the element is attached to parent, so a nameless tier leaves
        // behind an element holding only its attribute and a newline.
        if(m_name == null)
        {
            LoadPriceList.createErrMessage("ratetier.err.require.name");
            appendRateTierName();
            return -1;
        }
        PLWriteXML.addXMLElement(eRateTier, PLKeyTable.PLIST_KEY_RATE_TIER_NAME, m_name);
        if(m_priority != null)
            PLWriteXML.addXMLDoubleElement(eRateTier, PLKeyTable.PLIST_KEY_PRIORITY, m_priority.doubleValue());
        else
            PLWriteXML.addXMLDoubleElement(eRateTier, PLKeyTable.PLIST_KEY_PRIORITY, 0.0D);
        if(m_rate != null)
        {
            status = m_rate.addToXMLDocument(theDocument, eRateTier);
            if(status <= 0)
            {
                appendRateTierName();
                return status;
            }
        } else
        {
            for(Enumeration enm = m_dateRanges.elements(); enm.hasMoreElements();)
            {
                dateRange = (PLRWDateRangeData)enm.nextElement();
                status = dateRange.addToXMLDocument(theDocument, eRateTier);
                if(status <= 0)
                {
                    appendRateTierName();
                    return status;
                }
            }

        }
        return status;
    }
}
