/*
 * Static helpers that build namespace-aware or plain DOM parsers and documents, wrap NodeList and
 * NamedNodeMap in Iterables, find child elements by name, and add, rename or read elements and
 * attributes. Both builder factories come from newDocumentBuilderFactory, which turns off external
 * entities and external DTD loading before any builder is made. The Iterable wrappers turn a null
 * list or map into a shared empty instance, so callers can loop without null checks. Most other
 * methods build on these wrappers and the name filters. Setter-style methods return the element or
 * child they changed, so calls can be chained.
 */
package com.elsatia.util;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.validation.Schema;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static helpers for creating, reading and writing DOM trees.
 */
public class DOMUtil {

	private static final String NIL_ATTRIBUTE = "nil";
	/**
	 * The colon in char form for indexOf and split calls; PREFIX_SEPARATOR holds the same colon as
	 * a String for concatenation.
	 */
	private static final char PREFIX_SEPARATOR_CHAR = ':';
	public static final String PREFIX_SEPARATOR = ":";


	private DOMUtil() {
		// does only static computations
	}



	/**
	 * Creates a DocumentBuilderFactory with namespace awareness turned on.
	 * @return the configured factory
	 */
	public static DocumentBuilderFactory newDocumentBuilderFactoryNS() {
		// Reuses the plain factory so the namespace-aware variant gets the same entity and DTD
		// settings, and only adds namespace awareness on top.
		DocumentBuilderFactory dbf = newDocumentBuilderFactory();
		dbf.setNamespaceAware(true);
		return dbf;
	}

	/**
	 * Creates a DocumentBuilderFactory **without** namespace awareness.
	 * @return the configured factory
	 */
	public static DocumentBuilderFactory newDocumentBuilderFactory() {
		// Forbids external entity injection (XXE):
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// If the JAXP implementation rejects any of these feature names, the checked
		// ParserConfigurationException becomes an unchecked IllegalStateException, and no factory
		// is returned.
		try {
			dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			dbf.setFeature(EXTERNAL_GENERAL_ENTITIES, false);
			dbf.setFeature(EXTERNAL_PARAM_ENTITIES, false);
			dbf.setFeature(LOAD_EXTERNAL_DTD, false);
		}
		catch(ParserConfigurationException pce) {
			throw new IllegalStateException(pce);
		}
		return dbf;
	}

	/**
	 * Builds a builder with no schema and no logger, so no validation runs and the parser's
	 * default error handler stays in place.
	 */
	public static DocumentBuilder newDocumentBuilderNS() {
		return newDocumentBuilderNS(null, null);
	}

