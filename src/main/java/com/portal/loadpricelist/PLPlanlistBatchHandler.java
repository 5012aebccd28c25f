package com.portal.loadpricelist;

/**
 * Batch Handler that processes the price list's planlist data from the
 * source DB.
 *
 * The planlist data is processed with the default retrieval and XML write 
 * behavior.
 */
public class PLPlanlistBatchHandler extends PLObjectBatchHandler {

  public PLPlanlistBatchHandler() {
    // The price object picks the query and the file naming.
    this.priceObject = PLPriceObject.PLANLIST;
  }
}
