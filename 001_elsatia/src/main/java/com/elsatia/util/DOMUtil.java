/*
 * Static helpers over the W3C DOM: they create empty documents, walk NodeList and NamedNodeMap
 * contents as Iterables, find element children by name or filter, build prefixed names, and create
 * and append elements and attributes. The iterables are built in layers: nodeListIterable wraps a
 * list, the typed and element variants narrow it through CollectionUtil.filter, and the name
 * filters narrow it further; getFirstElementChild takes the first result of that chain. Null lists
 * and maps are swapped for empty implementations so callers never check for null. Every public
 * element-appending overload ends in the private appendElementToParent, which finds the owning
 * document through getDocument.
 */
package com.elsatia.util;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.NoSuchElementException;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.elsatia.util.CollectionUtil.Filter;

public class DOMUtil {
  
    private DOMUtil() {
    }
    
    /**
     * Namespace awareness makes parsed elements carry a local name and namespace URI; without it
     * getLocalName is null and the name filters fall back to the full node name.
     */
    public static DocumentBuilderFactory newDocumentBuilderFactoryNS() {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        return dbf;
    }

    public static DocumentBuilderFactory newDocumentBuilderFactory() {
        return DocumentBuilderFactory.newInstance();
    }

    public static Document newDocumentNS() {
        try {
            return newDocumentBuilderFactoryNS().newDocumentBuilder().newDocument(); 
        } catch(ParserConfigurationException e) {
            // The configuration exception is checked, so it is rethrown unchecked to keep callers
            // free of throws clauses.
            throw new RuntimeException(e);
        }
    }

