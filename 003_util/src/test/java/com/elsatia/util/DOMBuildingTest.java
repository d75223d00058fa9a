/*
 * Tests the chained DOM builders and DOM helpers: building a namespaced document with marks,
 * parent moves and pushed child builders, and the older DOMBuilder. It also covers iterators whose
 * remove edits the tree, and the qualified-name and xsi:nil helpers.
 */
package com.elsatia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.junit.Test;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DOMBuildingTest {

	@Test
	public void testBuilderChainsANamespacedDocument() throws Exception {
		DOMBuilder2 b = new DOMBuilder2();
		// appendNS puts order and item into the root's namespace, printed with prefix o;
		// setAttribute adds a plain id while setAttributeNS adds o:id, as the printed XML shows.
		b.append(new QName("urn:o", "orders", "o")).addNamespace("o", "urn:o").mark("root")
				.appendNS("order").setAttribute("id", "1").appendNS("item", "apple").toParent()
				.appendNS("item", "pear").toMark("root").appendNS("order").setAttributeNS("id", "2");
		// push starts a child builder at the current element; its marks stay its own, and pop or
		// popAll returns the base builder, still on the second order.
		DOMBuilder2 child = b.push();
		child.appendNS("note", "n").mark("inner");
		assertSame(b, child.pop());
		assertSame(b, child.popAll());
		assertEquals("o:order", b.getCurrentElement().getTagName());

		assertEquals("<o:orders xmlns:o=\"urn:o\"><o:order id=\"1\"><o:item>apple</o:item><o:item>pear</o:item></o:order>"
				+ "<o:order o:id=\"2\"><o:note>n</o:note></o:order></o:orders>", XMLUtil.printXML(b.getDocument(), 0, true));

		Element root = b.getDocumentElement();
		List<String> texts = new ArrayList<String>();
		// elementIterable yields only child elements matching the namespace and local name, and
		// getTextContent joins the texts below each order.
		for (Element order : DOMUtil.elementIterable(root.getChildNodes(), "urn:o", "order")) {
			texts.add(DOMUtil.getTextContent(order));
		}
		assertEquals("[applepear, n]", texts.toString());
		assertEquals("1", DOMUtil.getFirstElementChild(root, "order").getAttribute("id"));
		assertEquals("2", DOMUtil.getLastElementChild(root).getAttributeNS("urn:o", "id"));
		// The children are in urn:o, so a lookup with the empty namespace finds nothing, while the
		// two-argument form above matched by local name.
		assertNull(DOMUtil.getFirstElementChild(root, "", "order"));

		// marks of a pushed builder stay with it, and the base builder has nothing to pop to
		try {
			b.toMark("inner");
			fail("mark of the child must not be visible");
		} catch (IllegalStateException expected) {
		}
		try {
			b.pop();
			fail("no push to pop");
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	@SuppressWarnings("deprecation")
	public void testPlainDOMBuilder() throws Exception {
		DOMBuilder b = new DOMBuilder(false);
		// The unnamed mark lets toMark return to root; setAttributes takes alternating names and
		// values.
		b.append("root", null).mark().append("a", "1").toMark().append("b", "2").setAttributes("k", "v", "k2", "v2");
		DOMBuilder nested = b.push().toRoot();
		assertSame(b, nested.pop());
		assertSame(b, nested.push().popAll());
		assertSame(b, b.popAll());
		assertEquals("<root><a>1</a><b k=\"v\" k2=\"v2\">2</b></root>", XMLUtil.printXML(b.getDocument(), 0, true));
		try {
			b.pop();
			fail("no push to pop");
		} catch (IllegalStateException expected) {
		}
		try {
			// clearMark removes the mark, so toMark has nowhere to go.
			b.clearMark().toMark();
			fail("mark was cleared");
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void testIteratorsRemoveFromTheTree() throws Exception {
		Document doc = XMLUtil.parseXML("<r xmlns:p='urn:p' p:a='1' b='2' c='3'><x/>t<y/><z/></r>");
		Element r = doc.getDocumentElement();
		for (Iterator<Attr> it = DOMUtil.getAttributesAsIterable(r).iterator(); it.hasNext();) {
			Attr attr = it.next();
			// The xmlns:p declaration appears among the attributes; p:a and b are removed through
			// the iterator, directly from the element.
			if (!"c".equals(attr.getName()) && !"xmlns:p".equals(attr.getName())) {
				it.remove();
			}
		}
		assertEquals("[c=3, xmlns:p=urn:p]", DOMUtil.namedNodeMapIterable(r.getAttributes()).toString());

		for (Iterator<Node> it = DOMUtil.nodeListIterable(r.getChildNodes()).iterator(); it.hasNext();) {
			if (it.next() instanceof Element) {
				// Removing the three elements leaves only the text node t.
				it.remove();
			}
		}
		assertEquals("t", r.getTextContent());
		assertFalse(DOMUtil.hasChildElements(r));
		// A null element gives an empty iterator rather than an exception.
		assertFalse(DOMUtil.getAttributesAsIterable(null).iterator().hasNext());
	}

	@Test
	public void testNamesAndNil() throws Exception {
		// An existing prefix is replaced; a blank prefix yields the bare local name.
		assertEquals("ns:b", DOMUtil.qualifiedName("ns", "a:b"));
		assertEquals("b", DOMUtil.qualifiedName(" ", "b"));
		// The prefix slot is an empty string, not null, when there is no prefix.
		assertArrayEquals(new String[] { "", "b" }, DOMUtil.unqualifiedName("b"));
		assertArrayEquals(new String[] { "x", "b" }, DOMUtil.unqualifiedName("x:b"));
		assertEquals("", DOMUtil.getQualifiedNamePrefix(":b"));

		Document doc = XMLUtil.parseXML("<r xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>"
				+ "<a xsi:nil='TRUE'/><b xsi:nil='false'/><c nil='true'/></r>");
		StringBuilder nil = new StringBuilder();
		for (Element e : DOMUtil.elementIterable(doc.getDocumentElement().getChildNodes())) {
			nil.append(DOMUtil.isNilElement(e)).append(' ');
		}
		// 'TRUE' counts as nil, 'false' does not, and a nil attribute without the xsi namespace is
		// ignored.
		assertEquals("true false false ", nil.toString());
		assertTrue(DOMUtil.hasChildElements(doc));
	}
}
