package com.portal.loadpricelist;

/**
 * Batch Handler that processes the price list's offer profile data from the
 * source DB.
 *
 * The offer profile data is processed with the default retrieval and XML write
 * behavior.
 */
public class PLOfferProfileBatchHandler extends PLObjectBatchHandler {

    public PLOfferProfileBatchHandler() {
        // The price object picks the query and the name of each output file.
        this.priceObject = PLPriceObject.OFFERPROFILE;
    }
}