    public static Document newDocument() {
        try {
            return newDocumentBuilderFactory().newDocumentBuilder().newDocument(); 
        } catch(ParserConfigurationException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * A null list counts as empty, so callers can pass the result of lookups that may be null.
     */
    public static boolean isEmpty(NodeList nl) {
        return nl == null || nl.getLength() == 0;
    }

    public static Iterable<Node> nodeListIterable(final NodeList nl) {
        // A null list is replaced by the empty list, so iteration just ends at once instead of
        // throwing.
        final NodeList iternl = nl != null ? nl : EMPTY_NODE_LIST;
        return new Iterable<Node>() {
            @Override
            public Iterator<Node> iterator() {
                return new Iterator<Node>() {
                    // _idx is the index of the next item; _curNode is the last item returned, and
                    // it is null before the first next() and after a remove(), so a second
                    // remove() in a row throws.
                    private int _idx = 0;
                    private Node _curNode;

                    @Override
                    public boolean hasNext() {
                        // The length is read on every call, so a live list that shrinks after
                        // remove() is seen right away.
                        return _idx < iternl.getLength();
                    }
                    
                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public Node next() {
                        if (!hasNext()) {
                            throw new NoSuchElementException();
                        }
                        _curNode = iternl.item(_idx++);
                        return _curNode;
                    }
                    
                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void remove() {
                        if (_curNode == null) {
                            throw new IllegalStateException("No current node");
                        }
                        // This assumes a live list such as getChildNodes(): removing the node
                        // shifts later items down by one, so the index steps back. Example: after
                        // next() returns item 2, _idx is 3; once item 2 is removed, the old item 3
                        // sits at index 2, and _idx 2 returns it next.
                        _curNode.getParentNode().removeChild(_curNode);
                        --_idx;
                        _curNode = null;
                    }
                };
            }
            
            @Override
            public String toString() {
                // Prints the items through CollectionUtil, which walks this iterable with a fresh
                // iterator.
                return CollectionUtil.toString(this);
            }
        };
    }
    
    /**
     * The typed form passes the plain iterable and the class to CollectionUtil.filter, which
     * narrows it to that node type.
     */
    public static <N extends Node> Iterable<N> nodeListIterable(NodeList nl, Class<N> type) {
        return CollectionUtil.filter(nodeListIterable(nl), type);
    }

    public static Iterable<Element> elementIterable(NodeList nl) {
        return nodeListIterable(nl, Element.class);
    }

    public static Iterable<Element> elementIterable(NodeList nl, String localName) {
        // The name test uses getLocalName, so elements built without namespace awareness match on
        // their full node name, prefix included.
        return CollectionUtil.filter(elementIterable(nl), nameFilter(localName));
    }

    public static Iterable<Element> elementIterable(NodeList nl, String uri, String localName) {
        return CollectionUtil.filter(elementIterable(nl), nameFilter(uri, localName));
    }
    
    public static Iterable<Entry<String,String>> namedNodeMapIterable(NamedNodeMap nnm) {
        final NamedNodeMap iternnm = nnm != null ? nnm : EMPTY_NODE_MAP;
        return new Iterable<Entry<String, String>>() {
            @Override
            public Iterator<Entry<String, String>> iterator() {
                return new Iterator<Entry<String, String>>() {
                    private int _idx = 0;
                    
                    private Node _curNode;
                    
                    @Override
                    public boolean hasNext() {
                        return _idx < iternnm.getLength();
                    }

                    @Override
                    public Entry<String, String> next() {
                        if (!hasNext()) {
                            throw new NoSuchElementException();
                        }
                        // An Attr gives its name and value directly; any other node type falls
                        // back to its node name and node value.
                        _curNode = iternnm.item(_idx++);
                        String name = null;
                        String value = null;
                        if (_curNode instanceof Attr) {
                            name = ((Attr) _curNode).getName();
                            value = ((Attr) _curNode).getValue();
                        } else {
                            name = _curNode.getNodeName();
                            value = _curNode.getNodeValue();
                        }
                            
                        // The entry is immutable, so values can't be changed through it; set
                        // attributes on the element instead.
                        return new AbstractMap.SimpleImmutableEntry<String, String>(name, value);
                    }
                    
                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void remove() {
                        if (_curNode == null) {
                            throw new IllegalStateException("No current node");
                        }
                        // Nodes created without namespace awareness have no local name, so the
                        // node name is used for the lookup. The index steps back because the
                        // attribute map shrinks by one, as with the node list iterator.
                        iternnm.removeNamedItemNS(_curNode.getNamespaceURI(),
                                _curNode.getLocalName() != null ? _curNode.getLocalName() : _curNode.getNodeName());
                        --_idx;
                        _curNode = null;
                    }
                };
            }
            
            @Override
            public String toString() {
                return CollectionUtil.toString(this);
            }
        };
    }
    
    public static Element getFirstElementChild(Node n) {
        // The cast selects the Filter overload, because a bare null would match both the String
        // and the Filter overloads.
        return getFirstElementChild(n, (Filter<? super Element>) null);
    }
    
    public static Element getLastElementChild(Node n) {
        if (n == null) {
            return null;
        }
        NodeList nl = n.getChildNodes();
        if (isEmpty(nl)) {
            return null;
        }
        // Scans from the end, so the first element found is the last element child; text and
        // comment nodes are skipped.
        for (int i = nl.getLength() - 1; i >= 0; --i) {
            Node child = nl.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) child;
            }
        }
        return null;
    }
    
    public static Element getFirstElementChild(Node n, String localName) {
        if (n == null) {
            return null;
        }
        return getFirstElementChild(n, nameFilter(localName));
    }

    public static Element getFirstElementChild(Node n, String uri, String localName) {
        if (n == null) {
            return null;
        }
        return getFirstElementChild(n, nameFilter(uri, localName));
    }

    public static Element getFirstElementChild(Node n, Filter<? super Element> filter) {
        if (n == null) {
            return null;
        }
        // Only direct children are searched, not deeper descendants; with no match the result is
        // whatever CollectionUtil.getFirst returns for an empty sequence.
        return CollectionUtil.getFirst(CollectionUtil.filter(
                elementIterable(n.getChildNodes()), filter));
    }
    
    public static Filter<Element> nameFilter(final String localName) {
        return new Filter<Element>() {
            @Override
            public boolean accept(Element el) {
                return ObjectUtil.equals(getLocalName(el), localName);
            }
        };
    }

    public static Filter<Element> nameFilter(final String uri, final String localName) {
        // The URI is trimmed to null, and the element's URI is trimmed the same way, so a null,
        // empty or blank namespace all compare equal. Example: nameFilter("", "item") matches an
        // item element that has no namespace.
        final String trimmedUri = StringUtil.trimToNull(uri);
        return new Filter<Element>() {
            @Override
            public boolean accept(Element el) {
                return ObjectUtil.equals(getLocalName(el), localName) &&
                        ObjectUtil.equals(StringUtil.trimToNull(el.getNamespaceURI()), trimmedUri);
            }
        };
    }
    
