package com.elsatia.util;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A DOM Builder that hides away some of the basic interfaces of DOM and possibly helps up adding (nested) structures more easily.
 */
@Deprecated
public class DOMBuilder
{
	/**
	 * Used as an identity key for the default mark; toString only labels it in error messages.
	 */
	public static final Object DEFAULT_MARKER = new Object()
	{
		public String toString()
		{
			return "DomBuilder.DEFAULT_MARKER"; 
		}
	};
	
	private Node _root;
	private Node _cur;
	/**
	 * Created lazily and never shared. A nested builder has its own marks, so marks set after push
	 * are gone after pop.
	 */
	private Map<Object, Node> _markMap;

	/**
	 * Builder will create namespaced document and elements.
	 */
	public DOMBuilder(){ this(true); }
	
	public DOMBuilder(Node root){ this(root, true); }

	public DOMBuilder(boolean useNamespaces){ this(null, useNamespaces); }

	private DOMBuilder(Node root, boolean useNamespaces)
	{
		// Without a root, a new document is created, namespace-aware unless useNamespaces is
		// false.
		_root = (root != null) ? root : (useNamespaces ? DOMUtil.newDocumentNS() : DOMUtil.newDocument());
		_cur = _root;
	}
	
	private DOMBuilder(DOMBuilder parent)
	{
		// A nested builder starts at the parent's current node but moves on its own. The parent's
		// position and root are unaffected.
		_root = parent._root;
		_cur = parent._cur;
	}
	
	/** Get the document node. */
	public Document getDocument(){ return DOMUtil.getDocument(_root); }

	/** Get the root node. */
	public Node getRoot(){ return _root; }

	/** Get the root node as an element. */
	public Element getRootElement(){ return DOMUtil.getElement(_root); }

	/** Get the current node. */
	public Node getCurrent(){ return _cur; }

	/** Get the current node as an element. */
	public Element getCurrentElement(){ return DOMUtil.getElement(_cur); }

	/**
	 * pop on the returned builder gives back this builder at the position it had at push time.
	 */
	public DOMBuilder push(){ return new NestedDOMBuilder(this); }
	
	/**
	 * The outermost builder has no parent, so pop without a matching push fails. popAll just
	 * returns this builder.
	 */
	public DOMBuilder pop(){ throw new IllegalStateException("no current mark"); }

	public DOMBuilder popAll(){ return this; }

	/**
	 * Set the root node to a new value and also navigate
	 * to the new root.
	 */
	public DOMBuilder setRoot(Node node)
	{
		_root = node;
		return setCurrent(node);
	}

	/**
	 * Move to a new node.
	 */
	public DOMBuilder setCurrent(Node node)
	{
		_cur = node;
		return this;
	}

	/**
	 * Move to parent of the current node.
	 */
	public DOMBuilder toParent()
	{
		// Navigation can set the current node to null when there is no parent, sibling or child.
		// The next navigation from it then throws NullPointerException.
		return setCurrent(_cur.getParentNode());
	}

	/**
	 * Move to prev sibling of the current node.
	 */
	public DOMBuilder toPrevious()
	{
		return setCurrent(_cur.getPreviousSibling());
	}

	/**
	 * Move to next sibling of the current node.
	 */
	public DOMBuilder toNext()
	{
		return setCurrent(_cur.getNextSibling());
	}

	/**
	 * Move to the document root.
	 */
	public DOMBuilder toRoot()
	{
		return setCurrent(_root);
	}
	
	/**
	 * Move to the document root element.
	 */
	public DOMBuilder toRootElement(){ return setCurrent(getRootElement()); }
	
	/**
	 * Move to the first child.
	 */
	public DOMBuilder toFirstChild()
	{
		return setCurrent(_cur.getFirstChild());
	}

	/**
	 * Move to the last child.
	 */
	public DOMBuilder toLastChild()
	{
		return setCurrent(_cur.getLastChild());
	}
	
	public DOMBuilder setAttribute(String name, String value)
	{
		DOMUtil.setAttribute(getCurrentElement(), name, value);
		return this;
	}
	
	public DOMBuilder setAttribute(String namespace, String name, String value)
	{
		DOMUtil.setAttribute(getCurrentElement(), namespace, name, value);
		return this;
	}
	
	public DOMBuilder setAttributeNS(String name, String value)
	{
		DOMUtil.setAttributeNS(getCurrentElement(), name, value);
		return this;
	}
		
