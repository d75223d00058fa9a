/*
 * Tests ValidatingXMLEventReader, which takes a StAX stream reader and a schema and hands out
 * events as an XMLEventReader while checking them. One orders schema, with an int qty and an int
 * id, is loaded before all tests. reader() builds a reader over a string with a chosen buffer
 * size, and describe() turns each event into a short token, so a whole event sequence compares as
 * one string. Tests cover a valid document, namespace reporting, failure on invalid content and
 * the navigation methods.
 */
package com.elsatia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.StartDocument;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;

import org.junit.BeforeClass;
import org.junit.Test;

public class ValidatingXMLEventReaderTest {

	/**
	 * Set once by loadSchema before any test and only read afterwards.
	 */
	private static Schema schema;

	@BeforeClass
	public static void loadSchema() throws Exception {
		schema = XMLUtil.createSchemaFactory().newSchema(new StreamSource(new StringReader(
				"<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:o' elementFormDefault='qualified'>"
				+ "<xs:element name='orders'><xs:complexType><xs:sequence>"
				+ "<xs:element name='order' maxOccurs='unbounded'><xs:complexType><xs:sequence>"
				+ "<xs:element name='qty' type='xs:int'/></xs:sequence>"
				+ "<xs:attribute name='id' type='xs:int'/></xs:complexType></xs:element>"
				+ "</xs:sequence></xs:complexType></xs:element></xs:schema>")));
	}

	private static ValidatingXMLEventReader reader(String xml, int bufferSize) throws XMLStreamException {
		return new ValidatingXMLEventReader(XMLUtil.newInputFactory().createXMLStreamReader(new StringReader(xml)),
				schema, null, null, bufferSize);
	}

	private static String describe(XMLEvent e) {
		if (e.isStartElement()) return "<" + e.asStartElement().getName().getLocalPart();
		if (e.isEndElement()) return "/" + e.asEndElement().getName().getLocalPart();
		if (e.isCharacters()) return e.asCharacters().getData();
		// Other events print their StAX type number: 7 for the document start, 8 for its end.
		return String.valueOf(e.getEventType());
	}

	@Test
	public void testValidDocumentYieldsEveryEvent() throws Exception {
		// A buffer size of 1 is the smallest the reader accepts; size 0 is refused further down.
		ValidatingXMLEventReader r = reader("<?xml version='1.0' standalone='yes'?><o:orders xmlns:o='urn:o'><o:order id='1'><o:qty>5</o:qty></o:order>"
				+ "<o:order><o:qty>7</o:qty></o:order></o:orders>", 1);
		// the declaration of the source is kept
		assertTrue(((StartDocument) r.peek()).isStandalone());
		StringBuilder sb = new StringBuilder();
		while (r.hasNext()) {
			XMLEvent e = r.nextEvent();
			sb.append(describe(e)).append(' ');
			if (e.isStartElement() && "orders".equals(e.asStartElement().getName().getLocalPart())) {
				StartElement start = e.asStartElement();
				// The prefix "o" from the source survives in the element name.
				assertEquals(new QName("urn:o", "orders", "o"), start.getName());
				Iterator<?> ns = start.getNamespaces();
				assertEquals("urn:o", ((Namespace) ns.next()).getNamespaceURI());
				assertFalse(ns.hasNext());
			}
		}
		// Every event, from the document start (7) to the document end (8), comes through in
		// order.
		assertEquals("7 <orders <order <qty 5 /qty /order <order <qty 7 /qty /order /orders 8 ", sb.toString());
		// After the last event, peek returns null instead of throwing.
		assertNull(r.peek());
	}

	@Test
	public void testNamespacesDeclaredOnTheRootStayInScope() throws Exception {
		Schema qnames = XMLUtil.createSchemaFactory().newSchema(new StreamSource(new StringReader(
				"<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:o' elementFormDefault='qualified'>"
				+ "<xs:element name='refs'><xs:complexType><xs:sequence>"
				+ "<xs:element name='ref' type='xs:QName' maxOccurs='unbounded'/>"
				+ "</xs:sequence></xs:complexType></xs:element></xs:schema>")));
		ValidatingXMLEventReader r = new ValidatingXMLEventReader(XMLUtil.newInputFactory().createXMLStreamReader(new StringReader(
				"<o:refs xmlns:o='urn:o'><o:ref>o:a</o:ref><o:ref xmlns:p='urn:p'>o:b</o:ref></o:refs>")), qnames, null, null, 1);
		StringBuilder sb = new StringBuilder();
		while (r.hasNext()) {
			XMLEvent e = r.nextEvent();
			sb.append(describe(e));
			if (e.isStartElement()) {
				for (Iterator<?> ns = e.asStartElement().getNamespaces(); ns.hasNext();) {
					sb.append(" ").append(((Namespace) ns.next()).getPrefix());
				}
			}
			sb.append(' ');
		}
		assertEquals("7 <refs o <ref o:a /ref <ref p o:b /ref /refs 8 ", sb.toString());
	}

	@Test
	public void testInvalidContentFailsAfterTheEventsBeforeIt() throws Exception {
		// The text "five" is not an int, so validation must fail at the qty content.
		ValidatingXMLEventReader r = reader("<orders xmlns='urn:o'><order><qty>five</qty></order></orders>", 2);
		StringBuilder sb = new StringBuilder();
		try {
			while (r.hasNext()) {
				sb.append(describe(r.nextEvent())).append(' ');
			}
			fail("expected XMLStreamException");
		} catch (XMLStreamException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("five"));
			assertEquals(1, expected.getLocation().getLineNumber());
		}
		// Events up to and including the bad text reach the caller before the exception, so
		// nothing valid is held back.
		assertEquals("7 <orders <order <qty five ", sb.toString());

		try {
			// next() cannot throw the checked exception
			reader("<orders xmlns='urn:o'><order id='x'/></orders>", 5).next();
			fail("expected failure");
		} catch (IllegalStateException expected) {
		}
		try {
			// A buffer size of 0 is refused when the reader is built.
			reader("<orders/>", 0);
			fail("expected IllegalArgumentException");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void testNavigationHelpers() throws Exception {
		// The newline, spaces and comment between tags must be skipped by nextTag.
		ValidatingXMLEventReader r = reader("<orders xmlns='urn:o'>\n <!-- c --> <order id='1'><qty> 5 </qty></order></orders>", 3);
		assertEquals("orders", r.nextTag().asStartElement().getName().getLocalPart());
		assertEquals("1", XMLUtil.getAttribute(r.nextTag().asStartElement(), "id"));
		assertEquals("<qty", describe(r.nextTag()));
		// getElementText keeps the spaces around 5.
		assertEquals(" 5 ", r.getElementText());
		// the end element is consumed
		assertEquals("/order", describe(r.peek()));
		assertEquals("/order", describe(r.nextTag()));
		try {
			// The first call returns </orders>; the second reaches the document end, which is not
			// a tag, and throws.
			r.nextTag();
			r.nextTag();
			fail("end of document is not a tag");
		} catch (XMLStreamException expected) {
		}
		r.close();
		// After close, hasNext reports no more events.
		assertFalse(r.hasNext());
	}
}
