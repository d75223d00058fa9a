/*
 * Builds small documents with DOMBuilder and DOMBuilder2, compares their printed XML, and reads
 * them back with DOMUtil helpers for child lookup, element iteration and name splitting. The
 * builders keep a current element: append moves into the new child, toParent steps out, and
 * mark/toMark and push/pop save a position and return to it. Navigating back when nothing is saved
 * throws IllegalStateException. DOMUtil's iterables also allow removing the attribute or node that
 * was just visited.
 */
package com.elsatia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Iterator;
import java.util.Map;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** DOM building and reading through 001's own DOMUtil, BaseDOMBuilder and DOMBuilder (and 003's DOMBuilder2 on 001's base). */
public class DomCopyTest {

	@Test
	public void testBuildersWriteAndDomUtilReads() throws Exception {
		DOMBuilder b = new DOMBuilder();
		// appendNS and setAttributeNS take the namespace and prefix of the current element, which
		// is why both children print as t:child and the attribute as t:k.
		b.append("urn:t", "t:root", null).addNamespace("t", "urn:t").setAttributes("plain", "1").mark()
				.appendNS("child", "one").toParent().appendNS("child", "two").setAttributeNS("k", "v")
				.toMark().push().append("other", "3").pop().append("last", null);
		assertEquals("<t:root xmlns:t=\"urn:t\" plain=\"1\"><t:child>one</t:child><t:child t:k=\"v\">two</t:child>"
				+ "<other>3</other><last/></t:root>", XMLUtil.printXML(b.getDocument(), 0, true));

		Element root = b.getRootElement();
		assertEquals("one", DOMUtil.getFirstElementChild(root, "urn:t", "child").getTextContent());
		assertNull(DOMUtil.getFirstElementChild(root, "urn:other", "child"));
		assertEquals("last", DOMUtil.getLastElementChild(root).getTagName());
		int children = 0;
		// Only elements named child are visited; one and two give 3 + 3 = 6 characters.
		for (Element el : DOMUtil.elementIterable(root.getChildNodes(), "child")) {
			children += el.getTextContent().length();
		}
		assertEquals(6, children);
		// An existing prefix is replaced, not kept.
		assertEquals("ns:item", DOMUtil.qualifiedName("ns", "old:item"));
		assertArrayEquals(new String[] {"", "item"}, DOMUtil.unqualifiedName("item"));
		// The split happens at the first colon only, and a name without a prefix gets an empty
		// prefix.
		assertArrayEquals(new String[] {"a", "b:c"}, DOMUtil.unqualifiedName("a:b:c"));

		DOMBuilder2 b2 = new DOMBuilder2();
		// toMark("m") goes back to r, and pop then returns to the position saved by push, which is
		// also r, so in, deep and sib all end up as siblings.
		b2.append("r", "x").mark("m").push().append("in", null).toMark("m").append("deep", null).pop().append("sib", "y");
		assertEquals("<r>x<in/><deep/><sib>y</sib></r>", XMLUtil.printXML(b2.getDocument(), 0, true));
	}

	@Test
	public void testNavigationErrors() {
		try {
			new DOMBuilder().pop();
			fail();
		} catch (IllegalStateException expected) {
		}
		try {
			// The marker set after push is dropped by pop, so toMark fails, and the message names
			// the marker.
			new DOMBuilder2().push().mark("a").pop().toMark("a");
			fail();
		} catch (IllegalStateException expected) {
			assertEquals("Marker 'a' has not been set", expected.getMessage());
		}
	}

	@Test
	public void testIteratorsRemoveWhatTheyVisited() throws Exception {
		Element el = new DOMBuilder().append("e", null).setAttribute("plain", "1").setAttribute("urn:x", "x:id", "7")
				.addNamespace("x", "urn:x").append("a", null).toParent().append("b", null).toParent().getCurrentElement();
		// Removing through the iterator empties the map, including the xmlns:x declaration that
		// addNamespace added.
		for (Iterator<Map.Entry<String, String>> it = DOMUtil.namedNodeMapIterable(el.getAttributes()).iterator(); it.hasNext();) {
			it.next();
			it.remove();
		}
		assertEquals(0, el.getAttributes().getLength());
		// Removal goes through the iterator while the live child list is being walked, and only a
		// is removed.
		for (Iterator<Node> it = DOMUtil.nodeListIterable(el.getChildNodes()).iterator(); it.hasNext();) {
			if (it.next().getNodeName().equals("a")) {
				it.remove();
			}
		}
		assertEquals("<e><b/></e>", XMLUtil.printXML(el, 0, true));
	}
}