	public DOMBuilder setAttributes(String ...attrs)
	{
		DOMUtil.setAttributes(getCurrentElement(), attrs);
		return this;
	}

	/**
	 * Declare namespace on the current element.
	 */
	public DOMBuilder addNamespace(String prefix, String uri)
	{
		DOMUtil.addNamespace(getCurrentElement(), prefix, uri);
		return this;
	}

	/**
	 * Append the child and return navigate to it.
	 */
	public DOMBuilder append(Node child)
	{
		// Appending moves into the new child, so consecutive appends nest. Use toParent or a mark
		// to add siblings.
		return setCurrent(DOMUtil.appendChild(_cur, child));
	}
	
	
	/**
	 * Append the child as first child and return navigate to it.
	 */
	public DOMBuilder appendFirst(Node child)
	{
		return setCurrent(DOMUtil.appendFirstChild(_cur, child));
	}

	/**
	 * Create a new element and than navigate to that element.
	 */
	public DOMBuilder append(String elementName, String textContent)
	{
		return setCurrent(DOMUtil.appendElementToParent(_cur, elementName, textContent));
	}
	
	/**
	 * Create a new element and than navigate to that element.
	 */
	public DOMBuilder append(String namespace, String elementName, String textContent)
	{
		return setCurrent(DOMUtil.appendElementToParent(_cur, namespace, elementName, textContent));
	}
	
	/**
	 * Create a new element and than navigate to that element.
	 */
	public DOMBuilder appendNS(String elementName)
	{
		return setCurrent(DOMUtil.appendElementToParentNS(_cur, elementName));
	}
	
	/**
	 * Create a new element and than navigate to that element.
	 */
	public DOMBuilder appendNS(String elementName,String textContent)
	{
		return setCurrent(DOMUtil.appendElementToParentNS(_cur, elementName, textContent));
	}
	
	/**
	 * Create a new element and than navigate to that element.
	 */
	public DOMBuilder append(QName elementQName)
	{
		return setCurrent(DOMUtil.appendElementToParent(_cur, elementQName));
	}
	
	/**
	 * Create a new element and than navigate to that element.
	 */
	public DOMBuilder append(QName elementQName, String textContent)
	{
		return setCurrent(DOMUtil.appendElementToParent(_cur, elementQName, textContent));
	}

	/**
	 * Append a node from a different tree.
	 * @param node A node to import - to change ownership.
	 */
	public DOMBuilder appendImported(Node node)
	{
		return setCurrent(DOMUtil.importAndAppend(_cur, node));
	}

	/**
	 * Set a marker for the current node.
	 */
	public DOMBuilder mark() { return mark(DEFAULT_MARKER); }

	/**
	 * Set a marker for the current node.
	 */
	public DOMBuilder mark(Object marker)
	{
		// Reusing a marker overwrites its node. The node is kept even if it is later removed from
		// the tree.
		getMarkMap().put(marker, _cur);
		return this;
	}

	/**
	 * Go to the node with a marker.
	 */
	public DOMBuilder toMark()
	{
		return toMark(DEFAULT_MARKER);
	}

	/**
	 * Go to the node with a marker.
	 */
	public DOMBuilder toMark(Object marker)
	{
		// A mark set while the current node was null is reported as not set.
		Node markedNode = getMarkMap().get(marker);
		if (markedNode == null)
		{
			throw new IllegalStateException("Marker '" + marker + "' has not been set");
		}
		return setCurrent(markedNode);
	}

	/**
	 * Clear a marker.
	 */
	public DOMBuilder clearMark()
	{
		return clearMark(DEFAULT_MARKER);
	}
	
	/**
	 * Clear a marker.
	 */
	public DOMBuilder clearMark(Object marker)
	{
		getMarkMap().remove(marker);
		return this;
	}
	
	private Map<Object, Node> getMarkMap()
	{
		if (_markMap == null)
		{
			_markMap = new HashMap<Object, Node>();
		}
		return _markMap;
	}
	
	private static final class NestedDOMBuilder extends DOMBuilder
	{
		private final DOMBuilder _parent;
		
		private NestedDOMBuilder(DOMBuilder parent)
		{
			super(parent);
			_parent = parent;
		}
		
		public DOMBuilder pop(){ return _parent; }
		
		/**
		 * Walks through every nested level and returns the outermost builder.
		 */
		public DOMBuilder popAll(){ return _parent.popAll(); }
	}

}
