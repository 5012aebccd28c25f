/*
 * Holds one rollover definition and converts it between four forms. The FList constructor and
 * parseRolloverData bring data in from the system and from an XML rollover node. addFlist and
 * addToXMLDocument write it back out as a new entry in a parent FList's rollovers array or as an
 * XML element. Balance impacts are handed off to PLRWRolloverBalImpactData objects kept in
 * mBalImpacts, and each one converts itself in the same directions. Methods return 1 for success,
 * 0 for a warning and -1 for failure, and most failure paths add the rollover name to the error
 * message that LoadPriceList is building.
 */
package com.portal.loadpricelist;

import com.portal.pcm.EBufException;
import com.portal.pcm.FList;
import com.portal.pcm.SparseArray;
import com.portal.pcm.fields.FldBalImpacts;
import com.portal.pcm.fields.FldCode;
import com.portal.pcm.fields.FldDateRangeType;
import com.portal.pcm.fields.FldDescr;
import com.portal.pcm.fields.FldEndT;
import com.portal.pcm.fields.FldName;
import com.portal.pcm.fields.FldRelativeEndOffset;
import com.portal.pcm.fields.FldRelativeEndUnit;
import com.portal.pcm.fields.FldRelativeStartOffset;
import com.portal.pcm.fields.FldRelativeStartUnit;
import com.portal.pcm.fields.FldRollovers;
import com.portal.pcm.fields.FldStartT;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PLRWRolloverData
{
	/**
	 * Written for the date range type attribute: addToXMLDocument writes ABSOLUTE when
	 * mDateRangeType is 0 and RELATIVE for any other value.
	 */
	private static final	String	ABSOLUTE = "absolute";
	private static final	String	RELATIVE = "relative";

	/**
	 * Unit names used in both directions with fixed codes: 1 second, 2 minute, 3 hour, 4 day.
	 */
	private static final	String	SECOND = "second";
	private static final	String	MINUTE = "minute";
	private static final	String	DAY = "day";
	private static final	String	HOUR = "hour";
	private static final	String	NEWLINE = "\n";

	private String	mName;
	private String	mCode;
	private String	mDescription;
	/**
	 * 0 means absolute and 1 means relative; validObject returns a warning for any other value.
	 */
	private int		mDateRangeType;
	/**
	 * A date at time 0 counts as unset, so addToXMLDocument omits it and validObject skips the
	 * start/end ordering check when the end is 0.
	 */
	private Date	mStartDate;
	private Date	mEndDate;
	private int		mRelStartOffset;
	private int		mRelEndOffset;
	/**
	 * Unit codes from 1 to 4. init sets both to 1, and validObject warns on anything outside that
	 * range.
	 */
	private int		mRelStartUnit;
	private int		mRelEndUnit;

	/**
	 * Untyped list of PLRWRolloverBalImpactData, filled in source order and written out in that
	 * same order.
	 */
	private ArrayList	mBalImpacts;

	// Use default constructor
	public PLRWRolloverData( )
	{
		init();
	}

	/**
	 * Only FldName is read without a hasField check; every other field keeps its init default when
	 * absent. On EBufException, fields read before the failure are kept, an error naming the
	 * rollover is recorded, and the constructor returns without rethrowing.
	 */
	public PLRWRolloverData( FList fList )
	{
		SparseArray		sa = null;
		PLRWRolloverBalImpactData		balImpactData = null;
		int				i = 0;
		FList			f = null;
		Enumeration		e = null;

		// Must run first so that absent fields keep their defaults and mBalImpacts exists before
		// impacts are added.
		init();

		try
		{
			// required fields
			mName	= (String) fList.get( FldName.getInst() );

			if (fList.hasField (FldCode.getInst()))
				mCode	= (String) fList.get( FldCode.getInst() );

			if (fList.hasField (FldDescr.getInst()))
				mDescription = (String) fList.get( FldDescr.getInst() );

			if (fList.hasField (FldDateRangeType.getInst()))
				mDateRangeType = ( (Integer) fList.get( FldDateRangeType.getInst() ) ).intValue();

			if (fList.hasField (FldStartT.getInst()))
				mStartDate = (Date) fList.get( FldStartT.getInst() );

			if (fList.hasField (FldEndT.getInst()))
				mEndDate = (Date) fList.get( FldEndT.getInst() );

			if (fList.hasField (FldRelativeStartOffset.getInst()))
			{
				Integer	val = (Integer) fList.get( FldRelativeStartOffset.getInst() );
				mRelStartOffset = val.intValue( );
			}

			if (fList.hasField (FldRelativeEndOffset.getInst()))
			{
				Integer	val = (Integer) fList.get( FldRelativeEndOffset.getInst() );
				mRelEndOffset = val.intValue( );
			}
			if (fList.hasField (FldRelativeStartUnit.getInst()))
				mRelStartUnit = ( (Integer) fList.get( FldRelativeStartUnit.getInst() ) ).intValue();

			if (fList.hasField (FldRelativeEndUnit.getInst()))
				mRelEndUnit = ( (Integer) fList.get( FldRelativeEndUnit.getInst() ) ).intValue();

			if (fList.hasField (FldBalImpacts.getInst()))
			{
				// Fetching each element by its key from the key enumerator reaches every entry
				// even when indices are not contiguous, for example keys 0 and 5.
				sa = (SparseArray) fList.get( FldBalImpacts.getInst() );
				e = sa.getKeyEnumerator( );

				while( e.hasMoreElements() )
				{
					// get flist for parsing
					i = ((Integer) e.nextElement()).intValue();
					f = (FList) sa.elementAt( i );

					// create a new rollover balance impact data
					balImpactData  = new PLRWRolloverBalImpactData( f );

					mBalImpacts.add( balImpactData );
				}
			}
		}
		catch (EBufException ebuf)
		{
			LoadPriceList.createErrMessage( "rollover.err.construct.create.fail" );

			appendRolloverName( );
		}
	}
	/**
	 * Parses node <Rollover>, and all of it's children nodes to get the
	 * information for this rollover.
	 *
	 * Returns an integer as follows:
	 *					1 operation succeeded
	 *					0 operation had warning
	 *					-1 operation failed
	 */

	int parseRolloverData( Node node, int nesting )
	{
		NodeList		list = null;
		int				numNodes = -1;
		Node			childNode = null;
		int				i = 0;
		int				returnVal = 1;
		String			nodeValue = null;

		// A null node is reported as a warning (0), not a failure.
		if (node == null)
			return 0;

		if ( LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP )
			PLReadXML.dumpNodeInfo( node, nesting );

		if ( (nodeValue = node.getNodeName()) == null )
			return 0;

		// Only a node whose name maps to the rollovers key is parsed; any other name returns 1
		// with nothing read. Attributes are parsed first, and children are skipped if they fail.
		// The first child returning 0 or -1 ends the loop, and that value is returned.
		switch ( PLKeyTable.findValue( nodeValue ) )
		{
			case PLKeyTable.PLIST_KEY_ROLLOVERS:
				if ( (returnVal = parseRolloverAttr( node, nesting )) > 0)
				{
					if (node.hasChildNodes())
					{
						list = node.getChildNodes();
						numNodes = list.getLength();

						for ( i = 0 ; i < numNodes ; i++)
						{
							childNode = list.item(i);

							if ( (returnVal = parseRolloverNode( childNode, nesting)) <= 0)
							{
								appendRolloverName( );
								break;
							}
						}
					}
				}
				else
					appendRolloverName( );
				break;

			default:
				break;
		}

		return returnVal;
	}

	int addFlist( FList fList ) throws EBufException, IOException
	{
		int result = 1;
		FList	newFlist = null;
		SparseArray		sa = null;
		int				i = 0;

		// Checks this rollover against the ones already in fList, so it must run before this
		// rollover is appended. A warning (0) also stops the add.
		if ( (result = validObject(fList)) <= 0 )
		{
			appendRolloverName( );
			return result;
		}

		// The name is always set and the code only when non-empty. The description is set when
		// non-null, even if empty. Every date and numeric field is written, including dates still
		// at time 0.
		newFlist = new FList( );
		newFlist.set( FldName.getInst(), mName );

		if ( mCode != null && mCode.length() > 0 )
			newFlist.set( FldCode.getInst(), mCode );

		if ( mDescription != null )
			newFlist.set( FldDescr.getInst(), mDescription );

		newFlist.set( FldDateRangeType.getInst(), new Integer( mDateRangeType ) );
		newFlist.set( FldStartT.getInst(), mStartDate );
		newFlist.set( FldEndT.getInst(), mEndDate );
		newFlist.set( FldRelativeStartOffset.getInst(), new Integer( mRelStartOffset ) );
		newFlist.set( FldRelativeEndOffset.getInst(), new Integer( mRelEndOffset ) );
		newFlist.set( FldRelativeStartUnit.getInst(), new Integer( mRelStartUnit ) );
		newFlist.set( FldRelativeEndUnit.getInst(), new Integer( mRelEndUnit ) );

		// Each balance impact adds itself into newFlist. The first non-positive result returns
		// before newFlist is attached to fList, so a partly built rollover is not added.
		for (i = 0, result = 1 ; i < mBalImpacts.size() ; i++)
		{
			if ( ( result  = ((PLRWRolloverBalImpactData) mBalImpacts.get(i)).addFlist( newFlist ) ) <= 0)
			{
				appendRolloverName( );
				return result;
			}
		}

		// The new rollover goes at an index equal to the array's current size, for example 3 when
		// three rollovers exist. With no rollovers field, a new array starts at index 0.
		i = 0;
		if (fList.hasField(FldRollovers.getInst()))
		{
			sa = (SparseArray) fList.get( FldRollovers.getInst() );
			i = sa.getSize( );
		}
		else
			sa = new SparseArray( );

		sa.add( i, newFlist );

		// Setting the array back is what attaches it when it was newly created above.
		fList.set( FldRollovers.getInst(), sa );

		// Holds 1 when there are no balance impacts, otherwise the last impact's positive result.
		return result;
	}

	int addToXMLDocument( Document doc, Element rootElement )
	{
		Element			rolloverPart = null;
		String			mainKey = PLKeyTable.findKey( PLKeyTable.PLIST_KEY_ROLLOVERS );
		int				result = 1;

		// Returns a warning when the key table has no name for the rollovers key.
		if (mainKey == null)
			return 0;

		if ( LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_ON )
		{
			LoadPriceList.printMessage( "rollover.write.rollover", mName );

			if ( mCode != null && mCode.length() > 0 )
				LoadPriceList.printMessage( "rollover.write.rollover", mCode );
		}

		// The element is attached to the root before the name is checked, so a missing name still
		// leaves an element with its attributes in the document while the method returns -1.
		rolloverPart = doc.createElement( mainKey );

		if (mDateRangeType == 0)
			PLWriteXML.addXMLAttribute( rolloverPart, PLKeyTable.PLIST_KEY_DATE_RANGE_TYPE, ABSOLUTE );
		else
			PLWriteXML.addXMLAttribute( rolloverPart, PLKeyTable.PLIST_KEY_DATE_RANGE_TYPE, RELATIVE );

		// A unit code outside 1 to 4 writes no attribute; the end unit below follows the same
		// rule.
		if (mRelStartUnit == 1)
			PLWriteXML.addXMLAttribute( rolloverPart, PLKeyTable.PLIST_KEY_RELATIVE_START_UNIT, SECOND );
		else
			if (mRelStartUnit == 2)
				PLWriteXML.addXMLAttribute( rolloverPart, PLKeyTable.PLIST_KEY_RELATIVE_START_UNIT, MINUTE );
			else
				if (mRelStartUnit == 3)
					PLWriteXML.addXMLAttribute( rolloverPart, PLKeyTable.PLIST_KEY_RELATIVE_START_UNIT, HOUR );
				else if (mRelStartUnit == 4)
					PLWriteXML.addXMLAttribute( rolloverPart, PLKeyTable.PLIST_KEY_RELATIVE_START_UNIT, DAY );

		if (mRelEndUnit == 1)
			PLWriteXML.addXMLAttribute( rolloverPart, PLKeyTable.PLIST_KEY_RELATIVE_END_UNIT, SECOND );
		else
			if (mRelEndUnit == 2)
				PLWriteXML.addXMLAttribute( rolloverPart, PLKeyTable.PLIST_KEY_RELATIVE_END_UNIT, MINUTE );
			else
				if (mRelEndUnit == 3)
					PLWriteXML.addXMLAttribute( rolloverPart, PLKeyTable.PLIST_KEY_RELATIVE_END_UNIT, HOUR );
				else if (mRelEndUnit == 4)
					PLWriteXML.addXMLAttribute( rolloverPart, PLKeyTable.PLIST_KEY_RELATIVE_END_UNIT, DAY );

		rolloverPart.appendChild( doc.createTextNode( NEWLINE ) );

		rootElement.appendChild( rolloverPart );
		rootElement.appendChild( doc.createTextNode( NEWLINE ) );

		if (mName == null || mName.length( ) == 0)
		{
			LoadPriceList.createErrMessage( "rollover.err.require.name" );
			appendRolloverName( );

			return -1;
		}
		else
		{
			PLWriteXML.addXMLElement( rolloverPart, PLKeyTable.PLIST_KEY_ROLLOVER_NAME, mName );

			if (mCode != null && mCode.length( ) > 0)
				PLWriteXML.addXMLElement( rolloverPart, PLKeyTable.PLIST_KEY_ROLLOVER_CODE, mCode );

			if ( (mDescription != null) && (mDescription.length() > 0) )
				PLWriteXML.addXMLElement( rolloverPart, PLKeyTable.PLIST_KEY_DESCRIPTION, mDescription );

			// Dates at time 0 are left out, while both offsets are always written even when 0.
			if (mStartDate.getTime() != 0)
				PLWriteXML.addXMLDateTimeElement( rolloverPart, PLKeyTable.PLIST_KEY_START_TIME, mStartDate );

			if (mEndDate.getTime() != 0)
				PLWriteXML.addXMLDateTimeElement( rolloverPart, PLKeyTable.PLIST_KEY_END_TIME, mEndDate );

			PLWriteXML.addXMLIntElement( rolloverPart, PLKeyTable.PLIST_KEY_RELATIVE_START_OFFSET, mRelStartOffset );
			PLWriteXML.addXMLIntElement( rolloverPart, PLKeyTable.PLIST_KEY_RELATIVE_END_OFFSET, mRelEndOffset );

			// Balance impacts become children of the rollover element, and the first failure stops
			// the loop.
			for (int i = 0 ; i < mBalImpacts.size() ; i++)
			{
				if ( (result = ((PLRWRolloverBalImpactData) mBalImpacts.get(i)).addToXMLDocument( doc, rolloverPart ) ) <= 0)
				{
					appendRolloverName( );
					return result;
				}
			}

			return result;
		}
	}

	/**
	 * Handles both attribute nodes from parseRolloverAttr and child elements from
	 * parseRolloverData, so each key is matched the same way whichever form it arrives in.
	 */
	private int parseRolloverNode( Node baseNode, int nesting )
	{
		int				result = 1;
		String			nodeValue = null;
		PLRWRolloverBalImpactData		rolloverBalImpactData = null;

		if (baseNode == null)
			return 0;

		if ( LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP )
			PLReadXML.dumpNodeInfo( baseNode, nesting );

		if ( (nodeValue = baseNode.getNodeName()) != null )
		{
			switch ( PLKeyTable.findValue( nodeValue ) )
			{
				// optional start time parameter

				case PLKeyTable.PLIST_KEY_START_TIME:
					// A date that cannot be read gives null and returns -1 as a failure.
					if ( (mStartDate = PLReadXML.getPriceListDateTimeValue( baseNode )) == null)
						return -1;
					break;

				case PLKeyTable.PLIST_KEY_END_TIME:
					if ( (mEndDate = PLReadXML.getPriceListDateTimeValue( baseNode )) == null)
						return -1;
					break;

				case PLKeyTable.PLIST_KEY_DATE_RANGE_TYPE:
					// The date range type reads the node's own value, which for an attribute node
					// is the attribute text.
					nodeValue = baseNode.getNodeValue( );

					// Text other than the two known words leaves the current value, 0 by default.
					if (nodeValue.equals("absolute"))
						mDateRangeType = 0;
					else if (nodeValue.equals("relative"))
						mDateRangeType = 1;
					break;

				case PLKeyTable.PLIST_KEY_RELATIVE_END_OFFSET:
					// new Integer(String) throws NumberFormatException for non-numeric text, and
					// this method does not catch it.
					mRelEndOffset = (new Integer( PLReadXML.getPriceListNodeValue (baseNode) )).intValue();
					break;

				case PLKeyTable.PLIST_KEY_RELATIVE_START_OFFSET:
					mRelStartOffset = (new Integer( PLReadXML.getPriceListNodeValue (baseNode) )).intValue();
					break;

				case PLKeyTable.PLIST_KEY_RELATIVE_START_UNIT:
					nodeValue = PLReadXML.getPriceListNodeValue( baseNode );

					// Unrecognised unit text leaves the current code, 1 by default, so the value
					// is never reset to an invalid code here.
					if (nodeValue.equals("second"))
						mRelStartUnit = 1;
					else
						if (nodeValue.equals("minute"))
							mRelStartUnit = 2;
						else
							if (nodeValue.equals("hour"))
								mRelStartUnit = 3;
							else
								if (nodeValue.equals("day"))
									mRelStartUnit = 4;
					break;

				case PLKeyTable.PLIST_KEY_RELATIVE_END_UNIT:
					nodeValue = PLReadXML.getPriceListNodeValue( baseNode );

					if (nodeValue.equals("second"))
						mRelEndUnit = 1;
					else
						if (nodeValue.equals("minute"))
							mRelEndUnit = 2;
						else
							if (nodeValue.equals("hour"))
								mRelEndUnit = 3;
							else
								if (nodeValue.equals("day"))
									mRelEndUnit = 4;
					break;

				case PLKeyTable.PLIST_KEY_BALANCE_IMPACTS:
					// Each balance impacts child gets its own object, parsed one nesting level
					// deeper, and is kept only when parsing succeeds.
					rolloverBalImpactData = new PLRWRolloverBalImpactData( );

					if ( (result = rolloverBalImpactData.parseRolloverBalImpactData( baseNode, nesting + 1 )) <= 0)
						return result;

					mBalImpacts.add( rolloverBalImpactData );
					break;

				case PLKeyTable.PLIST_KEY_ROLLOVER_NAME:
					mName = PLReadXML.getPriceListNodeValue( baseNode );

					if ( LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_ON )
						LoadPriceList.printMessage( "rollover.read.rollover", mName );
					break;

				case PLKeyTable.PLIST_KEY_ROLLOVER_CODE:
					mCode = PLReadXML.getPriceListNodeValue( baseNode );

					if ( LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_ON )
						LoadPriceList.printMessage( "rollover.read.rollover", mCode );
					break;

				case PLKeyTable.PLIST_KEY_DESCRIPTION:
					mDescription = PLReadXML.getPriceListNodeValue( baseNode );
					break;

				case PLKeyTable.PLIST_KEY_XMLTEXT:
					break;

				// Unknown tags are ignored and do not change the result.
				default:
					if ( LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP )
						PLReadXML.dumpUnknownTagNode( baseNode );
					break;
			}
		}

		return result;
	}

	private int validObject( FList fList )
	{
		SparseArray	rollovers = null;
		Enumeration	e = null;
		FList		f = null;

		try
		{
			// A missing name and a duplicate name or code are failures (-1). Time ordering and
			// out-of-range codes are warnings (0), all reported under the same message key.
			if ( (mName == null) || (mName.length() == 0) )
			{
				LoadPriceList.createErrMessage( "rollover.err.require.name" );
				return -1;
			}

			if (fList.hasField(FldRollovers.getInst()))
			{
				rollovers = (SparseArray) fList.get( FldRollovers.getInst() );
				e = rollovers.getValueEnumerator( );

				while (e.hasMoreElements())
				{
					f = (FList) e.nextElement( );

					// Compared against every existing rollover. Because String.equals(null) is
					// false, a null mCode never matches an existing code.
					if ( (f.hasField(FldName.getInst())) && ( (String) f.get(FldName.getInst()) ).equals(mName) )
					{
						LoadPriceList.createErrMessage( "rollover.err.objname.existed", mName );

						return -1;
					}

					if ( (f.hasField(FldCode.getInst())) && ( (String) f.get(FldCode.getInst()) ).equals(mCode) )
					{
						LoadPriceList.createErrMessage( "rollover.err.objcode.existed", mCode );

						return -1;
					}
				}
			}

			// Example: start time 200 with end time 100 returns a warning, while an end time of 0
			// is treated as unset and skips the check.
			if ( (mEndDate.getTime() != 0) && (mStartDate.getTime() > mEndDate.getTime()) )
			{
				LoadPriceList.createErrMessage( "rollover.err.start.end.time" );
				return 0;
			}

			if ( (mRelStartUnit != 1) && (mRelStartUnit != 3) && (mRelStartUnit != 4) && (mRelStartUnit != 2) )
			{
				LoadPriceList.createErrMessage( "rollover.err.start.end.time" );
				return 0;
			}

			if ( (mRelEndUnit != 1) && (mRelEndUnit != 3) && (mRelEndUnit != 4) && (mRelEndUnit != 2) )
			{
				LoadPriceList.createErrMessage( "rollover.err.start.end.time" );
				return 0;
			}

			if ( (mDateRangeType != 0) && (mDateRangeType != 1) )
			{
				LoadPriceList.createErrMessage( "rollover.err.start.end.time" );
				return 0;
			}
		}
		catch (EBufException ebuf)
		{
			LoadPriceList.createErrMessage( "rollover.err.valid.failure", mName );
			return -1;
		}

		return 1;
	}


	private int parseRolloverAttr( Node baseNode, int nesting )
	{
		NamedNodeMap	attrList = null;
		int				numAttrs = 0;
		int				result = 1;

		attrList = baseNode.getAttributes( );

		// Nodes without an attribute map have nothing to parse and succeed with 1.
		if (attrList == null)
			return result;

		numAttrs = attrList.getLength( );
		for ( int i = 0 ; i < numAttrs ; i++ )
		{
			// Attribute nodes are passed through parseRolloverNode, so their names go through the
			// same key table as child elements.
			if ( (result = parseRolloverNode( attrList.item(i) , nesting + 1)) <= 0)
				return result;
		}

		return result;
	}

	private void init( )
	{
		mName			=	null;
		mCode			=	null;
		mDescription	=	null;
		// New Date(0) is the unset marker that addToXMLDocument and validObject test against.
		mStartDate		=	new Date( 0 );
		mEndDate		=	new Date( 0 );
		mDateRangeType	=	0;
		mRelStartUnit	=	1;
		mRelEndUnit		=	1;
		mRelStartOffset	=	0;
		mRelEndOffset	=	0;

		mBalImpacts = new ArrayList( );
	}

	private void appendRolloverName( )
	{
		// String concatenation turns a null name into the text "null" rather than failing.
		LoadPriceList.appendErrMessage( "rollover.string", (": " + mName) );
	}
}
