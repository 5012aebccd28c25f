package com.portal.loadpricelist;

/**
 * Batch Handler that processes the price list's dependency data from the source
 * DB.
 *
 * The dependency data is processed with the default retrieval and XML write
 * behavior.
 */
public class PLDependencyBatchHandler extends PLObjectBatchHandler {

    public PLDependencyBatchHandler() {
        // The price object picks the query and the name of each output file.
        this.priceObject = PLPriceObject.DEPENDENCY;
    }
}