	public static DocumentBuilder newDocumentBuilderNS(Schema schema, Logger logger) {
		try {
			javax.xml.parsers.DocumentBuilderFactory dbf = newDocumentBuilderFactoryNS();
			// Setting the schema on the factory makes every builder it creates validate against it
			// while parsing.
			if (schema != null) {
				dbf.setSchema(schema);
			}
			javax.xml.parsers.DocumentBuilder db = dbf.newDocumentBuilder();

			// The strict error handler from XMLUtil is attached only when a schema is given.
			// Without a schema the logger argument is ignored, so passing null for it is fine in
			// that case.
			if (schema != null) {
				db.setErrorHandler(XMLUtil.createStrictErrorHandler(logger));
			}
			return db;
		}
		catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		}
	}

	public static DocumentBuilder newDocumentBuilder() {
		return newDocumentBuilder(null, null);
	}

	/**
	 * Same as newDocumentBuilderNS(schema, logger), but built on the non-namespace-aware factory,
	 * so parsed elements carry no local names or namespace URIs.
	 */
	public static DocumentBuilder newDocumentBuilder(Schema schema, Logger logger) {
		try {
			javax.xml.parsers.DocumentBuilderFactory dbf = newDocumentBuilderFactory();
			if (schema != null) {
				dbf.setSchema(schema);
			}
			javax.xml.parsers.DocumentBuilder db = dbf.newDocumentBuilder();

			if (schema != null) {
				db.setErrorHandler(XMLUtil.createStrictErrorHandler(logger));
			}

			return db;
		}
		catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns an empty document with no root element; add one with appendChild or
	 * appendElementToParentNS.
	 */
	public static Document newDocumentNS() {
		return newDocumentBuilderNS().newDocument();
	}

	public static Document newDocument() {
		return newDocumentBuilder().newDocument();
	}

	/**
	 * These are compile-time constants, so newDocumentBuilderFactory can use them even though they
	 * are declared further down the class.
	 */
	static final String EXTERNAL_GENERAL_ENTITIES = "http://xml.org/sax/features/external-general-entities";
	static final String EXTERNAL_PARAM_ENTITIES = "http://xml.org/sax/features/external-parameter-entities";
	static final String LOAD_EXTERNAL_DTD = "http://apache.org/xml/features/nonvalidating/load-external-dtd";

	// --------------------------------------------------------------------------------------------
	// NodeList(s)
	// --------------------------------------------------------------------------------------------

	private static final NodeList EMPTY_NODE_LIST = new NodeList() {
		@Override public int getLength() { return 0; }
		@Override public Node item(int idx) { return null; }
	};

	/**
	 * Treats a null list the same as one of length zero.
	 */
	public static boolean isEmpty(NodeList nl) {
		return nl == null || nl.getLength() == 0;
	}

	/**
	 * Wraps the NodeList in an Iterable (never null) of its items; a null list yields an empty Iterable.
	 */
	public static Iterable<Node> nodeListIterable(NodeList nl) {
		// A null list is replaced once here, so each iterator made by this Iterable can read
		// iternl without a null check.
		final NodeList iternl = nl != null ? nl : EMPTY_NODE_LIST;
		return new Iterable<Node>() {

			// Each call makes an independent cursor starting at index 0, so the Iterable can be
			// looped over more than once.
			@Override public Iterator<Node> iterator() {
				return new Iterator<Node>() {
					private int _idx = 0;
					private Node _curNode;

					@Override
					public boolean hasNext() {
						// The length is re-read on every call, so changes to a live list, such as
						// one from getChildNodes, are seen during iteration.
						return _idx < iternl.getLength();
					}

					@Override
					public Node next() {
						if (!hasNext()) {
							throw new NoSuchElementException();
						}
						else {
							_curNode = iternl.item(_idx++);
						}
						return _curNode;
					}

					@Override
					public void remove() {
						// remove is only allowed after next and at most once per next; _curNode is
						// cleared below so a second remove throws.
						if (_curNode == null) throw new IllegalStateException("No current node");
						_curNode.getParentNode().removeChild(_curNode);
						// Detaching the node shrinks a live child list by one, so the index steps
						// back to keep the following item. Example: after next returned item 2,
						// _idx is 3; once item 2 is gone the old item 3 sits at index 2, which is
						// where _idx now points.
						_idx--;
						_curNode = null;
					}
				};
			}

			@Override
			public String toString() {
				return CollectionUtil.toString(this);
			}
		};	// iterable()
	}

	/**
	 * Narrows the plain node iteration to items of the given node class by handing it to
	 * CollectionUtil.filter.
	 */
	public static <N extends Node> Iterable<N> nodeListIterable(NodeList nl, Class<N> type) {
		return CollectionUtil.filter(nodeListIterable(nl), type);
	}

	// --------------------------------------------------------------------------------------------
	// Iterating Element-Children
	// --------------------------------------------------------------------------------------------

	public static Iterable<Element> elementIterable(NodeList nl) {
		return nodeListIterable(nl, Element.class);
	}

	/**
	 * Matches elements by local name only, falling back to the node name for elements created
	 * without namespaces (see getLocalName). The namespace is ignored.
	 */
	public static Iterable<Element> elementIterable(NodeList nl, String localName) {
		return CollectionUtil.filter(elementIterable(nl), nameFilter(localName));
	}

	/**
	 * If uri==null (or blank), only elements without a namespace uri match.
	 */
	public static Iterable<Element> elementIterable(NodeList nl, String uri, String localName) {
		return CollectionUtil.filter(elementIterable(nl), nameFilter(uri, localName));
	}

	// --------------------------------------------------------------------------------------------
	// NamedNodeMap(s)
	// --------------------------------------------------------------------------------------------

	private final static NamedNodeMap EMPTY_NODE_MAP = new NamedNodeMap() {
		@Override public int getLength() { return 0; }
		@Override public Node item(int idx) { return null; }
		@Override public Node getNamedItem(String name) { return null; }
		@Override public Node getNamedItemNS(String uri, String name) { return null; }
		@Override public Node removeNamedItem(String name) { return null; }
		@Override public Node removeNamedItemNS(String uri, String name) { return null; }
		@Override public Node setNamedItem(Node n) { return null; }
		@Override public Node setNamedItemNS(Node n) { return null; }
	};

	public static Iterable<Map.Entry<String, String>> namedNodeMapIterable(NamedNodeMap nnm) {
		final NamedNodeMap iternnm = nnm != null ? nnm : EMPTY_NODE_MAP;
		return new Iterable<Map.Entry<String, String>>() {

			@Override public Iterator<Map.Entry<String, String>> iterator() {
				return new Iterator<Map.Entry<String, String>>() {
					private int _idx = 0;
					private Node _curNode;

					@Override
					public boolean hasNext() {
						return _idx < iternnm.getLength();
					}

					@Override
					public Map.Entry<String, String> next() {
						if (!hasNext()) {
							throw new NoSuchElementException();
						} else {
							_curNode = iternnm.item(_idx++);
						}
						String name = null;
						String value = null;
						// For attributes the qualified name is used, for example "xmlns:p". Other
						// nodes fall back to their generic node name and value.
						if (_curNode instanceof Attr) {
							name = ((Attr) _curNode).getName();
							value = ((Attr) _curNode).getValue();
						} else {
							name = _curNode.getNodeName();
							value = _curNode.getNodeValue();
						}
						// The entries are immutable snapshots, so calling setValue on them throws
						// UnsupportedOperationException. To change an attribute, change it on the
						// element.
						return new AbstractMap.SimpleImmutableEntry<>(name, value);
					}

					@Override public void remove() {
						if (_curNode == null) throw new IllegalStateException("No current node");
						// The item is removed by namespace URI and local name, or by node name if
						// it has no local name, for example an attribute made with setAttribute.
						// The index then steps back, because the map shrinks by one.
						iternnm.removeNamedItemNS(_curNode.getNamespaceURI(), _curNode.getLocalName() != null ? _curNode.getLocalName() : _curNode.getNodeName());
						_idx--;
						_curNode = null;
					}
				};
			}

			@Override public String toString() {
				return CollectionUtil.toString(this);
			}
		};	// return Iterable...
	}

	// --------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------

	/**
	 * Returns the element's attributes as an Iterable; never null, also for a null element.
	 */
	public static Iterable<Attr> getAttributesAsIterable(Element e) {
		// A null element goes through the empty-map path, so the result is an empty Iterable
		// instead of null.
		return e != null ? attributeIterable(e.getAttributes()) : attributeIterable(null);
	}

	public static Iterable<Attr> attributeIterable(NamedNodeMap nnm) {
		// Keeps only the items of the map that are Attr nodes, using CollectionUtil.filter on the
		// node iteration.
		return CollectionUtil.filter(namedNodeMapNodeIterable(nnm), Attr.class);
	}

	/**
	 * Wraps a NamedNodeMap in an Iterable (never null) whose iterator reads the items via item(idx).
	 */
	public static Iterable<Node> namedNodeMapNodeIterable(NamedNodeMap nnm) {
		final NamedNodeMap iternnm = nnm != null ? nnm : EMPTY_NODE_MAP;
		return new Iterable<Node>() {

			@Override public Iterator<Node> iterator() {
				return new Iterator<Node>() {
					private int _idx = 0;
					private Node _curNode;

					@Override
					public boolean hasNext() {
						return _idx < iternnm.getLength();
					}

					@Override
					public Node next() {
						if (!hasNext()) {
							throw new NoSuchElementException();
						}
						else {
							_curNode = iternnm.item(_idx++);
						}
						return _curNode;
					}

					@Override public void remove() {
						if (_curNode == null) throw new IllegalStateException("No current node");
						iternnm.removeNamedItemNS(_curNode.getNamespaceURI(), _curNode.getLocalName() != null ? _curNode.getLocalName() : _curNode.getNodeName());
						_idx--;
						_curNode = null;
					}
				};	// $ Anonymous Iterator...
			}

			/**
			 * For debugging IDEs.
			 */
			@Override
			public String toString() {
				return CollectionUtil.toString(this);
			}
		};
	}

	// --------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------

	/**
	 * Returns the first List-Item of <code>n.getChildNodes()</code> which is an {@link Element}, cast onto the <code>Element</code>-Type.
	 *
	 * @param n short-circuits <code>null</code>.
	 * @return the first <code>Element</code>, or <code>null</code>
	 */
	public static Element getFirstElementChild(Node n) {
		// The cast picks the Filter overload, because a bare null would be ambiguous between the
		// String and Filter versions.
		return getFirstElementChild(n, (CollectionUtil.Filter<? super Element>) null);
	}

	/**
	 * Returns the last List-Item of <code>n.getChildNodes()</code> which is an {@link Element}, cast onto the <code>Element</code>-Type.
	 *
	 * @param n short-circuits <code>null</code>.
	 * @return the last <code>Element</code>, or <code>null</code>
	 */
	public static Element getLastElementChild(Node n) {
		if (n == null) return null;
		NodeList nl = n.getChildNodes();
		if(isEmpty(nl)) return null;
		// Scans from the end, so the first element found is the last one. Text, comment and other
		// non-element children are skipped.
		for (int i = nl.getLength() -1; i >= 0; i--) {
			Node child = nl.item(i); 
			if (child.getNodeType() == Node.ELEMENT_NODE)
				return (Element) child;
		}
		return null;
	}


	/**
	 * Returns the first List-Item of <code>n.getChildNodes()</code> which is an {@link Element}, and its localname eq <code>localName</code>, cast onto the <code>Element</code>-Type.
	 *
	 * @param n short-circuits <code>null</code>.
	 * @param localName localName of the <code>Element</code>
	 * @return the first <code>Element</code>, or <code>null</code>
	 */
	public static Element getFirstElementChild(Node n, String localName) {
		if (n == null) return null;
		// The null check comes before nameFilter, so a null node returns at once without building
		// a filter.
		return getFirstElementChild(n, nameFilter(localName));
	}

	/**
	 * Returns the first List-Item of <code>n.getChildNodes()</code> which is an {@link Element}, and its nsuri and localname match, cast onto the <code>Element</code>-Type.
	 *
	 * @param n short-circuits <code>null</code>.
	 * @param uri namespace-uri of the <code>Element</code>
	 * @param localName localName of the <code>Element</code>
	 * @return the first <code>Element</code>, or <code>null</code>
	 */
	public static Element getFirstElementChild(Node n, String uri, String localName) {
		if (n == null) return null;
		return getFirstElementChild(n, nameFilter(uri, localName));
	}

	/**
	 * Returns the first List-Item of <code>n.getChildNodes()</code> which is an {@link Element}, and matches <code>filter</code>, cast onto the <code>Element</code>-Type.
	 *
	 * @param n short-circuits <code>null</code>.
	 * @param filter to filter what <code>Element</code>
	 * @return the first <code>Element</code>, or <code>null</code>
	 */
	public static Element getFirstElementChild(Node n, CollectionUtil.Filter<? super Element> filter) {
		if (n == null) return null;
		// The element children of n are passed through the filter, and the first match, if any, is
		// returned by CollectionUtil.getFirst.
		return CollectionUtil.getFirst(CollectionUtil.filter(elementIterable(n.getChildNodes()), filter));
	}

	// --------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------

	public static CollectionUtil.Filter<Element> nameFilter(final String localName) {
		return new CollectionUtil.Filter<Element>() {
			@Override
			public boolean accept(Element el) {
				// Compares local names exactly and case-sensitively. ObjectUtil.equals is used so
				// that a null name on either side is handled.
				return ObjectUtil.equals(DOMUtil.getLocalName(el), localName);
			}
		};
	}

	public static CollectionUtil.Filter<Element> nameFilter(final String uri, final String localName) {
		// The URI is trimmed to null once, here. Because the element's URI is trimmed the same way
		// below, a null, empty or blank URI all mean "no namespace".
		final String trimmedUri = StringUtil.trimToNull(uri);
		return new CollectionUtil.Filter<Element>() {
			@Override
			public boolean accept(Element el) {
				return ObjectUtil.equals(DOMUtil.getLocalName(el), localName) && ObjectUtil.equals(StringUtil.trimToNull(el.getNamespaceURI()), trimmedUri);
			}
		};
	}

	// --------------------------------------------------------------------------------------------
	// Fluid Methods
	// --------------------------------------------------------------------------------------------

	public static Element addNamespace(Element el, String prefix, String uri) {
		// With a null prefix the attribute is the default namespace declaration "xmlns". With
		// prefix "p" it becomes "xmlns:p".
		String attrName = "xmlns"; // XMLConstants.XMLNS_ATTRIBUTE
		if (prefix != null) attrName += ":" + prefix;
		// DOM requires xmlns attributes to be in the xmlns namespace URI. A call with any other
		// namespace would raise a NAMESPACE_ERR DOMException.
		el.setAttributeNS("http://www.w3.org/2000/xmlns/", attrName, uri); // XMLConstants.XMLNS_ATTRIBUTE_NS_URI
		return el;
	}

	public static String qualifiedName(String prefix, String localName) {
		// A blank prefix returns localName unchanged, even if it already carries its own prefix.
		if (StringUtil.isBlank(prefix)) return localName;
		int idx = localName.indexOf(PREFIX_SEPARATOR_CHAR);
		// An existing prefix is replaced, not stacked. Example: qualifiedName("a", "b:c") cuts at
		// index 1 and returns "a:c", while qualifiedName("a", "c") returns "a:c" directly.
		if (idx >= 0) localName = localName.substring(idx + PREFIX_SEPARATOR.length());
		return prefix + PREFIX_SEPARATOR + localName;
	}

	public static String qualifiedName(QName qName) {
		return qualifiedName(qName.getPrefix(), qName.getLocalPart());
	}

	public static String[] unqualifiedName(String name) {
		String[] nameParts = StringUtil.fastSplit(PREFIX_SEPARATOR_CHAR, name, 2);
		// A name with no colon becomes an empty prefix plus the name. Example: "foo" gives ["",
		// "foo"], while "xs:int" gives the prefix "xs" and the local part "int" from the split.
		if (nameParts.length == 1) nameParts = new String[] { "", nameParts[0] };
		return nameParts;
	}

	/**
	 * Returns the prefix of a qualified name.
	 * @param name
	 * @return this is NOT null, but an empty string when there is no prefix.
	 */
	public static String getQualifiedNamePrefix(String name) {
		int idx = name.indexOf(PREFIX_SEPARATOR_CHAR);
		// The check is idx > 0, not >= 0, so a leading colon does not count as a prefix. Example:
		// ":x" gives "", while "xs:int" gives "xs".
		return idx > 0 ? name.substring(0,idx) : "";
	}

	// --------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------

	public static <N extends Node> N appendChild(Node parent, N child) {
		parent.appendChild(child);
		return child;
	}

	public static <N extends Node> N appendFirstChild(Node parent, N child) {
		// When parent has no children, getFirstChild is null, and insertBefore with a null
		// reference node simply appends.
		parent.insertBefore(child, parent.getFirstChild());
		return child;
	}

	public static <N extends Node> N importAndAppend(Node parent, N child) {
		// importNode makes a deep copy that belongs to parent's document. The source node stays
		// where it was, and the copy is what gets returned.
		return appendChild(parent, (N) getDocument(parent).importNode(child, true));
	}

	/**
	 * Adopts the node into the document of <code>parent</code> and appends it under <code>parent</code>.
	 * @param parent inserted into this
	 * @param child adopted into the ownerDocument and inserted under the <code>parent</code>
	 * @return child
	 */
	public static <N extends Node> N adoptAndAppend(Node parent, N child) {
		// Unlike importAndAppend, the node itself is moved. adoptNode detaches it from its old
		// parent before it is appended here.
		return appendChild(parent, (N) getDocument(parent).adoptNode(child));
	}

	// --------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------

	public static Element setAttribute(Element el, String name, String value) {
		el.setAttribute(name, value);
		return el;
	}

	public static Element setAttribute(Element el, String namespace, String name, String value) {
		el.setAttributeNS(namespace, name, value);
		return el;
	}

	public static Element setAttributeNS(Element el, String name, String value) {
		// The attribute takes the element's namespace and prefix. Example: on element "x:a" in
		// namespace U, name "id" becomes "x:id" in U. On an unprefixed element the name stays as
		// given.
		return setAttribute(el, el.getNamespaceURI(), qualifiedName(el.getPrefix(), name), value);
	}

	/**
	 * <p>Adds several attributes to the element. (non-NS-aware)
	 * </p>
	 * <p>Usage Sample:</p>
	 * <blockquote><pre>
	 *   DOMUtil.setAttributes((Element) nodeToChange, "key0", "val0", "key1", "val1");
	 * </pre></blockquote>
	 *
	 * @param el Element on which the attributes should be set
	 * @param attrs Key(string) value(string) pairs
	 * @return el
	 */
	public static Element setAttributes(Element el, String... attrs) {
		// Returns el unchanged when CollectionUtil.isEmpty reports no arguments.
		if (CollectionUtil.isEmpty(attrs)) return el;
		// Arguments are read as key/value pairs. With an odd count, the last key has no value, so
		// an ArrayIndexOutOfBoundsException is thrown after the earlier pairs have already been
		// set.
		for (int i = 0; i < attrs.length; i+=2) el.setAttribute(attrs[i], attrs[i+1]);
		return el;
	}

	// --------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------

	public static Element appendElementToParent(Node parent, String elementName, String textContent) {
		// Uses non-namespace createElement, so the new element has no local name or namespace URI.
		return appendElementToParent(parent, null, false, elementName, textContent);
	}

	public static Element appendElementToParent(Node parent, String namespace, String elementName, String textContent) {
		return appendElementToParent(parent, namespace, true, elementName, textContent);
	}

	public static Element appendElementToParentNS(Node parent, String elementName) {
		return appendElementToParentNS(parent, elementName, null);
	}

	public static Element appendElementToParentNS(Node parent, String elementName, String textContent) {
		// The child takes the parent's namespace URI and prefix. Example: under "x:root" in
		// namespace U, "item" becomes "x:item" in U.
		return appendElementToParent(parent, parent.getNamespaceURI(), true, qualifiedName(parent.getPrefix(), elementName), textContent);
	}

	public static Element appendElementToParent(Node parent, QName elementQName) {
		return appendElementToParent(parent, elementQName, null);
	}

	public static Element appendElementToParent(Node parent, QName elementQName, String textContent) {
		// The QName supplies both the namespace and the prefixed name, via qualifiedName(QName).
		return appendElementToParent(parent, elementQName.getNamespaceURI(), true, qualifiedName(elementQName), textContent);
	}

	// --------------------------------------------------------------------------------------------
	// Tree Navigation
	// --------------------------------------------------------------------------------------------

	public static Document getDocument(Node node) {
		Document document = node.getOwnerDocument();
		// getOwnerDocument returns null for a Document node itself, so in that case the node is
		// cast and returned as its own document.
		return document != null ? document : (Document) node;
	}


	/**
	 * An element is returned as is, and a document gives its root element. Any other node moves on
	 * to its next sibling, recursing until an element is found or the siblings run out (null).
	 */
	public static Element getElement(Node node) {
		if (node instanceof Element) return (Element) node;
		else if (node instanceof Document) return ((Document) node).getDocumentElement();
		else if (node == null) return null;
		else return getElement(node.getNextSibling());
	}

	public static String getLocalName(Element el) {
		if (el == null) return null;
		String name = el.getLocalName();
		// getLocalName is null for elements made with the non-namespace createElement or parsed by
		// a non-namespace-aware builder, so the node name is used instead.
		return name != null ? name : el.getNodeName();
	}

	// --------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------

	public static String getTextContent(Node n) {
		return n != null ? n.getTextContent() : null;
	}

	public static void appendTextContent(Node n, String textContent) {
		// The text node is created in the node's own document, so the append does not fail with a
		// wrong-document error.
		n.appendChild(getDocument(n).createTextNode(textContent));
	}

	// --------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------

	private static Element appendElementToParent(Node parent, String namespace, boolean useNamespace, String name, String textContent) {
		final Document document = getDocument(parent);
		Element child = createElement(document, namespace, name, useNamespace);
		// A null text leaves the new element empty. An empty string still goes through
		// setTextContent.
		if (textContent != null) {
			child.setTextContent(textContent);
		}
		// The element is filled with text before it is attached, so it joins the tree complete in
		// a single appendChild.
		parent.appendChild(child);
		return child;
	}

	private static Element createElement(Document document, String namespace, String elementName, boolean useNamespace) {
		if (useNamespace) {
			// With useNamespace true, elementName may carry a prefix ("p:name"), and namespace may
			// be null for an element with no namespace.
			return document.createElementNS(namespace, elementName);
		}
		else {
			return document.createElement(elementName);
		}
	}

	public static Node renameNode(Node n, String qualifiedName) {
		// Keeps the node's current namespace and only changes its qualified name. It relies on
		// getOwnerDocument, so n must not be a Document.
		return n.getOwnerDocument().renameNode(n, n.getNamespaceURI(), qualifiedName); 
	}

	public static Node renameNode(Node n, String namespaceURI, String qualifiedName) {
		return n.getOwnerDocument().renameNode(n, namespaceURI, qualifiedName); 
	}

	// --------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------

	public static boolean hasChildElements(Node n) {
		// A null node returns false, because getFirstElementChild returns null for it.
		return getFirstElementChild(n) != null;
	}

	// --------------------------------------------------------------------------------------------
	// xsi:nil
	// --------------------------------------------------------------------------------------------

	public static boolean isNilElement(Element domElement) {
		// Looks up the XML Schema instance attribute "nil", which is written as xsi:nil.
		final Attr nilAttribute = domElement.getAttributeNodeNS(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, NIL_ATTRIBUTE);
		if(nilAttribute== null) {
			return false;
		}
		// Boolean.valueOf is true only for "true", in any letter case, so "TRUE" counts as nil
		// while "false" or any other text does not.
		return domElement.hasAttributeNS(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, NIL_ATTRIBUTE) && Boolean.valueOf(nilAttribute.getNodeValue());
	}

	// --------------------------------------------------------------------------------------------
}
