package com.elsatia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.validation.Schema;
import javax.xml.validation.ValidatorHandler;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/** XML helpers through 001's own XMLUtil. */
public class XmlCopyTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void testParsePrintAndCleanse() throws Exception {
		Document doc = XMLUtil.parseXML(new ByteArrayInputStream("<a x='1'><b>t</b></a>".getBytes("UTF-8")));
		assertEquals("1", XMLUtil.getAttribute(doc.getDocumentElement(), "x"));
		assertNull(XMLUtil.getAttribute(doc.getDocumentElement(), "y"));
		assertEquals("<a x=\"1\">\n  <b>t</b>\n</a>", XMLUtil.printXML(doc, 2, true).trim().replace("\r", ""));
		InputStream in = XMLUtil.encodeTempXML(doc.getDocumentElement(), 0, true);
		assertEquals("<a x=\"1\"><b>t</b></a>", StreamUtil.toString(in, "UTF-8"));
		in.close();

		assertEquals("_9_lives_", XMLUtil.convertToValidElementName("9 lives!"));
		assertEquals("element", XMLUtil.convertToValidElementName(null));
		String ok = "fine";
		assertSame(ok, XMLUtil.legalize(ok));
		assertEquals("a\uFFFDb\uFFFDc", XMLUtil.legalize("a\u0001b\uFFFEc"));
	}

	@Test
	public void testBasicSchemaChecksCharsBeforeTheDelegate() throws Exception {
		File xsd = tmp.newFile("n.xsd");
		Files.write(xsd.toPath(), "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='n' type='xs:int'/></xs:schema>".getBytes("UTF-8"));
		Schema wrapped = XMLUtil.basicSchema(XMLUtil.loadSchema(xsd));
		assertSame(wrapped, XMLUtil.basicSchema(wrapped));
		assertSame(XMLUtil.basicSchema(), XMLUtil.basicSchema(null));

		validate(wrapped, "<n>5</n>");
		try {
			validate(wrapped, "<n>x</n>");
			fail();
		} catch (SAXParseException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("'x'"));
		}

		ValidatorHandler handler = wrapped.newValidatorHandler();
		handler.startDocument();
		try {
			handler.characters("a\u0001b".toCharArray(), 0, 3);
			fail();
		} catch (InvalidXMLCharacterException expected) {
		}
		AttributesImpl attrs = new AttributesImpl();
		attrs.addAttribute("", "k", "k", "CDATA", "v\u000B");
		try {
			XMLUtil.basicSchema().newValidatorHandler().startElement("", "e", "e", attrs);
			fail();
		} catch (InvalidXMLCharacterException expected) {
			assertTrue(expected.getMessage().startsWith("Invalid character (0xb)"));
		}
	}

	private static void validate(Schema schema, String xml) throws Exception {
		ValidatorHandler handler = schema.newValidatorHandler();
		handler.setErrorHandler(new DefaultHandler() {
			@Override
			public void error(SAXParseException e) throws SAXException {
				throw e;
			}
		});
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		XMLReader reader = spf.newSAXParser().getXMLReader();
		reader.setContentHandler(handler);
		reader.parse(new InputSource(new StringReader(xml)));
	}
}
