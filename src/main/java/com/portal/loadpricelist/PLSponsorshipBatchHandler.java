package com.portal.loadpricelist;

/*
 * Sponsorship Batch Handler. This will parse and handle Sponsorship Elements
 */
public class PLSponsorshipBatchHandler extends PLObjectBatchHandler
{    
  public PLSponsorshipBatchHandler() {
    super();
    // Set after super() so this value replaces any value the base constructor assigns.
    priceObject = PLPriceObject.SPONSORSHIP;
  }
}
