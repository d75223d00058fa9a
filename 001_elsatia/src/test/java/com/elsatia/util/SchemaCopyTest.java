/*
 * Tests SchemaBuilder and SchemaUtil. One test builds a small XML schema with the fluent builder
 * and checks where include and import land and the version attribute. It then prints the schema,
 * compiles it with XMLUtil's schema factory and validates good and bad documents against it. The
 * other test checks that the static generate methods leave out attributes whose given values are
 * empty, null or blank.
 */
package com.elsatia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;

import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Validator;

import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/** Schemas through 001's own SchemaBuilder and SchemaUtil. */
public class SchemaCopyTest {

	@Test
	public void testBuiltSchemaValidatesDocuments() throws Exception {
		SchemaBuilder sb = new SchemaBuilder().setTargetNamespace("urn:s", "s");
		// toParent climbs from the qty element back to the sequence and then to the complex type,
		// so the id attribute is declared on the complex type of order and not inside the
		// sequence.
		sb.appendSchemaElement("order", null).appendComplexType(null).appendSequence()
				.appendSchemaElement("qty", SchemaUtil.TYPE_INT).setOccursOptionalMulti().toParent().toParent()
				.appendSchemaAttribute("id", SchemaUtil.TYPE_STRING).setUseRequired();
		sb.appendInclude("common.xsd").appendImport("urn:other", "other.xsd", "o");

		// includes and imports go ahead of the other top-level components, in call order
		Element first = DOMUtil.getFirstElementChild(sb.getSchemaElement());
		assertEquals(SchemaUtil.INCLUDE, first.getTagName());
		assertEquals(SchemaUtil.IMPORT, DOMUtil.getElement(first.getNextSibling()).getTagName());
		assertEquals("1.0", sb.getSchemaElement().getAttribute(SchemaUtil.VERSION));

		// drop them again so the schema loads on its own
		sb.getSchemaElement().removeChild(first.getNextSibling());
		sb.getSchemaElement().removeChild(first);
		String xsd = XMLUtil.printXML(sb.getDocument(), 2, false);
		Validator validator = XMLUtil.createSchemaFactory().newSchema(new StreamSource(new StringReader(xsd))).newValidator();
		// This document is valid: the required id is present and qty repeats, which
		// setOccursOptionalMulti allows.
		validator.validate(new StreamSource(new StringReader("<s:order xmlns:s='urn:s' id='1'><qty>2</qty><qty>3</qty></s:order>")));
		// The first bad document lacks the required id, and the second has a qty that is not an
		// int; each must make validate throw a SAXException, otherwise fail reports the document.
		for (String bad : new String[] {"<s:order xmlns:s='urn:s'><qty>2</qty></s:order>",
				"<s:order xmlns:s='urn:s' id='1'><qty>x</qty></s:order>"}) {
			try {
				validator.validate(new StreamSource(new StringReader(bad)));
				fail(bad);
			} catch (SAXException expected) {
			}
		}
	}

	@Test
	public void testGeneratorsLeaveOutMissingValues() {
		// The empty and null arguments must leave no TYPE or MAX_OCCURS attribute on the element,
		// as the assertion below checks.
		Element el = SchemaUtil.generateElement(SchemaUtil.getBlankDocumentNS(), "e", "", "0", null);
		assertEquals("e", el.getAttribute(SchemaUtil.NAME));
		assertTrue(!el.hasAttribute(SchemaUtil.TYPE) && !el.hasAttribute(SchemaUtil.MAX_OCCURS));
		Element attr = SchemaUtil.generateAttribute(el.getOwnerDocument(), "a", SchemaUtil.TYPE_INT, "", null);
		assertTrue(attr.hasAttribute(SchemaUtil.USE) && !attr.hasAttribute(SchemaUtil.DEFAULT));
		assertEquals(SchemaUtil.SCHEMA_NAMESPACE, SchemaUtil.generateComplexType(el.getOwnerDocument()).getNamespaceURI());
		// A blank namespace and a null location give an import element with no attributes at all.
		assertTrue(!SchemaUtil.generateImport(el.getOwnerDocument(), " ", null).hasAttributes());
	}
}
