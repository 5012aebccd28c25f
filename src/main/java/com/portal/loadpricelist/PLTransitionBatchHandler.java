package com.portal.loadpricelist;

/*
 * Transition Batch Handler. This will parse and handle Transition Elements
 */
public class PLTransitionBatchHandler extends PLObjectBatchHandler
{    
  public PLTransitionBatchHandler() {
    super();
    // Set after super() so this value replaces any value the base constructor assigns.
    priceObject = PLPriceObject.TRANSITION;
  }
}
