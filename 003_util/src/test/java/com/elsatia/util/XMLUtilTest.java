package com.elsatia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Date;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.ValidatorHandler;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

public class XMLUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void testParseAndPrint() throws Exception {
		Document doc = XMLUtil.parseXML("<r a='1'><x>hi</x></r>");
		assertEquals("<r a=\"1\">\n    <x>hi</x>\n</r>", XMLUtil.printXML(doc, 4, true, "UTF-8").trim().replace("\r", ""));
		assertEquals("1", XMLUtil.getAttribute(doc.getDocumentElement(), "a"));
		assertNull(XMLUtil.getAttribute(doc.getDocumentElement(), "b"));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XMLUtil.encodeXML(doc, 0, true, out);
		assertEquals("<r a=\"1\"><x>hi</x></r>", out.toString("UTF-8"));
		String latin = new String(StreamUtil.toByteArray(XMLUtil.encodeTempXML(XMLUtil.parseXML("<r>é</r>"), "ISO-8859-1")), "ISO-8859-1");
		assertTrue(latin, latin.startsWith("<?xml version=\"1.0\" encoding=\"ISO-8859-1\""));
		assertTrue(latin, latin.endsWith("<r>é</r>"));
	}

	@Test
	public void testNamesAndIllegalCharacters() {
		assertEquals("_1a_b_c", XMLUtil.convertToValidElementName("1a-b c"));
		assertEquals("element", XMLUtil.convertToValidElementName(""));
		assertTrue(XMLUtil.isValidElementName("_1a"));
		assertFalse(XMLUtil.isValidElementName("1a"));
		assertFalse(XMLUtil.isValidElementName(null));

		String ok = "fine";
		assertSame(ok, XMLUtil.legalize(ok));
		assertEquals("a\ufffdb\ufffd", XMLUtil.legalize("a\u0001b\u0000"));
	}

	@Test
	public void testBasicSchemaRejectsIllegalCharacters() throws Exception {
		ValidatorHandler handler = XMLUtil.basicSchema().newValidatorHandler();
		handler.characters("ok".toCharArray(), 0, 2);
		try {
			handler.characters("a\u0001".toCharArray(), 0, 2);
			fail("expected InvalidXMLCharacterException");
		} catch (InvalidXMLCharacterException expected) {
			assertTrue(expected.getMessage().startsWith("Invalid character (0x1)"));
		}
		AttributesImpl attrs = new AttributesImpl();
		attrs.addAttribute("", "a", "a", "CDATA", "\u0002");
		try {
			handler.startElement("", "r", "r", attrs);
			fail("expected InvalidXMLCharacterException");
		} catch (InvalidXMLCharacterException expected) {
		}

		// a wrapped schema checks characters, then validates with its delegate
		Schema xsd = XMLUtil.createSchemaFactory().newSchema(new StreamSource(new StringReader(
				"<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='r' type='xs:int'/></xs:schema>")));
		Schema wrapped = XMLUtil.basicSchema(xsd);
		assertSame(wrapped, XMLUtil.basicSchema(wrapped));
		assertSame(XMLUtil.basicSchema(), XMLUtil.basicSchema(null));
		assertEquals("5", XMLUtil.parseXML("<r>5</r>", wrapped, null).getDocumentElement().getTextContent());
		try {
			XMLUtil.parseXML("<r>five</r>", wrapped, null);
			fail("expected validation failure");
		} catch (SAXException expected) {
		}
	}

	@Test
	public void testExternalEntitiesAreNotRead() throws Exception {
		File secret = tmp.newFile("secret.txt");
		Files.write(secret.toPath(), "SECRET".getBytes("UTF-8"));
		String xml = "<!DOCTYPE r [<!ENTITY e SYSTEM '" + secret.toURI() + "'>]><r>&e;</r>";

		assertEquals("", XMLUtil.parseXML(xml).getDocumentElement().getTextContent());

		final StringBuilder sax = new StringBuilder();
		XMLUtil.newSAXParserFactoryNS().newSAXParser().parse(new InputSource(new StringReader(xml)), new DefaultHandler() {
			@Override
			public void characters(char[] ch, int start, int length) {
				sax.append(ch, start, length);
			}
		});
		assertEquals("", sax.toString());

		XMLEventReader stax = XMLUtil.newInputFactory().createXMLEventReader(new StringReader(xml));
		try {
			while (stax.hasNext()) {
				assertFalse(stax.nextEvent().toString().contains("SECRET"));
			}
		} catch (XMLStreamException expected) {
			// the entity is left undeclared
		} finally {
			XMLUtil.closeQuietly(stax);
		}
	}

	@Test
	public void testDateAdapter() {
		XMLDateAdapter adapter = new XMLDateAdapter();
		Date date = adapter.unmarshal("2020-02-29T12:30:00.125+02:00");
		assertEquals(XMLDateAdapter.parseDate("2020-02-29T10:30:00.125Z"), date);
		assertEquals("2020-02-29T10:30:00.125Z", adapter.marshal(date));
		assertNull(adapter.marshal(null));
		assertNull(adapter.unmarshal(null));
		try {
			XMLDateAdapter.parseDate("yesterday");
			fail("expected IllegalArgumentException");
		} catch (IllegalArgumentException expected) {
		}
	}
}
