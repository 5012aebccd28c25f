/*
 * Serves as the SAX error handler for the XML parser: every error, warning and fatal error stores
 * its line, URI and message in the shared LoadPriceList.errMsg field and is then rethrown.
 */
package com.portal.loadpricelist;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/*
 * Class PLRWErrorHandler for error handling for XML parser
 */


class PLRWErrorHandler implements ErrorHandler {
    // throw exception for error
    @Override
    public void error(SAXParseException exception) throws SAXException {
        // Overwrites the shared message, so only the most recent problem is kept; the line number
        // is -1 when the parser has none.
        LoadPriceList.errMsg = "Line: " + exception.getLineNumber() + " " +
            "URI:  " + exception.getSystemId() + " " +
            "Message: " + exception.getMessage();
        throw exception;
    }

    // throw exception for warning
    @Override
    public void warning(SAXParseException exception) throws SAXException {
        LoadPriceList.errMsg = "Line: " + exception.getLineNumber() + " " +
            "URI:  " + exception.getSystemId() + " " +
            "Message: " + exception.getMessage();
        
        // Rethrowing here ends the parse, so even a warning stops the load.
        throw exception;
    }
  
    // throw exception for fatal error
    @Override
    public void fatalError(SAXParseException exception)
        throws SAXException {
        LoadPriceList.errMsg = "Line: " + exception.getLineNumber() + " " +
            "URI:  " + exception.getSystemId() + " " +
            "Message: " + exception.getMessage();
        
        throw exception;
    }
}
