package com.portal.loadpricelist;

import com.portal.pcm.DefaultLog;
import com.portal.pcm.EBufException;
import com.portal.pcm.FList;
import com.portal.pcm.SparseArray;
import com.portal.pcm.fields.FldRumList;
import com.portal.pcm.fields.FldRumName;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class for processing and storing rum list information.
 */
class PLRWRumListData
{
	/**
	 * Stays null until set from an FList or from XML.
	 */
	private String	m_rumName;

	/**
	 * Default constructor.
	 */
	PLRWRumListData( )
	{
		init( );
	}

	/**
	 * Constructor that reads the rum name from an flist.
	 */
	PLRWRumListData( FList fList )
	{
		// A missing rum name field leaves the name null, which addFlist later reports as a
		// warning.
		init( );

		try
		{
			if ( fList.hasField (FldRumName.getInst()) )
				m_rumName = (String) fList.get( FldRumName.getInst() );
		}
		catch (EBufException ebuf)
		{
			LoadPriceList.createErrMessage( "rumlist.err.construct.create.fail" );
			appendRumName( );
			DefaultLog.log(2, "Can not init rum list flist" + ebuf.toString() );
		}
	}

	/**
	 * Gets the value of the rum name
	 */
	String	getRumName( )
	{
		return m_rumName;
	}

	/**
	 * Parses the rum list information from xml file.
	 *
	 * Returns an integer as follows:
	 *					1 operation succeeded
	 *					0 operation had warning
	 *					-1 operation failed
	 */
	int parseRumListData( Node baseNode, int nesting )
	{
		NodeList		list = null;
		int				numNodes = -1;
		Node			childNode = null;

		String			currElem = null;
		int				result = 1;

		// check to see that something has been passed in
		if (baseNode == null)
			return 0;

		if ( LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP )
			PLReadXML.dumpNodeInfo( baseNode, nesting );

		if ( baseNode.hasChildNodes() )
		{
			list = baseNode.getChildNodes();
			numNodes = list.getLength();
			// Only child elements with key 62 are used, so if several appear the last one wins.
			// All other children are ignored.
			for( int i = 0 ; i < numNodes ; i++)
			{
				childNode = list.item(i);
				if ( (currElem = childNode.getNodeName()) == null )
					return 0;

				switch ( PLKeyTable.findValue( currElem ) )
				{
				case PLKeyTable.PLIST_KEY_RUM_NAME:
					m_rumName = PLReadXML.getPriceListNodeValue( childNode );
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Adds this rum list object to the flist.
	 */
	int addFlist( FList fList ) throws EBufException, IOException
	{
		FList	newFlist = null;
		SparseArray		sa = null;
		int				result = 1;
		int				i = 0;

		try
		{
			// A missing name only warns, returning 0 without touching fList.
			if ( (result = validObject(fList)) <= 0 )
				return result;

			newFlist = new FList( );
			newFlist.set( FldRumName.getInst(), m_rumName );

			// The new entry goes at the index equal to the current element count; with 2 existing
			// entries it lands at index 2. Duplicate names are not checked.
			i = 0;
			if (fList.hasField(FldRumList.getInst()))
			{
				sa = (SparseArray) fList.get( FldRumList.getInst() );
				i = sa.getSize( );
			}
			else
				sa = new SparseArray( );

			sa.add( i, newFlist );

			fList.set( FldRumList.getInst(), sa );
		}
		catch ( EBufException ebuf )
		{
			LoadPriceList.createErrMessage( "rumlist.err.create.flist.fail" );
			DefaultLog.log(2, "Can not create rumlist flist" + m_rumName + ebuf.toString() );
			// Rethrown after logging so the caller sees the failure as well as the message.
			throw ebuf;
		}

		return result;
	}

	/**
	 * Adds the rum list object to an XML file for dumping.
	 */
	int addToXMLDocument( Document doc, Element rootElement )
	{
		Element		rumListPart = null;
		String		mainKey = PLKeyTable.findKey( PLKeyTable.PLIST_KEY_RUM_LIST );
		int			result = 1;

		if (mainKey == null)
			return 0;

		if ( LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_ON )
			LoadPriceList.printMessage( "rumlist.rumname", m_rumName );

		rumListPart = doc.createElement( mainKey );

		// The element is attached before the name check, so a nameless entry still leaves an empty
		// element and returns -1.
		rumListPart.appendChild( doc.createTextNode( "\n" ) );

		rootElement.appendChild( rumListPart );
		rootElement.appendChild( doc.createTextNode( "\n" ) );

		if ( (m_rumName == null) || (m_rumName.length() == 0) )
		{
			LoadPriceList.createErrMessage( "rumlist.err.data.require.name" );
			return -1;
		}

		PLWriteXML.addXMLElement( rumListPart, PLKeyTable.PLIST_KEY_RUM_NAME, m_rumName );

		return result;
	}

	/**
	 * Validates that the rum list has a name.
	 */
	private int validObject( FList fList )
	{
		// A missing name is a warning here but a failure when writing XML.
		if ( (m_rumName == null) || (m_rumName.length() == 0) )
		{
			LoadPriceList.createErrMessage( "rumlist.err.data.require.name" );
			return 0;
		}

		return 1;
	}

	/**
	 * Appends the rum list name to the error buffer.
	 */
	private void appendRumName( )
	{
		LoadPriceList.appendErrMessage( "rumlist.string", (": " + m_rumName) );
	}

	/**
	 * Initializes internal variables.
	 */
	private void init( )
	{
		m_rumName	=	null;
	}
}