    public static Element addNamespace(Element el, String prefix, String uri) {
        String attrName = "xmlns";
        if (prefix != null) {
            attrName += (":" + prefix);
        }
        // The DOM requires the xmlns namespace URI for declaration attributes. A null prefix
        // declares the default namespace with plain "xmlns"; prefix "a" gives "xmlns:a".
        el.setAttributeNS("http://www.w3.org/2000/xmlns/", attrName, uri);
        return el;
    }
    
    public static String qualifiedName(String prefix, String localName) {
        // With a blank prefix the local name is returned unchanged, even if it already has a
        // prefix.
        if (StringUtil.isBlank(prefix)) {
            return localName;
        }
        // Any existing prefix is dropped and replaced: qualifiedName("b", "a:x") gives "b:x".
        int idx = localName.indexOf(PREFIX_SEPARATOR_CHAR);
        if (idx >= 0) {
            localName = localName.substring(idx + PREFIX_SEPARATOR.length());
        }
        return prefix + PREFIX_SEPARATOR + localName;
    }

    public static String qualifiedName(QName qName) {
        return qualifiedName(qName.getPrefix(), qName.getLocalPart());
    }
    
    public static String[] unqualifiedName(String name) {
        // The limit of 2 splits only at the first colon. A name with no colon yields one part, so
        // an empty prefix is put in front; index 0 is then always the prefix and index 1 the local
        // name, as in "x" giving {"", "x"}.
        String[] nameParts = StringUtil.fastSplit(PREFIX_SEPARATOR_CHAR, name, 2);
        if (nameParts.length == 1) {
            nameParts = new String[] { "", nameParts[0] };
        }
        return nameParts;
    }
    
    public static <N extends Node> N appendChild(Node parent, N child) {
        parent.appendChild(child);
        return child;
    }

    public static <N extends Node> N appendFirstChild(Node parent, N child) {
        // When the parent has no children, getFirstChild() is null and insertBefore then simply
        // appends.
        parent.insertBefore(child, parent.getFirstChild());
        return child;
    }

    @SuppressWarnings("unchecked")
    public static <N extends Node> N importAndAppend(Node parent, N child) {
        // importNode makes a deep copy owned by the parent's document, so a node from another
        // document can be appended; the copy is returned, not the argument. The cast relies on the
        // copy having the same node type.
        return (N) appendChild(parent, getDocument(parent).importNode(child, true));
    }
    
    public static Element setAttribute(Element el, String name, String value) {
        el.setAttribute(name, value);
        return el;
    }
    
    public static Element setAttribute(Element el, String namespace,
                                       String name, String value) {
        el.setAttributeNS(namespace, name, value);
        return el;
    }
    
    public static Element setAttributeNS(Element el, String name, String value) {
        // The attribute takes the element's own namespace and prefix. Example: on element "p:root"
        // in namespace U, name "id" becomes "p:id" in U; an element without a prefix gives plain
        // "id".
        return setAttribute(el, el.getNamespaceURI(),
                qualifiedName(el.getPrefix(), name), value);
    }

    public static Element setAttributes(Element el, String... attrs) {
        if (CollectionUtil.isEmpty(attrs)) {
            return el;
        }
        // The arguments are read as name/value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the unpaired last name, after the earlier pairs are
        // already set.
        for (int i = 0; i < attrs.length; i += 2) {
            el.setAttribute(attrs[i], attrs[i + 1]);
        }
        return el;
    }
    
    public static Element appendElementToParent(Node parent, String elementName, String textContent) {
        // Passing false makes createElement use the non-namespace DOM call.
        return appendElementToParent(parent, null, false, elementName, textContent);
    }
    
    public static Element appendElementToParent(Node parent, String namespace, String elementName, String textContent) {
        return appendElementToParent(parent, namespace, true, elementName, textContent);
    }
    
    public static Element appendElementToParentNS(Node parent, String elementName) {
        return appendElementToParentNS(parent, elementName, null);
    }
    
