/*
 * Tests that schemas assembled with the builder and generator helpers serialize to the expected
 * markup and validate instance documents once loaded back. Schemas are written into a per-test
 * temporary folder so an include can name a sibling file by relative path. Loading is checked both
 * with and without permission to read such external files.
 */
package com.elsatia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.xml.validation.Schema;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class SchemaBuilderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Serializes with indent 2 into the temp folder, closing the stream even if encoding fails;
	 * loadSchema reads the returned file.
	 */
	private File write(String name, Document doc) throws Exception {
		File file = new File(tmp.getRoot(), name);
		OutputStream out = new FileOutputStream(file);
		try {
			XMLUtil.encodeXML(doc, 2, false, out);
		} finally {
			out.close();
		}
		return file;
	}

	/**
	 * Parsing must throw a SAXException whose message holds expected; that message doubles as the
	 * assertion text, so a mismatch shows what the validator said.
	 */
	private static void assertInvalid(String xml, Schema schema, String expected) throws Exception {
		try {
			XMLUtil.parseXML(xml, schema, null);
			fail("expected invalid: " + xml);
		} catch (SAXException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(expected));
		}
	}

	@Test
	public void testBuiltSchemaValidatesDocuments() throws Exception {
		// In the next chain, toParent climbs from the first enumeration back to the restriction,
		// so blue is added beside red.
		SchemaBuilder types = new SchemaBuilder().setTargetNamespace("urn:o", "o");
		types.appendSimpleType("colour").appendRestriction(SchemaUtil.TYPE_STRING)
				.appendEnumeration("red").toParent().appendEnumeration("blue");
		// Written beside order.xsd so the relative include below resolves.
		write("types.xsd", types.getDocument());

		SchemaBuilder b = new SchemaBuilder().setTargetNamespace("urn:o", "o");
		// Qualified element form puts the local qty and colour elements into urn:o, which is why
		// both the prefixed and the default-namespace documents validate.
		b.getSchemaElement().setAttribute(SchemaUtil.ELEMENT_FORM_DEFAULT, SchemaUtil.FORM_QUALIFIED);
		// Each toParent steps back one level, from qty and colour to the sequence and then to the
		// complex type, so the required id attribute belongs to the type, not the sequence.
		b.appendSchemaElement("order", null).appendComplexType(null).appendSequence()
				.appendSchemaElement("qty", SchemaUtil.TYPE_INT).toParent()
				.appendSchemaElement("colour", "o:colour").setOccursOptional().toParent()
				.toParent().appendSchemaAttribute("id", SchemaUtil.TYPE_INT).setUseRequired();
		// imports and includes go before the declarations, in call order
		b.appendInclude("types.xsd").appendImport("urn:other", null, "ot");
		assertEquals("urn:o", b.getTargetNamespace());
		Element first = DOMUtil.getFirstElementChild(b.getSchemaElement());
		assertEquals("xs:include", first.getTagName());
		assertEquals("xs:import", DOMUtil.getElement(first.getNextSibling()).getTagName());
		// The import has no schema location but still declares its prefix on the schema element.
		assertEquals("urn:other", b.getSchemaElement().getAttribute("xmlns:ot"));

		Schema schema = XMLUtil.loadSchema(write("order.xsd", b.getDocument()));
		XMLUtil.parseXML("<o:order xmlns:o='urn:o' id='3'><o:qty>2</o:qty><o:colour>red</o:colour></o:order>", schema, null);
		XMLUtil.parseXML("<order xmlns='urn:o' id='4'><qty>2</qty></order>", schema, null);
		// The three documents lack the required id, use a colour outside red and blue, and give a
		// non-integer qty; each error message names the offending part.
		assertInvalid("<o:order xmlns:o='urn:o'><o:qty>2</o:qty></o:order>", schema, "'id'");
		assertInvalid("<o:order xmlns:o='urn:o' id='1'><o:qty>2</o:qty><o:colour>green</o:colour></o:order>", schema, "green");
		assertInvalid("<o:order xmlns:o='urn:o' id='1'><o:qty>two</o:qty></o:order>", schema, "two");
	}

	@Test
	public void testExternalSchemaAccessSetting() throws Exception {
		write("types.xsd", new SchemaBuilder().appendSimpleType("t").appendRestriction(SchemaUtil.TYPE_STRING).getDocument());
		SchemaBuilder b = new SchemaBuilder().appendInclude("types.xsd");
		b.appendSchemaElement("e", "t");
		File main = write("main.xsd", b.getDocument());

		// The include is only readable with file access switched on. With an empty setting no
		// external schema may be read, and the load fails naming the accessExternalSchema
		// property.
		assertNotNull(XMLUtil.loadSchema(main.toURI().toURL(), XMLUtil.ENABLE_FILE_SCHEMA_ACCESS));
		try {
			XMLUtil.loadSchema(main.toURI().toURL(), "");
			fail("the include must not be read");
		} catch (SAXException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("accessExternalSchema"));
		}
	}

	@Test
	public void testSchemaUtilGenerators() throws Exception {
		Document doc = SchemaUtil.getBlankDocumentNS();
		Element schema = SchemaUtil.appendSchema(doc, null, "urn:x", "x");
		// A null version argument defaults to 1.0.
		assertEquals("1.0", schema.getAttribute(SchemaUtil.VERSION));
		assertEquals("urn:x", schema.getAttribute(SchemaUtil.TARGET_NAMESPACE));
		schema.appendChild(SchemaUtil.generateElement(doc, "e", SchemaUtil.TYPE_STRING, SchemaUtil.OCCURS_ZERO, SchemaUtil.OCCURS_UNBOUNDED));
		// The element reference emits no occurrence bound for either the empty or the null value,
		// whereas the attribute writes its empty argument as use="".
		schema.appendChild(SchemaUtil.generateElementRef(doc, "x:e", "", null));
		schema.appendChild(SchemaUtil.generateAttribute(doc, "a", SchemaUtil.TYPE_INT, "", null));
		assertEquals("<xs:schema xmlns:x=\"urn:x\" targetNamespace=\"urn:x\" version=\"1.0\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
				+ "<xs:element maxOccurs=\"unbounded\" minOccurs=\"0\" name=\"e\" type=\"xs:string\"/>"
				+ "<xs:element ref=\"x:e\"/><xs:attribute name=\"a\" type=\"xs:int\" use=\"\"/></xs:schema>",
				XMLUtil.printXML(doc, 0, true));

		// a blank target namespace adds neither the attribute nor the prefix
		Element blank = SchemaUtil.appendSchema(SchemaUtil.getBlankDocumentNS(), "2.0", " ", "y");
		// The namespace here is a single space, so whitespace-only values count as blank.
		assertFalse(blank.hasAttribute(SchemaUtil.TARGET_NAMESPACE));
		assertFalse(blank.hasAttribute("xmlns:y"));
	}
}
