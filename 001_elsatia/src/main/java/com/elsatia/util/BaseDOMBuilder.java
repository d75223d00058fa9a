package com.elsatia.util;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Abstract base class for dom builders.
 *
 * @param <ThisType> this subtype so that sub-classes can use method chaining.
 */
public abstract class BaseDOMBuilder<ThisType extends BaseDOMBuilder<ThisType>> {

		/**
		 * The node whose document getDocument returns; toRoot moves back here.
		 */
		private Node _root;
		/**
		 * Current position; navigation can set it to null when the target node does not exist.
		 */
		private Node _cur;
		/**
		 * Created lazily on the first mark or lookup.
		 */
		private Map<Object, Node> _markMap;
		/**
		 * Null for a top-level builder; set for builders created through push.
		 */
		private final ThisType _thisParent;

		/** marker for when no marker ID is used to identify the node marked by {@link #mark()} */
		public static final Object DEFAULT_MARKER = new Object() {
			@Override
			public String toString() {
				return "DomBuilder.DEFAULT_MARKER";
			}
		};

		/**
		 * Create a new builder with a new namespace aware document as its root.
		 */
		public BaseDOMBuilder() {
			this(true);
		}

		/**
		 * Create a new builder with the specified root — which can be a document, element, or any other node — and with its current node positioned at
		 * the root.
		 * 
		 * @param root the root node
		 */
		public BaseDOMBuilder(Node root) {
			this(root, true);
		}

		/**
		 * Create a new builder.
		 * 
		 * @param namespaceAware if {@code true}, create a new document root warrantied to return {@code true} from {@code isNamespaceAware()}
		 */
		public BaseDOMBuilder(boolean namespaceAware) {
			this(null, namespaceAware);
		}

		/**
		 * Create a new builder.
		 * 
		 * @param root the root node, if already set
		 * @param namespaceAware if {@code true}, create a new document root if root is null — warrantied to return {@code true} from
		 * {@code isNamespaceAware()}
		 */
		private BaseDOMBuilder(Node root, boolean namespaceAware) {
			// With no root, a fresh document is created, namespace aware or not as requested.
			_root = root != null ? root : namespaceAware ? DOMUtil.newDocumentNS() : DOMUtil.newDocument();
			_cur = _root;
			_thisParent = null;
		}
		
    	/**
    	 * Starts at the parent's root and current node but with its own empty marks; moving in
    	 * this builder leaves the parent's position as it was at push.
    	 */
    	protected BaseDOMBuilder(ThisType parent) {
    		_thisParent = parent;
    		_root = ((BaseDOMBuilder<?>) parent)._root;
    		_cur = ((BaseDOMBuilder<?>) parent)._cur;
    	}
    	
    	@SuppressWarnings("unchecked")
		protected final ThisType getThis() {
    		// The unchecked cast holds only when each subclass declares itself as ThisType.
    		return (ThisType)this;
    	}
    	
    	/**
    	 * Return the parent (which is the same as the class, but with matching generic type ) or null, for derived
    	 * builders that are linked to a parent via 1..1, 1..N, etc. relationships.
    	 *
		 * @return the parent builder or null
		 */
    	protected final ThisType getThisParent() {
    		return _thisParent;
    	}

        /** Return the document of the root node */
        public Document getDocument() {
        	return DOMUtil.getDocument(_root);
        }

        /** Return the root node of the builder.  This could be an Element, Text, etc. */
        public Node getRoot() {
        	return _root;
        }

        /** Return the root node of the builder as an Element. */
        public Element getRootElement() {
        	return DOMUtil.getElement(_root);
        }

        /** Return the current node of the builder.  This could be an Element, Text, etc. */
        public Node getCurrent() {
        	return _cur;
        }

        /** Return the current node of the builder as an Element */
        public Element getCurrentElement() {
        	return DOMUtil.getElement(_cur);
        }

        /** Return the document element */
        public Element getDocumentElement() {
        	return getDocument().getDocumentElement();
        }

		/** Push the current state of the builder and continue with a new builder whose root is the current position. */
		public abstract ThisType push();

		/** Pop the current state of the builder and continue with the previous builder state. */
		public ThisType pop() {
			if(_thisParent == null) {
				// A top-level builder has nothing to pop back to.
				throw new IllegalStateException("no current push");
			}
			return _thisParent;
		}

		/** 
		 * Pop the current state of the builder and all previous states until the empty state is reached.
		 * This can be called on builders that were pushed or branched.
		 */
		public ThisType popAll() {
			// Walks up the parent chain and returns the top-level builder.
			return _thisParent != null ? _thisParent.popAll() : getThis();
		}

        /** Set a node as both the root and the current position. */
        public ThisType setRoot(Node node)
        {
            // Changes only this builder; a parent keeps its own root.
            _root = node;
            return setCurrent(node);
        }

        /** Set the current node */
        public ThisType setCurrent(Node node)
        {
            _cur = node;
            return getThis();
        }

        /** Move current position to the parent of the current element. */
        public ThisType toParent() {
        	// The DOM returns null when there is no parent, so the current position becomes null
        	// and later calls on it fail.
        	return setCurrent(_cur.getParentNode());
        }

        /** Move current position to the previous sibling of the current element. */
        public ThisType toPrevious() {
        	// Becomes null when there is no previous sibling.
        	return setCurrent(_cur.getPreviousSibling());
        }

        /** Move the current position to the next sibling of the current element. */
        public ThisType toNext() {
        	// Becomes null when there is no next sibling.
        	return setCurrent(_cur.getNextSibling());
        }

        /** Move the current position back to the root node. */
        public ThisType toRoot() {
        	return setCurrent(_root);
        }

