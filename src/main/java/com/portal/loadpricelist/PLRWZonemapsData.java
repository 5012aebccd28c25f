/*
 * Converts one zonemap definition between three forms: an XML DOM node read by parseData, an FList
 * read by the FList constructor, and the FList or XML produced by addFlist and addToXMLDocument.
 * The outer object holds the name, description, data type, search type and two vectors. One vector
 * holds ZonemapDataSet children, the other ZonemapZones children, and each zones entry can nest
 * further data sets and zones recursively. Every reader and writer walks the same tree in the same
 * order: scalar fields first, then data sets, then zones. Both constructors call init before
 * reading, so any field the input lacks keeps its default.
 */
package com.portal.loadpricelist;

import com.portal.pcm.EBufException;
import com.portal.pcm.FList;
import com.portal.pcm.Poid;
import com.portal.pcm.SparseArray;
import com.portal.pcm.fields.FldDescr;
import com.portal.pcm.fields.FldName;
import com.portal.pcm.fields.FldPoid;
import com.portal.pcm.fields.FldProgramName;
import com.portal.pcm.fields.FldZonemapDataData;
import com.portal.pcm.fields.FldZonemapDataSet;
import com.portal.pcm.fields.FldZonemapDataType;
import com.portal.pcm.fields.FldZonemapInfo;
import com.portal.pcm.fields.FldZonemapSearchType;
import com.portal.pcm.fields.FldZonemapZones;
import com.portal.pcm.fields.FldZonemaps;

