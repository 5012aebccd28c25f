package com.portal.loadpricelist;

/**
 * Batch Handler that processes the price list's bestpricing data from the
 * source DB.
 *
 * The bestpricing data is processed with the default retrieval and XML write
 * behavior.
 */
public class PLBestPricingBatchHandler extends PLObjectBatchHandler {

    public PLBestPricingBatchHandler() {
        // The price object picks the query and the name of each output file.
        this.priceObject = PLPriceObject.BESTPRICING;
    }
}
