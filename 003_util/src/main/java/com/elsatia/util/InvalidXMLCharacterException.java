package com.elsatia.util;

import org.xml.sax.SAXException;

/** Exception thrown when invalid XML characters are encountered */
public class InvalidXMLCharacterException extends SAXException
{
    /**
     * A fixed serial version keeps serialized forms stable.
     */
    private static final long serialVersionUID = 20101216L;

    public InvalidXMLCharacterException(String msg)
    {
        super(msg);
    }
}
