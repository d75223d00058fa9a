package com.elsatia.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.XMLEvent;
import javax.xml.validation.Schema;
import javax.xml.validation.ValidatorHandler;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * <p>Implements XMLEventReader by consuming events from a XMLStreamReader and
 * validating it as possible. Validation and  event reading are interleaved, saving memory on large XML files.</p>
 *
 */
public class ValidatingXMLEventReader implements XMLEventReader {

    private final XMLStreamReader _source;
    private final int _eventBufferSize;

    private enum StreamStatus {
        INIT,
        STARTED_DOC,
        ENDED_DOC
    }	
    
    /** queued pending events */
    private final Deque<XMLEvent> _pendingEvents = new ArrayDeque<XMLEvent>();
    
    /** XML validator, which consumes only SAX events */
    private final ValidatorHandler _validatingHandler;

    /** differently from validating handler, reconstructs events */
    private final ValidatedContentHandler _resultHandler; 
    
    /** document status of the events sent to _validatingHandler */
    private StreamStatus _streamStatus = StreamStatus.INIT;

    /**
     * This is set by hasNext() and thrown by fillEvents() once the queue is drained, then cleared
     * so it is thrown only once.
     */
    private XMLStreamException _pendingFailure;
    private boolean _sourceFinished;
    
    /**
     * <p>Create a validating XMLEventReader, which consumes events from a XMLStreamReader and
     * validates it against schema</p>
     * 
     * @param source source XMLStreamReader containing the XML source
     * @param schema XSD to validate the input against
     * @param eventFactory factory used to produce events. Must be local to the thread used by this reader
     * @param logger logger for reporting internal errors
     * @param eventBufferSize maximum number of events stored in this validator internal buffer
     */
    public ValidatingXMLEventReader(XMLStreamReader source, Schema schema, XMLEventFactory eventFactory,
                            Logger logger, int eventBufferSize) {
        // A non-positive size would keep fillEvents() from ever reading the source or reaching end
        // of input.
        if (eventBufferSize <= 0) {
            throw new IllegalArgumentException("event buffer size must be > 0");
        }
        _source = source;
        _eventBufferSize = eventBufferSize;
        _validatingHandler = schema.newValidatorHandler();
        // Every result event comes from this factory, and its location is reset for each source
        // event.
        _resultHandler
                = new ValidatedContentHandler(eventFactory != null ? eventFactory : XMLUtil.newEventFactory());
        // Validator output goes to the result handler, which rebuilds the validated SAX calls as
        // queued XMLEvents.
        _validatingHandler.setContentHandler(_resultHandler);
        _validatingHandler.setErrorHandler(XMLUtil.createStrictErrorHandler(logger));
    }
    

    public XMLStreamReader getSource() {
        return _source;
    }
    
    private boolean isFinished(){
        return _sourceFinished && _pendingEvents.isEmpty();
    }
    
    /**
     * True if the underlying XMLStreamReader has more events or if there are
     * events pending
     */
    @Override
    public boolean hasNext() {
        // The failure is deferred, and hasNext() returns true, so the caller's next nextEvent() or
        // peek() sees the exception.
        try {
            fillEvents();
        } catch (XMLStreamException e) {
            //under the NextEvent primitive pattern, control flow might be lost
            //so we delay it until the moment next is called
            _pendingFailure = e;
        }        
        return !isFinished();
    }
    
    /**
     * Returns next event in the XML stream. Methods in this class 
     * may cause the stream to fail, as it consumes and parses the underlying
     * stream in a 'lazy' manner.
     */    
    @Override
    public XMLEvent nextEvent() throws XMLStreamException {
        fillEvents();
        if (isFinished()) {
            throw new NoSuchElementException();
        }
        // The queue is non-empty here, because fillEvents() either filled it to the buffer size or
        // marked the source finished.
        return _pendingEvents.removeFirst();
    }

    @Override
    public Object getProperty(String name) {
        throw new UnsupportedOperationException();
    }   
    