        /** Move the current position back to the root element. */
        public ThisType toRootElement() {
        	return setCurrent(getRootElement());
        }

        /** Move the current position to the first child of the current element. */
        public ThisType toFirstChild() {
        	// Becomes null when the current node has no children.
        	return setCurrent(_cur.getFirstChild());
        }

        /** Move the current position to the last child of the current element. */
        public ThisType toLastChild() {
        	return setCurrent(_cur.getLastChild());
        }

        /** Set an attribute on the current element.
         * @param name name of the attribute to be added.
         * @param value value of the attribute.
         */
        public ThisType setAttribute(String name, String value)
        {
            DOMUtil.setAttribute(getCurrentElement(), name, value);
            return getThis();
        }

        /** Set an attribute in the given namespace on the current element.
         * @param namespace namespace of the attribute
         * @param name name of the attribute
         * @param value value of the attribute
         */
        public ThisType setAttribute(String namespace, String name, String value)
        {
            DOMUtil.setAttribute(getCurrentElement(), namespace, name, value);
            return getThis();
        }

        /**
		 * Set an attribute on the current element via {@link DOMUtil#setAttributeNS}.
		 * 
		 * @param name name of the attribute to be added.
		 * @param value value of the attribute.
		 */
        public ThisType setAttributeNS(String name, String value)
        {
            DOMUtil.setAttributeNS(getCurrentElement(), name, value);
            return getThis();
        }

        /**
		 * Set attributes on the current element.
		 */
        public ThisType setAttributes(String... attrs)
        {
            DOMUtil.setAttributes(getCurrentElement(), attrs);
            return getThis();
        }

        /** Add a namespace declaration to the current element. */
		public ThisType addNamespace(String prefix, String uri) {
			DOMUtil.addNamespace(getCurrentElement(), prefix, uri);
			return getThis();
		}

        /** Append any node to the current position and return this builder. */
        public ThisType append(Node child) {
        	// The current position moves to the node DOMUtil returns instead of staying on the
        	// parent; toParent goes back up to add siblings.
        	return setCurrent(DOMUtil.appendChild(_cur, child));
        }

        /** Append as the first child to the current position and return this builder. */
        public ThisType appendFirst(Node child) {
        	return setCurrent(DOMUtil.appendFirstChild(_cur, child));
        }

        /** Append an element with the specified name */
        public ThisType append(String elementName, String textContent)
        {
            return setCurrent(DOMUtil.appendElementToParent(_cur, elementName, textContent));
        }

        /** Append namespace qualified elements */
        public ThisType append(String namespace, String elementName, String textContent)
        {
            return setCurrent(DOMUtil.appendElementToParent(_cur, namespace, elementName, textContent));
        }

        /** Append an element with the specified namespace qualified name */
        public ThisType appendNS(String elementName)
        {
            return setCurrent(DOMUtil.appendElementToParentNS(_cur, elementName));
        }

        /** Append an element with the specified namespace qualified name */
        public ThisType appendNS(String elementName, String textContent)
        {
            return setCurrent(DOMUtil.appendElementToParentNS(_cur, elementName, textContent));
        }

        /** Append an element with the specified qualified name */
        public ThisType append(QName elementQName)
        {
            return setCurrent(DOMUtil.appendElementToParent(_cur, elementQName));
        }

        /** Append an element with the specified qualified name and text content */
        public ThisType append(QName elementQName, String textContent)
        {
            return setCurrent(DOMUtil.appendElementToParent(_cur, elementQName, textContent));
        }

        /** Import {@code node} into this builder's document and appeneds it. */
        public ThisType appendImported(Node node)
        {
            return setCurrent(DOMUtil.importAndAppend(_cur, node));
        }

        /** Mark the current position in this builder. */
        public ThisType mark()
        {
            return mark(DEFAULT_MARKER);
        }

        /** Mark the current position in this builder with the given marker. */
        public ThisType mark(Object marker) {
        	// Reusing a marker replaces its earlier node; markers are matched by equals and
        	// hashCode.
        	getMarkMap().put(marker, _cur);
        	return getThis();
        }

        /** Set the current position to the position last marked in this builder. */
        public ThisType toMark() {
        	return toMark(DEFAULT_MARKER);
        }

        /** Set the current position to the position last marked in this builder with the given marker. */
        public ThisType toMark(Object marker) {
        	Node markedNode = getMarkedNode(marker);
        	if(markedNode == null) {
        		// Thrown when neither this builder nor any parent holds the marker.
        		throw new IllegalStateException("Marker '" + marker + "' has not been set");
        	}
        	return setCurrent(markedNode);
        }

        /** Clear any marked position in this builder. */
        public ThisType clearMark() {
        	return clearMark(DEFAULT_MARKER);
        }

        /** Clear the marked position in this builder with the given marker. */
        public ThisType clearMark(Object marker) {
        	// Only this builder's mark is removed; a parent's mark with the same marker still
        	// resolves.
        	getMarkMap().remove(marker);
        	return getThis();
        }

        /** Return the node associated with the specified marker in this builder (or the ancestor parent) context. */
        protected Node getMarkedNode(Object marker) {
    		Node markedNode = getMarkMap().get(marker);
        	// A mark in this builder shadows the same marker in its parents; a mark stored on a
        	// null current node reads as unset and falls through to the parents.
        	if(markedNode == null && _thisParent != null) {
        		markedNode = _thisParent.getMarkedNode(marker);
        	}
        	return markedNode;
    	}

        private Map<Object, Node> getMarkMap() {
        	if(_markMap == null) {
        		_markMap = new HashMap<Object,Node>();
        	}
        	return _markMap;
        }

    }
