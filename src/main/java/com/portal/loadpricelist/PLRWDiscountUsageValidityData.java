package com.portal.loadpricelist;

import com.portal.pcm.FList;
import com.portal.pcm.fields.FldDiscountUsageValidity;

/**
 * This class is for the purpose of reading/writing discount usage validity rules elements.
 *
 */
public class PLRWDiscountUsageValidityData extends PLRWDiscountValidityData
{
	public PLRWDiscountUsageValidityData()
	{
	}

	public PLRWDiscountUsageValidityData(FList inListFlds)
	{
		super(inListFlds);
	}

    /**
     * Runs from the base constructors before any FList is read, so the array field and tag key
     * must be set here.
     */
    @Override
    protected void init()
    {
        setDiscountValidityArray(FldDiscountUsageValidity.getInst());
        setDiscountValidityKey(PLKeyTable.PLIST_KEY_DISCOUNT_USAGE_VALIDITY);
    }
}