import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PLRWZonemapsData
{
  private String m_name;
  private String m_descr;
  /**
   * Integer codes kept in the FList form. The XML form uses strings: 152 for "binary", 151 for
   * "xml", and 150 as the default, which is written back as "flist".
   */
  private int m_zonemapDataType;
  /**
   * Search type code: 100 for "prefix", and 101 as the default, which is written back as "exact".
   */
  private int m_zonemapSearchType;
  /**
   * Top-level data-set children, in input order. Each reader appends to this vector and never
   * clears it.
   */
  private Vector m_zonemapDataSet;
  /**
   * Top-level zones children. Each entry may carry its own nested data sets and zones.
   */
  private Vector m_zonemapZones;
  
  // Default Constructor
  PLRWZonemapsData() {
    init();
  }
  
  // Constructor for encapsulating FList
  PLRWZonemapsData(FList ParentFlist)
  {
    // init runs first, so absent fields keep their defaults and the vectors exist before anything
    // is appended to them.
    init();
    
    // If an EBufException occurs, the message is printed and the object keeps whatever was read
    // before the failure. No error reaches the caller.
    try {
      // Get some of the fields, set all the other vector fields
      if (ParentFlist.hasField(FldName.getInst()))
        m_name = ((String)ParentFlist.get(FldName.getInst()));
      
      if (ParentFlist.hasField(FldDescr.getInst()))
        m_descr = ((String)ParentFlist.get(FldDescr.getInst()));
      
      if (ParentFlist.hasField(FldZonemapDataType.getInst()))
        m_zonemapDataType = ((Integer)ParentFlist.get(FldZonemapDataType.getInst())).intValue();
      
      if (ParentFlist.hasField(FldZonemapSearchType.getInst()))
        m_zonemapSearchType = ((Integer)ParentFlist.get(FldZonemapSearchType.getInst())).intValue();
      
      SparseArray Objects = null;
      FList Flist = null;
      
      // Data sets and zones are read only from inside the zonemap-info sub-FList, never from the
      // parent FList directly.
      if (ParentFlist.hasField(FldZonemapInfo.getInst()))
      {
        Flist = (FList)ParentFlist.get(FldZonemapInfo.getInst());
        FList subFlist = null;
        
        
        if (Flist.hasField(FldZonemapDataSet.getInst()))
        {
          Objects = (SparseArray)Flist.get(FldZonemapDataSet.getInst());
          // Keys are visited in the order the SparseArray's key enumerator yields them. Each
          // element becomes one wrapper object appended to the vector.
          Enumeration indx = Objects.getKeyEnumerator();
          
          while (indx.hasMoreElements()) {
            Integer tempKey = (Integer)indx.nextElement();
            subFlist = Objects.elementAt(tempKey);
            
            // Process subFlist with the nested Object
            // And add the newly created Object to the Vector
            
            m_zonemapDataSet.addElement(new ZonemapDataSet(subFlist));
          }
        }
        
        if (Flist.hasField(FldZonemapZones.getInst()))
        {
          // The Objects variable is reused for the zones array. Each element is handed to the
          // recursive ZonemapZones constructor, which reads any nested zones.
          Objects = (SparseArray)Flist.get(FldZonemapZones.getInst());
          Enumeration indx = Objects.getKeyEnumerator();
          
          while (indx.hasMoreElements()) {
            Integer tempKey = (Integer)indx.nextElement();
            subFlist = Objects.elementAt(tempKey);
            
            // Process subFlist with the nested Object
            // And add the newly created Object to the Vector
            
            m_zonemapZones.addElement(new ZonemapZones(subFlist));
          }
        }
        
      }
    } catch (EBufException ebe) {
      System.out.println("Failed to create Zonemaps from Flist");
    }
  } // end of constructor
  
  
  
  // Init all the fields
  void init()
  {
    m_name = null;
    m_descr = null;
    // These defaults are the codes that the writers map back to "flist" and "exact".
    m_zonemapDataType = 150;
    m_zonemapSearchType = 101;

    // Fresh, empty vectors. Calling init again discards every child parsed so far.
    m_zonemapDataSet = new Vector();
    m_zonemapZones = new Vector();
  }
  
  // Parses the zonemap attributes and child elements; returns 0 on invalid node
  int parseData(Node ndPricing)
  {
    Node ndChild = null;
    
    // Returns 0 when the node is null or has no name, and nothing is read in that case. Otherwise
    // it returns 1, whatever the children contain.
    if (ndPricing == null)
      return(0);
    
    if (ndPricing.getNodeName() == null)
      return(0);
    
    
    


    // Attributes go through the same dispatcher as child elements and are handled first. A child
    // element with the same key as an attribute therefore assigns last, and its value is the one
    // kept.
    parseZonemapElementAttr(ndPricing);
    
    if (ndPricing.hasChildNodes() == true)
    {
      NodeList ndListElement = ndPricing.getChildNodes();
      int numChild = ndListElement.getLength();
      for(int cnt=0; cnt < numChild; cnt++)
      {
        ndChild = ndListElement.item(cnt);
        // Every child is dispatched, including text nodes. A name that matches no case in the
        // switch leaves the object unchanged.
        parseZonemapElementNode(ndChild);
      }
    }
    
    
    return 1;
  }
  
  
  private void parseZonemapElementAttr(Node ndParent)
  {
    Node attrnode = null;
    
    NamedNodeMap attrslist = ndParent.getAttributes();
    
    if (attrslist != null)
    {
      int numattrs = attrslist.getLength();
      
      if (numattrs > 0)
        for(int cntr = 0; cntr < numattrs; cntr++)
        {
          attrnode = attrslist.item(cntr);
          parseZonemapElementNode(attrnode);
        }
    }
    
  }
  
  
  
  private void parseZonemapElementNode(Node ndChild)
  {
    // One switch handles both attribute nodes and element nodes, so each key works the same way in
    // either position.
    int intFound = PLKeyTable.findValue(ndChild.getNodeName());
    
    switch(intFound)
    {
      
      
      
      case PLKeyTable.PLIST_KEY_ZONEMAP_DATA_TYPE: // zonemap type
        String zonemapType = ndChild.getNodeValue();
        // Example: "binary" gives 152 and "xml" gives 151. Any other string, such as "flist",
        // gives the default 150.
        if (zonemapType.equals("binary"))
          m_zonemapDataType = 152;
        else if (zonemapType.equals("xml"))
          m_zonemapDataType = 151;
        else
          m_zonemapDataType = 150;
        
        break;
      case PLKeyTable.PLIST_KEY_ZONEMAP_NAME: // name
        m_name = PLReadXML.getPriceListNodeValue(ndChild);
        break;
      case PLKeyTable.PLIST_KEY_DESCRIPTION: // description
        m_descr = PLReadXML.getPriceListNodeValue(ndChild);
        break;
      case PLKeyTable.PLIST_KEY_ZONEMAP_SEARCH_TYPE: // search type
        String zonemapSearchType = ndChild.getNodeValue();
        // Only the exact string "prefix" gives 100. Every other value gives 101.
        if (zonemapSearchType.equals("prefix"))
          m_zonemapSearchType = 100;
        else
          m_zonemapSearchType = 101;
        
        break;
      // Inside the info element, only data-set and zones children are recognised. Each one creates
      // a new wrapper that parses its own subtree and is appended in document order.
      case PLKeyTable.PLIST_KEY_ZONEMAP_INFO: // zonemap info
        
        if (ndChild.hasChildNodes() == true)
        {
          NodeList ndListElement2 = ndChild.getChildNodes();
          int numChild2 = ndListElement2.getLength();
          
          for(int cnt2=0; cnt2 < numChild2; cnt2++)
          {
            Node ndChild2 = ndListElement2.item(cnt2);
            String mytag = ndChild2.getNodeName();
            int intFound2 = PLKeyTable.findValue(mytag);
            switch(intFound2)
            {
              case PLKeyTable.PLIST_KEY_ZONEMAP_DATA_SET: // data set
                ZonemapDataSet zonemapDataSetTemp = new ZonemapDataSet();
                zonemapDataSetTemp.parseZonemapDataSetData(ndChild2);
                m_zonemapDataSet.addElement(zonemapDataSetTemp);
                break;
                
              case PLKeyTable.PLIST_KEY_ZONEMAP_ZONES: // zones
                ZonemapZones zonemapZonesTemp = new ZonemapZones();
                zonemapZonesTemp.parseZonemapsZonesData(ndChild2);
                m_zonemapZones.addElement(zonemapZonesTemp);
                break;
                
            }
          }
        }
        break; 
        
      
    }
    return;
  }
  
  
  // The addFlist method constructs the Flist
  
  int addFlist(FList ParentFlist)
  {
    FList Flist = new FList();
    FList ZonemapFlist = new FList();
    
    SparseArray Objects = null;
    int index = 0;
    // Starts at 1, so a zonemap with no children reports success.
    int result = 1; // 0 on failure
    
    try {
      
      
      // Name is required. Without it the method prints a message and returns 0 before ParentFlist
      // is modified.
      if (m_name != null && m_name.length() > 0)
        Flist.set(FldName.getInst(), m_name);
      else
      {
        System.out.println("name is a required field under Zonemaps.");
        return 0;
      }
      
      if (m_descr != null && m_descr.length() > 0)
        Flist.set(FldDescr.getInst(), m_descr);
      
      Flist.set(FldZonemapDataType.getInst(), m_zonemapDataType);
      
      Flist.set(FldZonemapSearchType.getInst(), m_zonemapSearchType);
      
      
       // The poid and program name are set only on the first call for a given parent. Later
       // zonemaps added to the same parent reuse that poid, with id -1 and type "/zonemap".
       if (!ParentFlist.hasField(FldPoid.getInst()))
       {
       Poid masterPoid = new Poid(LoadPriceList.getDB(), -1L, "/zonemap");
       ParentFlist.set(FldPoid.getInst(), masterPoid); 
       
       ParentFlist.set(FldProgramName.getInst(), "loadpricelist");
       } 
       
      
      if (ParentFlist.hasField(FldZonemaps.getInst()))
      {
        Objects = (SparseArray)ParentFlist.get(FldZonemaps.getInst());
        // The new entry is appended after the existing ones. For example, if the parent already
        // holds 2 zonemaps, this one is added at index 2; with none, it goes at index 0.
        index = Objects.getSize();
      }
      else
      {
        Objects = new SparseArray();
        index = 0;
      }
      Objects.add(index, Flist);
      ParentFlist.set(FldZonemaps.getInst(), Objects);
      
      
      // Add the special fields for ZonemapZones, and ZonemapDataSet and process for nested zonemaps data
      
      
      
      Flist.set(FldZonemapInfo.getInst(), ZonemapFlist);
      
      // Add all the nested zonemaps in the Flist
      // Loop over the Vector to add each object to the Flist
      Enumeration indx = m_zonemapDataSet.elements();
      
      // Data sets are added before zones. The first data set that returns 0 or less makes the
      // method return that value at once, and no zones are added.
      while (indx.hasMoreElements()) {
        result = ((ZonemapDataSet)indx.nextElement()).addZonemapDataSetFlist(ZonemapFlist);
        
        if (result <= 0)
          return result;
      }
      
      indx = m_zonemapZones.elements();
      
      // A non-positive result stops the zones loop. The last value returned by
      // addZonemapZonesFlist becomes the method's result.
      while (indx.hasMoreElements()) {
        result = ((ZonemapZones)indx.nextElement()).addZonemapZonesFlist(ZonemapFlist);
        
        if (result <= 0)
          break;
      }
      
      
    } catch (EBufException ebe) {
      System.out.println("Failed to create Zonemap Flist.");
      return 0;
    }
    
    return result; 
  }
  
  
  // The addToXMLDocument constructs the nested XML
  
  int addToXMLDocument(Document xmldoc, Element rootElement)
  {

    // First add the static fields.
    Element zonemapElement = xmldoc.createElement(PLKeyTable.findKey(PLKeyTable.PLIST_KEY_ZONEMAPS));
    // The integer codes map back to attribute strings, which is the reverse of the mapping in
    // parseZonemapElementNode.
    if (m_zonemapDataType == 152)
      PLWriteXML.addXMLAttribute(zonemapElement, PLKeyTable.PLIST_KEY_ZONEMAP_DATA_TYPE, "binary");
    else if (m_zonemapDataType == 151)
      PLWriteXML.addXMLAttribute(zonemapElement, PLKeyTable.PLIST_KEY_ZONEMAP_DATA_TYPE, "xml");
    else
      PLWriteXML.addXMLAttribute(zonemapElement, PLKeyTable.PLIST_KEY_ZONEMAP_DATA_TYPE, "flist");
    
    
    if (m_zonemapSearchType == 100)
      PLWriteXML.addXMLAttribute(zonemapElement, PLKeyTable.PLIST_KEY_ZONEMAP_SEARCH_TYPE, "prefix");
    else
      PLWriteXML.addXMLAttribute(zonemapElement, PLKeyTable.PLIST_KEY_ZONEMAP_SEARCH_TYPE, "exact");
    
    
    
    // The newline text nodes only format the output. They have no meaning when the XML is parsed
    // again.
    zonemapElement.appendChild(xmldoc.createTextNode("\n"));
    
    // The element is attached to the root before the name is checked. When the name is missing,
    // the method returns 0 but leaves this element, with its attributes, in the document.
    rootElement.appendChild(zonemapElement);
    rootElement.appendChild(xmldoc.createTextNode("\n"));
    
    if (m_name != null && m_name.length() > 0)
      PLWriteXML.addXMLElement(zonemapElement, PLKeyTable.PLIST_KEY_ZONEMAP_NAME, m_name); 
    else
    {
      return 0;
    }
    
    if (m_descr != null && m_descr.length() > 0)
      PLWriteXML.addXMLElement(zonemapElement, PLKeyTable.PLIST_KEY_DESCRIPTION, m_descr);
    
    // Add ZonemapInfo node and its child nodes
    
    Element dataElement = xmldoc.createElement(PLKeyTable.findKey(PLKeyTable.PLIST_KEY_ZONEMAP_INFO));
    
    dataElement.appendChild(xmldoc.createTextNode("\n"));
    
    zonemapElement.appendChild(dataElement);
    zonemapElement.appendChild(xmldoc.createTextNode("\n"));
    
    
    // Process each element in the vector
    Enumeration indx = m_zonemapDataSet.elements();
    ZonemapDataSet tempDataSetElem = null;
    
    while (indx.hasMoreElements()) {
      tempDataSetElem = (ZonemapDataSet)indx.nextElement();
      tempDataSetElem.addToXMLDocument(xmldoc, dataElement);
    }
    
    Enumeration indx2 = m_zonemapZones.elements();
    ZonemapZones tempZonesElem = null;
    
    while (indx2.hasMoreElements()) {
      tempZonesElem = (ZonemapZones)indx2.nextElement();
      tempZonesElem.addToXMLDocument(xmldoc, dataElement);
    }
    
    
    return 1; 
  }
  
  
  
  /**
   * Wraps one data value. It is read from an FList or from XML, and written back as a data-set
   * entry holding one data-data field.
   */
  private class ZonemapDataSet
  {
    private String m_zonemapDataData;
    
    private ZonemapDataSet()
    {
      m_zonemapDataData = null;
    }
    
    /**
     * A missing data field leaves the value null, and the writers then skip it.
     */
    private ZonemapDataSet(FList zonemapDataSetFlist)
    {
      m_zonemapDataData = null;
      
      try {
        if (zonemapDataSetFlist.hasField(FldZonemapDataData.getInst()))
        {
          m_zonemapDataData = (String)zonemapDataSetFlist.get(FldZonemapDataData.getInst());
        }
      } catch (EBufException ebe) {
        System.out.println("Failed to create ZonemapDataSet from Flist.");
      }
    }
    
    
    private void parseZonemapDataSetData(Node ndChild)
    {
      Node ndChild2 = null;
      
      if (ndChild.hasChildNodes() == true)
      {
        NodeList ndListElement2 = ndChild.getChildNodes();
        int numChild2 = ndListElement2.getLength();
        for(int cnt2=0; cnt2 < numChild2; cnt2++)
        {
          ndChild2 = ndListElement2.item(cnt2);
          String mytag2 = ndChild2.getNodeName();
          int intFound2 = PLKeyTable.findValue(mytag2);
          switch(intFound2)
          {
            case PLKeyTable.PLIST_KEY_ZONEMAP_DATA_DATA: // value
              // Only data-data children are read. If several appear, the last one in document
              // order is kept.
              m_zonemapDataData = PLReadXML.getPriceListNodeValue(ndChild2);
              break;
          }
        }
      }
      
    }
    
    
    /**
     * Appends one entry to the parent's data-set array, at index equal to its current size. An
     * empty or null value still adds an entry, just without the data field. Returns 1, or 0 on
     * EBufException.
     */
    private int addZonemapDataSetFlist(FList ParentFlist)
    {
      FList Flist = new FList();
      SparseArray Objects = null;
      int index = 0;
      
      try {
        
        if (m_zonemapDataData != null && m_zonemapDataData.length() > 0)
          Flist.set(FldZonemapDataData.getInst(), m_zonemapDataData);
        
        if (ParentFlist.hasField(FldZonemapDataSet.getInst()))
        {
          Objects = (SparseArray)ParentFlist.get(FldZonemapDataSet.getInst());
          index = Objects.getSize();
        }
        else
        {
          Objects = new SparseArray();
          index = 0;
        }
        Objects.add(index, Flist);
        ParentFlist.set(FldZonemapDataSet.getInst(), Objects);
        
      } catch (EBufException ebe) {
        System.out.println("Failed to create ZonemapDataSet Flist.");
        return 0;
      }
      
      return 1; 
    }
    
    
    private void addToXMLDocument(Document xmldoc, Element rootElement)
    {
      
      // The data-set element is attached to rootElement, and the data-data child is added only
      // when a value is set.
      Element dataElement = xmldoc.createElement(PLKeyTable.findKey(PLKeyTable.PLIST_KEY_ZONEMAP_DATA_SET));
      
      dataElement.appendChild(xmldoc.createTextNode("\n"));
      
      rootElement.appendChild(dataElement);
      rootElement.appendChild(xmldoc.createTextNode("\n"));
      
      if (m_zonemapDataData != null && m_zonemapDataData.length() > 0)
        PLWriteXML.addXMLElement(dataElement, PLKeyTable.PLIST_KEY_ZONEMAP_DATA_DATA, m_zonemapDataData); 
      
      
    }
    
    
    
  } // End of nested class ZonemapDataSet
  
  
  
  /**
   * A named zone holding data values and nested zones. The nested zones use this same class, so
   * its constructors, parser and writers recurse to any depth.
   */
  private class ZonemapZones
  {
    private String m_name;
    
    private Vector m_zonemapDataSet;
    private Vector m_zonemapZones;
    
    
    
    private ZonemapZones()
    {
      init();
    }
    
    
    /**
     * Reads the name and each data value, then builds one nested ZonemapZones for every entry of
     * the zones array. This recursion mirrors the FList nesting.
     */
    private ZonemapZones(FList zonemapZonesFlist)
    {
      init();
      
      try {
        if (zonemapZonesFlist.hasField(FldName.getInst()))
          m_name = (String)zonemapZonesFlist.get(FldName.getInst());
        
        SparseArray Objects = null;
        FList Flist = null;
        
        
        String dataValue = null;
        
        
        if (zonemapZonesFlist.hasField(FldZonemapDataSet.getInst()))
        {
          Objects = (SparseArray)zonemapZonesFlist.get(FldZonemapDataSet.getInst());
          Enumeration indx = Objects.getKeyEnumerator();
          
          while (indx.hasMoreElements()) {
            Integer tempKey = (Integer)indx.nextElement();
            Flist = Objects.elementAt(tempKey);
            dataValue = (String)Flist.get(FldZonemapDataData.getInst());
             
            // Add the data string to the Vector
            m_zonemapDataSet.addElement(dataValue);
          }
        }
        
        if (zonemapZonesFlist.hasField(FldZonemapZones.getInst()))
        {
          Objects = (SparseArray)zonemapZonesFlist.get(FldZonemapZones.getInst());
          Enumeration indx = Objects.getKeyEnumerator();
          
          while (indx.hasMoreElements()) {
            Integer tempKey = (Integer)indx.nextElement();
            Flist = Objects.elementAt(tempKey);
            
            // Process subFlist with the nested Object
            // And add the newly created Object to the Vector
            
            m_zonemapZones.addElement(new ZonemapZones(Flist));
          }
        }
        
      } catch (EBufException ebe) {
        System.out.println("Failed to create ZonemapZones from Flist");
      }      
    }
    
    
    
    void init()
    {
      m_name = null;
      m_zonemapDataSet = new Vector();
      m_zonemapZones = new Vector();
    }
    
    
    /**
     * Reads the zone name, data sets and nested zones. Each nested zones element is parsed by a
     * new instance calling this same method, so the XML depth is preserved.
     */
    private void parseZonemapsZonesData(Node ndChild)
    {
      Node ndChild2 = null;
      
      if (ndChild.hasChildNodes() == true)
      {
        NodeList ndListElement2 = ndChild.getChildNodes();
        int numChild2 = ndListElement2.getLength();
        for(int cnt2=0; cnt2 < numChild2; cnt2++)
        {
          ndChild2 = ndListElement2.item(cnt2);
          String mytag2 = ndChild2.getNodeName();
          int intFound2 = PLKeyTable.findValue(mytag2);
          switch(intFound2)
          {
            case PLKeyTable.PLIST_KEY_ZONE_NAME: // zones name
              m_name = PLReadXML.getPriceListNodeValue(ndChild2);
              break;
              
            case PLKeyTable.PLIST_KEY_ZONEMAP_DATA_SET: // data set
              ZonemapDataSet zonemapDataSetTemp = new ZonemapDataSet();
              zonemapDataSetTemp.parseZonemapDataSetData(ndChild2);
              m_zonemapDataSet.addElement(zonemapDataSetTemp);
              break;
              
              
            case PLKeyTable.PLIST_KEY_ZONEMAP_ZONES: // nested zones
              ZonemapZones zonemapZonesTemp = new ZonemapZones();
              zonemapZonesTemp.parseZonemapsZonesData(ndChild2);
              m_zonemapZones.addElement(zonemapZonesTemp);
              break;
              
          }
        }    
      }
    }
    
    
    /**
     * The entry is placed in the parent's zones array first. Its data sets and nested zones are
     * then added under it. Their return values are not checked, so the method returns 1 unless an
     * EBufException occurs here.
     */
    private int addZonemapZonesFlist(FList ParentFlist)
    {
      FList Flist = new FList();
      SparseArray Objects = null;
      int index = 0;
      
      try {
        
        if (m_name != null && m_name.length() > 0)
          Flist.set(FldName.getInst(), m_name);
        
        
        if (ParentFlist.hasField(FldZonemapZones.getInst()))
        {
          Objects = (SparseArray)ParentFlist.get(FldZonemapZones.getInst());
          index = Objects.getSize();
        }
        else
        {
          Objects = new SparseArray();
          index = 0;
        }
        Objects.add(index, Flist);
        ParentFlist.set(FldZonemapZones.getInst(), Objects);
        
        
        // Loop over the Vector to add each object to the Flist
        Enumeration indx = m_zonemapDataSet.elements();
        
        while (indx.hasMoreElements()) {
          ((ZonemapDataSet)indx.nextElement()).addZonemapDataSetFlist(Flist);
        }
        
        indx = m_zonemapZones.elements();
        
        while (indx.hasMoreElements()) {
          ((ZonemapZones)indx.nextElement()).addZonemapZonesFlist(Flist);
        }
        
        
      } catch (EBufException ebe) {
        System.out.println("Failed to create ZonemapZones Flist.");
        return 0;
      }
      
      return 1; 
    }
    
    
    /**
     * Writes this zone as a zones element. Each stored data value gets a data-set wrapper
     * containing one data-data element, and each nested zone then recurses into dataElement.
     */
    private void addToXMLDocument(Document xmldoc, Element rootElement)
    {
      Element dataElement = xmldoc.createElement(PLKeyTable.findKey(PLKeyTable.PLIST_KEY_ZONEMAP_ZONES));
      
      dataElement.appendChild(xmldoc.createTextNode("\n"));
      
      rootElement.appendChild(dataElement);
      rootElement.appendChild(xmldoc.createTextNode("\n"));
      
      if (m_name != null && m_name.length() > 0)
        PLWriteXML.addXMLElement(dataElement, PLKeyTable.PLIST_KEY_ZONE_NAME, m_name);
      
      
      // Process each element in the vector
      Enumeration indx = m_zonemapDataSet.elements();
      String tempDataSetElem = null;
      
      while (indx.hasMoreElements()) {
        tempDataSetElem = (String)indx.nextElement();
        Element dataNestedElement = xmldoc.createElement(PLKeyTable.findKey(PLKeyTable.PLIST_KEY_ZONEMAP_DATA_SET));
      
        dataNestedElement.appendChild(xmldoc.createTextNode("\n"));
      
        dataElement.appendChild(dataNestedElement);
        dataElement.appendChild(xmldoc.createTextNode("\n"));
        PLWriteXML.addXMLElement(dataNestedElement, PLKeyTable.PLIST_KEY_ZONEMAP_DATA_DATA, tempDataSetElem);
      }
      
      
      Enumeration indx2 = m_zonemapZones.elements();
      ZonemapZones tempZonesElem = null;
      
      while (indx2.hasMoreElements()) {
        tempZonesElem = (ZonemapZones)indx2.nextElement();
        tempZonesElem.addToXMLDocument(xmldoc, dataElement);
      }
      
      
    }
    
    
    
  } // End of nested class ZonemapZones  
  
}