    public static Element appendElementToParentNS(Node parent, String elementName, String textContent) {
        // The new child inherits the parent's namespace and prefix. Example: under "p:root", the
        // name "item" becomes "p:item".
        return appendElementToParent(parent, parent.getNamespaceURI(), true,
                qualifiedName(parent.getPrefix(), elementName), textContent);
    }

    public static Element appendElementToParent(Node parent, QName elementQName) {
        return appendElementToParent(parent, elementQName, null);
    }
    
    public static Element appendElementToParent(Node parent, QName elementQName, String textContent) {
        return appendElementToParent(parent, elementQName.getNamespaceURI(), true,
                qualifiedName(elementQName), textContent);
    }
    
    public static Document getDocument(Node node) {
        Document document = node.getOwnerDocument(); 
        return document != null ? document : (Document) node; // when called with document, the document will return null above
    }
    
    /**
     * A Document yields its root element; any other non-element node moves on to its next sibling,
     * so the first element at or after the node is returned, or null when the siblings run out.
     */
    public static Element getElement(Node node) {
        if (node instanceof Element) {
            return (Element) node;
        }
        if (node instanceof Document) {
            return ((Document) node).getDocumentElement();
        }
        if (node == null) {
            return null;
        }
        return getElement(node.getNextSibling());
    }

    public static String getLocalName(Element el) {
        if (el == null) {
            return null;
        }
        String name = el.getLocalName();
        // Elements created without namespace awareness have a null local name, so their full node
        // name, prefix included, is used.
        return (name != null) ? name : el.getNodeName();
    }

    public static String getTextContent(Node n) {
        return (n != null) ? n.getTextContent() : null;
    }

    private static Element appendElementToParent(Node parent, String namespace,
                                                 boolean useNamespace, String name, String textContent) {
        Document document = getDocument(parent);
        Element child = createElement(document, namespace, name, useNamespace);
        // With null text the element stays empty, so no empty text node is added.
        if (textContent != null) {
            child.setTextContent(textContent);
        }
        parent.appendChild(child);
        return child;
    }
    
    private static Element createElement(Document document, String namespace,
                                         String elementName, boolean useNamespace) {
        if (useNamespace) {
            return document.createElementNS(namespace, elementName);
        }
        return document.createElement(elementName);
    }
    
    public static Node renameNode(Node n, String qualifiedName) {
        // Keeps the node's current namespace and changes only the qualified name.
        return n.getOwnerDocument().renameNode(n, n.getNamespaceURI(), qualifiedName);
    }
    
    public static Node renameNode(Node n, String namespaceURI, String qualifiedName) {
        return n.getOwnerDocument().renameNode(n, namespaceURI, qualifiedName);
    }
    
    public static boolean hasChildElements(Node n) {
        // Only element children count, so a node that holds just text or comments gives false.
        return getFirstElementChild(n) != null;
    }

    /**
     * The char and the string must hold the same separator: qualifiedName finds the char and then
     * skips the string's length.
     */
    private static final char PREFIX_SEPARATOR_CHAR = ':';
    public static final String PREFIX_SEPARATOR = ":";
    
    /**
     * Empty list used in place of null: length zero, and no item is ever returned.
     */
    private static final NodeList EMPTY_NODE_LIST = new NodeList() {
        @Override
        public int getLength() {
            return 0;
        }
        
        @Override
        public Node item(int idx) {
            return null;
        }
    };

    /**
     * Empty map used in place of null: every lookup and change returns null and nothing throws.
     */
    private static final NamedNodeMap EMPTY_NODE_MAP = new NamedNodeMap() {
        @Override
        public int getLength() {
            return 0;
        }
        
        @Override
        public Node item(int idx) {
            return null;
        }

        @Override
        public Node getNamedItem(String name) {
            return null;
        }

        @Override
        public Node getNamedItemNS(String uri, String name) {
            return null;
        }

        @Override
        public Node removeNamedItem(String name) {
            return null;
        }

        @Override
        public Node removeNamedItemNS(String uri, String name) {
            return null;
        }

        @Override
        public Node setNamedItem(Node n) {
            return null;
        }

        @Override
        public Node setNamedItemNS(Node n) {
            return null;
        }
    };
}