    /**
     * Advances to the next START_ELEMENT or END_ELEMENT, throwing an XMLStreamException
     * on any other significant event.
     */
    @Override
    public XMLEvent nextTag() throws XMLStreamException {
        XMLEvent invalid = null;
        // If input ends first, invalid stays null and the message reads 'null'.
        while (hasNext()) {
            XMLEvent e = nextEvent();
            if (e.isStartElement() || e.isEndElement()) {
                return e;
            } else {
                int eType = e.getEventType();
                // Whitespace-only text, comments, START_DOCUMENT and processing instructions are
                // skipped and consumed. Any other event, including END_DOCUMENT, stops the search
                // with a failure.
                if ((e.isCharacters() && e.asCharacters().isWhiteSpace()) 
                        || eType == XMLStreamConstants.COMMENT
                        || eType == XMLStreamConstants.START_DOCUMENT
                        || eType == XMLStreamConstants.PROCESSING_INSTRUCTION) {
                    //ignore
                    continue;
                }
                invalid = e;
                break;
            }
        }
        throw failure("Encountered unexpected event ", invalid);
        
    }
    
    /**
     * Returns next event. Throws undeclared exception if the xml parsing fails.
     */
    @Override
    public XMLEvent next() {
        try {
            return nextEvent();
        } catch (XMLStreamException e) {
            // Iterator.next cannot throw checked exceptions, so parse failures are wrapped in
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
    
    /**
     * Returns the next event, without consuming it.
     * Returns null if there are no events left.
     */
    @Override
    public XMLEvent peek() throws XMLStreamException {
        // This can still throw a failure deferred by hasNext().
        fillEvents();
        if (isFinished()) {
            return null;
        } else {
                return _pendingEvents.peekFirst();
        }
    }
    
    /**
     * Get the text from an element with simple content. Stops reading input events after END_ELEMENT is found.
     * Text events are validated against the schema
     */
    @Override
    public String getElementText() throws XMLStreamException {
        StringBuilder sb = new StringBuilder();
        XMLEvent invalid = null;
        while (hasNext()) {
            XMLEvent e = nextEvent();
            // Text of any kind, whitespace included, is appended.
            if (e.isCharacters()){
                sb.append(e.asCharacters().getData());
            } else if (e.isEndElement()) {
                // END_ELEMENT is consumed, so the next read returns the event after it.
                return sb.toString();
            } else {
                // Comments, processing instructions and START_DOCUMENT are skipped. A nested
                // START_ELEMENT or END_DOCUMENT fails.
                int eType = e.getEventType();
                if ((e.isCharacters() && e.asCharacters().isWhiteSpace()) 
                        || eType == XMLStreamConstants.COMMENT
                        || eType == XMLStreamConstants.START_DOCUMENT
                              || eType == XMLStreamConstants.PROCESSING_INSTRUCTION) {
                    //ignore
                    continue;
                }
                invalid = e;
                break;
            }
        }
        throw failure("Encountered unexpected event ", invalid);        
    }
    
    /**
     * Closes this reader, cleaning up all pending events an leads it to EOF state
     */
    @Override
    public void close() throws XMLStreamException {
        // Marking the source finished makes hasNext() return false and nextEvent() throw
        // NoSuchElementException. A deferred failure is dropped.
        _sourceFinished = true;
        _pendingEvents.clear();
        _pendingFailure = null;
        _source.close();
    }

    /**
     * Not supported
     */
    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Consumes events from the XMLStreamReader, if available, and validates them on the fly,
     * making them available to be consumed via peek()/next().
     */
    private void fillEvents() throws XMLStreamException {
        // The queue is refilled only when empty, so events queued before a deferred failure are
        // still returned before it is thrown.
        if (!_pendingEvents.isEmpty() || _sourceFinished) {
            return;
        }        
        
        if (_pendingFailure != null) {
            XMLStreamException pendingFailure = _pendingFailure;
            //clear the exception in order to avoid trying to reparse it again
            _pendingFailure = null;                        
            throw pendingFailure;
        }
        
        // A new reader already stands on START_DOCUMENT, which next() would pass over.
        if (_streamStatus == StreamStatus.INIT && _source.getEventType() == XMLStreamConstants.START_DOCUMENT) {
            eventToContentHandler();
        }
        // The bound is checked before each source event. One source event can queue several
        // results, such as a held element plus new text, so the queue may exceed _eventBufferSize.
        while (_pendingEvents.size() < _eventBufferSize) {
            if (_source.hasNext()) {
                _source.next();
                //produce result events, as much as possible                
                eventToContentHandler();
                continue;
            }else {
                // At end of input, send endDocument if not yet sent, then emit any element still
                // held by the result handler.
                moveToStatus(StreamStatus.ENDED_DOC);
                try {
                    _resultHandler.flush();
                } catch (SAXException e) {
                    throw new XMLStreamException(e);
                }
                _sourceFinished = true;
                break;                
            }
        }
    }
    
    /**
     * Sends current event information to validation, implements a xml parser the fills 
     * the _pendingEvent list as much as possible
     * 
     * @throws XMLStreamException if the event is unexpected or the content handler (target) throws an exception
     */
    private void eventToContentHandler() throws XMLStreamException {
        try {
            // The location is set before dispatch, so events built by the factory carry it. A held
            // element is built at flush time, so it gets the location of the source event that
            // caused the flush.
            _resultHandler.setEventLocation(_source.getLocation());
            switch (_source.getEventType()) {
                case XMLStreamConstants.START_ELEMENT:
                    // Content seen before any START_DOCUMENT triggers an implicit startDocument,
                    // and the result handler then creates a default StartDocument event.
                    moveToStatus(StreamStatus.STARTED_DOC);
                    AttributesImpl attrs = new AttributesImpl();
                    for (int i = 0; i < _source.getAttributeCount(); i++) {
                        String localName = _source.getAttributeLocalName(i);
                        attrs.addAttribute(_source.getAttributeNamespace(i), localName,
                                DOMUtil.qualifiedName(_source.getAttributePrefix(i), localName),
                                _source.getAttributeType(i),
                                _source.getAttributeValue(i));
                    }
                    String localName = _source.getLocalName();
                    // The namespace declarations are sent before their element, as SAX orders
                    // them, so the validator has them in scope for that element.
                    for (int i = 0; i < _source.getNamespaceCount(); i++) {
                        _validatingHandler.startPrefixMapping(_source.getNamespacePrefix(i),
                                _source.getNamespaceURI(i));
                    }
                    _validatingHandler
                            .startElement(_source.getNamespaceURI(), 
                                        localName,                             
                                        DOMUtil.qualifiedName(_source.getPrefix(), localName), 
                                        attrs);

                    break;
                case XMLStreamConstants.END_ELEMENT:
                    moveToStatus(StreamStatus.STARTED_DOC);
                    localName = _source.getLocalName();
                    _validatingHandler
                            .endElement(_source.getNamespaceURI(), 
                                        localName,
                                        DOMUtil.qualifiedName(_source.getPrefix(), localName));
                    // At END_ELEMENT the reader reports the namespaces going out of scope. The
                    // result handler accepts endPrefixMapping only after endElement.
                    for (int i = 0; i < _source.getNamespaceCount(); i++) {
                        _validatingHandler.endPrefixMapping(
                                _source.getNamespacePrefix(i));
                    }
                    break;
                case XMLStreamConstants.PROCESSING_INSTRUCTION:
                    moveToStatus(StreamStatus.STARTED_DOC);                
                    _validatingHandler
                            .processingInstruction(_source.getPITarget(),
                                    _source.getPIData());
                    break;
                case XMLStreamConstants.CHARACTERS:
                // SPACE and CDATA are passed as characters, so they come out as plain Characters
                // events.
                case XMLStreamConstants.SPACE:
                case XMLStreamConstants.CDATA: {
                    moveToStatus(StreamStatus.STARTED_DOC);
                    _validatingHandler.characters(_source.getTextCharacters(),
                            _source.getTextStart(), _source.getTextLength());
                    break;
                }
                case XMLStreamConstants.COMMENT:
                // Comments and DTDs are not forwarded to the validator, so they never appear in
                // this reader's output.
                case XMLStreamConstants.DTD:
                    moveToStatus(StreamStatus.STARTED_DOC);                
                    break;
                case XMLStreamConstants.START_DOCUMENT: {
                    //the start document info is kept until the validator emits startDocument
                    moveToStatus(StreamStatus.INIT);
                    // This is saved before moving to STARTED_DOC because that move makes the
                    // validator call startDocument, which consumes the saved event.
                    _resultHandler
                            .saveStartDocInfo(_source.getEncoding(),
                                    _source.getVersion(),
                                    _source.isStandalone());
                    moveToStatus(StreamStatus.STARTED_DOC);
                    break;
                }
                case XMLStreamConstants.END_DOCUMENT:
                    moveToStatus(StreamStatus.STARTED_DOC);
                    moveToStatus(StreamStatus.ENDED_DOC);
                    break;
                case XMLStreamConstants.ENTITY_REFERENCE: {
                    moveToStatus(StreamStatus.STARTED_DOC);
                    // The entity's text is validated and emitted as characters.
                    char[] entityChars = _source.getText().toCharArray();
                    _validatingHandler.characters(entityChars, 0, entityChars.length);
                    break;
                }
                default:
                    throw new XMLStreamException("unexpected event "
                            + _source.getEventType(), _source.getLocation());
            }
        } catch (XMLStreamException e) {
            // This exception already carries a location. Other exceptions, including validator
            // SAXExceptions and internal state errors, are wrapped with the current source
            // location.
            throw e;
        } catch (Exception e) {
            throw new XMLStreamException(e.getMessage(),
                    _source.getLocation(), e);
        }
    }
    
    /**
     * Guarantee that _streamStatus >= expectedStatus by sending pending startDocument/endDocument events
     */
    private void moveToStatus(StreamStatus expectedStatus) throws XMLStreamException {
        // States only move forward INIT -> STARTED_DOC -> ENDED_DOC. Each step sends one
        // startDocument or endDocument to the validator, so going from INIT to ENDED_DOC sends
        // both.
        if (_streamStatus == expectedStatus) {//nothing to do
            return;
        }        
        // A request for an earlier state means a document event arrived out of order.
        if (expectedStatus.ordinal() < _streamStatus.ordinal()) {
            throw new IllegalStateException("unexpected internal status while parsing xml");
        }
        while (expectedStatus.ordinal() > _streamStatus.ordinal()) {
            try {
                switch (_streamStatus) {
                    case INIT:
                        _validatingHandler.startDocument();
                        _streamStatus = StreamStatus.STARTED_DOC;
                        break;
                    case STARTED_DOC:
                        _validatingHandler.endDocument();
                        _streamStatus = StreamStatus.ENDED_DOC;
                        break;
                    case ENDED_DOC:
                        break;
                    default:
                        throw new RuntimeException("unexpected stream status " + _streamStatus);
                }
                
            } catch (SAXException e) {
                throw new XMLStreamException(e);
            }
        }
    }

    /**
     * The event is null when input ended before a matching event was found.
     */
    private static XMLStreamException failure(String text, XMLEvent event) {
        if (event != null) {
            return new XMLStreamException(text + event, event.getLocation());
        } else {
            return new XMLStreamException(text + " 'null'");
        }        
    }
        /**
         * Consumes ValidatorHandler output and produce the corresponding XMLEvents
         */
        private final class ValidatedContentHandler implements ContentHandler {

            private final XMLEventFactory _eventFactory;
            
            /**
             * This is built from the source's START_DOCUMENT and used once, at the validator's
             * startDocument. When it is null, a default StartDocument is created instead.
             */
            private XMLEvent _startDocEvent;

            /** ====== pending event content ====================*/
            
            /**  one of XMLEvent.START_ELEMENT or XMLEvent.END_ELEMENT */
            private Integer _pendingEventType;
            /**
             * An element is held rather than queued until the next event, and the prefix mappings
             * that come before its startElement are kept with it. It is queued by flush(), which
             * every addEvent() call runs first.
             */
            private QName _pendingQName;
            private final List<Attribute> _pendingAttrs = new ArrayList<Attribute>();
            private final List<Namespace> _pendingNSs = new ArrayList<Namespace>();
            /** =============================*/
            
            private ValidatedContentHandler(XMLEventFactory eventFactory) {
                _eventFactory = eventFactory;
            }

            public void setEventLocation(Location location){
                _eventFactory.setLocation(location);
            }            

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
                flush();
                _pendingEventType = XMLEvent.START_ELEMENT;
                String[] unqName = DOMUtil.unqualifiedName(qName);
                // unqualifiedName yields the prefix at index 0 and the local name at index 1,
                // matching QName(namespace, local, prefix).
                _pendingQName = new QName(uri, unqName[1], unqName[0]);
                for (int i = 0; i < attrs.getLength(); i++) {
                    String[] attrUnqName = DOMUtil.unqualifiedName(attrs.getQName(i));
                    // The same split is used here, in createAttribute's prefix, namespace, local,
                    // value order.
                    _pendingAttrs.add(_eventFactory.createAttribute(attrUnqName[0], attrs.getURI(i), attrUnqName[1], attrs.getValue(i)));
                }
            }

            @Override
            public void startPrefixMapping(String prefix, String uri) throws SAXException {
                // The mapping comes before the startElement it belongs to, so any element still
                // held goes out first and the mapping waits for the next one.
                flush();
                _pendingNSs.add(_eventFactory.createNamespace(prefix, uri));
            }

            @Override
            public void endElement(String uri, String localName, String qName) throws SAXException {
                flush();
                _pendingEventType = XMLEvent.END_ELEMENT;
                String[] unqName = DOMUtil.unqualifiedName(qName);
                _pendingQName = new QName(uri, unqName[1], unqName[0]);
            }
            
            @Override
            /**
             * this is a noop, because namespaces are only recorded for start elements
             */
            public void endPrefixMapping(String prefix) throws SAXException {
                // The null check comes first for the same unboxing reason.
                if (_pendingEventType == null || _pendingEventType != XMLEvent.END_ELEMENT) {
                    throw new SAXException("Got end prefix mapping in unexpected event type " + _pendingEventType); 
                }
            }

            @Override
            public void characters(char[] ch, int start, int length) throws SAXException {
                // The text is copied into a new String, so no reference to the source's char array
                // is kept.
                addEvent(_eventFactory.createCharacters(new String(ch, start, length)));
            }

            @Override
            public void endDocument() throws SAXException {
                addEvent(_eventFactory.createEndDocument());
            }

            @Override
            public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
                addEvent(_eventFactory.createIgnorableSpace(new String(ch, start, length)));
            }

            @Override
            public void processingInstruction(String target, String data) throws SAXException {
                addEvent(_eventFactory.createProcessingInstruction(target, data));
            }

            @Override
            public void setDocumentLocator(Locator locator) {}

            @Override
            public void skippedEntity(String name) throws SAXException {};

            public void saveStartDocInfo(String encoding, String version, boolean isStandalone) {
                _startDocEvent = _eventFactory.createStartDocument(_source.getEncoding(), _source.getVersion(), _source.isStandalone());
            }
            
            
            @Override
            public void startDocument() throws SAXException {     
                // Any element still held from earlier output is discarded.
                resetPending();
                if (_startDocEvent != null) {
                    addEvent(_startDocEvent);
                    _startDocEvent = null;
                } else {
                    addEvent(_eventFactory.createStartDocument());
                }
            }
            
            public void flush() throws SAXException {
                // With nothing held this does nothing, so repeated calls queue nothing extra.
                if (_pendingEventType != null) {
                    XMLEvent pendingEvent = null;
                    switch (_pendingEventType) {
                        case XMLEvent.START_ELEMENT:
                            pendingEvent = _eventFactory.createStartElement(_pendingQName, _pendingAttrs.iterator(), _pendingNSs.iterator());
                            break;                            
                        case XMLEvent.END_ELEMENT:
                            pendingEvent = _eventFactory.createEndElement(_pendingQName, null);
                            break;
                        default:
                            throw new RuntimeException("unexpected pending event type " + _pendingEventType);
                    }
                    // This writes straight to the reader's queue, because addEvent() itself calls
                    // flush().
                    _pendingEvents.add(pendingEvent);
                    resetPending();
                }                
            }
            
            private void addEvent(XMLEvent event) throws SAXException {
                // Flushing first keeps a held element ahead of the event that follows it.
                flush();
                _pendingEvents.add(event);
            }
            
            private void resetPending() {
                _pendingEventType = null;
                _pendingQName = null;
                _pendingAttrs.clear();
                _pendingNSs.clear();
            }
        }
}
