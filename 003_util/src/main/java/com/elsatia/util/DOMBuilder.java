package com.elsatia.util;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOMBuilder is a builder-style class for constructing DOM nodes.  It exposes many convenience methods for using
 * {@link DOMUtil} methods.
 * <p/>
 * The DOMBuilder tracks a current node and allows the caller to always work relative to the current node.	This
 * builder will use the same document that is passed in.
 * <p/>
 *
 * @deprecated use DOMBuilder2
 */
@Deprecated
public class DOMBuilder
{
    /**
     * Root node for toRoot and the document lookups; it can be a document or any node inside one.
     */
    private Node _root;
    /**
     * Node that every append, attribute and navigation call works on; it may become null after
     * moving past an edge.
     */
    private Node _cur;

    /**
     * Created on first use; never copied to builders made by push().
     */
    private Map<Object, Node> _markMap;

    /**
     * Compared by identity, since it keeps the default equals and hashCode.
     */
    public final static Object DEFAULT_MARKER = new Object()
        {
            @Override
            public String toString()
            {
                return "DomBuilder.DEFAULT_MARKER";
            }
        };

    /**
     * {@link #DOMBuilder(boolean)} is threadsafe. The newly-created
     * <code>DOMBuilder</code> will own a new document with namespace-aware elements.
     */
    public DOMBuilder()
    {
        this(true);
    }

    /**
     * {@link #DOMBuilder(boolean)} is threadsafe. The newly-created
     * <code>DOMBuilder</code> will own an already-created document.
     */
    public DOMBuilder(Node root)
    {
        this(root, true);
    }

    /**
     * To achieve thread safety when providing this builder to multiple threads, provide a DOM-level object that is not
     * shared between threads.
     *
     * @param useNamespaces false to create a {@link org.w3c.dom.Document} for use by the builder; true to create a namespace-aware {@link
     *                      org.w3c.dom.Document} for use by this builder
     */
    public DOMBuilder(boolean useNamespaces)
    {
        this(null, useNamespaces);
    }

    /**
     * @param root          the root node, or null to create a new document
     * @param useNamespaces false to create a {@link org.w3c.dom.Document} for use by the builder; true to create a namespace-aware {@link
     *                      org.w3c.dom.Document} for use by this builder
     */
    private DOMBuilder(Node root, boolean useNamespaces)
    {
        // A null root creates a new document of the requested kind.
        this._root = root != null ? root : (useNamespaces ? DOMUtil.newDocumentNS() : DOMUtil.newDocument());
        this._cur = _root;
    }

    private DOMBuilder(DOMBuilder parent)
    {
        this._root = parent._root;
        // A nested builder starts at the parent's node but moves on its own; DOM changes are
        // shared, since both work on the same nodes.
        this._cur = parent._cur;

        // _markMap intentionally not copied since this is a possibly push()ed DOMBuilder
    }

    public Document getDocument()
    {
        return DOMUtil.getDocument(_root);
    }

    public Node getRoot()
    {
        return _root;
    }

    public Element getRootElement()
    {
        return DOMUtil.getElement(_root);
    }

    public Node getCurrent()
    {
        return _cur;
    }

    public Element getCurrentElement()
    {
        return DOMUtil.getElement(_cur);
    }

    /**
     * Create a DOMBuilder from this DOMBuilder. The push()ed DOMBuilder will set the current marker to the same node
     * where the parent DOMBuilder's current marker was.
     * <p/>
     * {@link #popAll} can be used to obtain the original DOMBuilder.
     * <p/>
     * DOMBuilders created by push() are not thread-safe to or from this instance.
     *
     * @return a child DOMBuilder for this instance
     */
    public DOMBuilder push()
    {
        return new NestedDOMBuilder(this);
    }

    /**
     * Pops this nested DOMBuilder's parent DOMBuilder. If this DOMBuilder is not a nested DOMBuilder, throws an
     * IllegalStateException.
     *
     * @return the parent DOMBuilder that created this nested DOMBuilder
     * @throws IllegalStateException if this DOMBuilder is not a nested DOMBuilder
     * @see #push()
     */
    public DOMBuilder pop()
    {
        // Only a nested builder has a parent to return.
        throw new IllegalStateException("no current mark");
    }

    /**
     * Pops this nested DOMBuilder's parent DOMBuilder. If this DOMBuilder is not a nested DOMBuilder, returns
     * <code>this</code> DOMBuilder. This method is useful if you
     * <ul>
     * <li>have a method that receives a DOMBuilder</li>
     * <li>push()es the DOMBuilder perhaps several times</li>
     * <li>returns the parent DOMBuilder</li>
     * </ul>
     * <p/>
     * Such a method would rarely want to call popAll() to return the original DOMBuilder. The receiver of the returned
     * DOMBuilder may want to track the parent DOMBuilder's current marker.
     *
     * @return the root parent DOMBuilder of this nested DOMBuilder
     * @see #push()
     */
    public DOMBuilder popAll()
    {
        // The base builder is already at the outermost level.
        return this;
    }

    public DOMBuilder setRoot(Node node)
    {
        this._root = node;
        // Also moves the current node, so later calls work from the new root.
        return setCurrent(node);
    }

    public DOMBuilder setCurrent(Node node)
    {
        this._cur = node;
        return this;
    }

    public DOMBuilder toParent()
    {
        // Moves to null when there is no parent, and likewise for the sibling and child moves
        // below; the next call that reads _cur then throws NullPointerException.
        return setCurrent(_cur.getParentNode());
    }

    public DOMBuilder toPrevious()
    {
        return setCurrent(_cur.getPreviousSibling());
    }

    public DOMBuilder toNext()
    {
        return setCurrent(_cur.getNextSibling());
    }

    public DOMBuilder toRoot()
    {
        return setCurrent(_root);
    }

    public DOMBuilder toRootElement()
    {
        return setCurrent(getRootElement());
    }

    public DOMBuilder toFirstChild()
    {
        return setCurrent(_cur.getFirstChild());
    }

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

    public DOMBuilder setAttributes(String... attrs)
    {
        DOMUtil.setAttributes(getCurrentElement(), attrs);
        return this;
    }

    public DOMBuilder addNamespace(String prefix, String uri)
    {
        DOMUtil.addNamespace(getCurrentElement(), prefix, uri);
        return this;
    }

    public DOMBuilder append(Node child)
    {
        // Current moves to the node DOMUtil returns, so repeated appends nest deeper; call
        // toParent to add siblings.
        return setCurrent(DOMUtil.appendChild(_cur, child));
    }

    public DOMBuilder appendFirst(Node child)
    {
        return setCurrent(DOMUtil.appendFirstChild(_cur, child));
    }

    public DOMBuilder append(String elementName, String textContent)
    {
        return setCurrent(DOMUtil.appendElementToParent(_cur, elementName, textContent));
    }

    public DOMBuilder append(String namespace, String elementName, String textContent)
    {
        return setCurrent(DOMUtil.appendElementToParent(_cur, namespace, elementName, textContent));
    }

    public DOMBuilder appendNS(String elementName)
    {
        return setCurrent(DOMUtil.appendElementToParentNS(_cur, elementName));
    }

    public DOMBuilder appendNS(String elementName, String textContent)
    {
        return setCurrent(DOMUtil.appendElementToParentNS(_cur, elementName, textContent));
    }

    public DOMBuilder append(QName elementQName)
    {
        return setCurrent(DOMUtil.appendElementToParent(_cur, elementQName));
    }

    public DOMBuilder append(QName elementQName, String textContent)
    {
        return setCurrent(DOMUtil.appendElementToParent(_cur, elementQName, textContent));
    }

    public DOMBuilder appendImported(Node node)
    {
        return setCurrent(DOMUtil.importAndAppend(_cur, node));
    }

    public DOMBuilder appendAdopted(Node node)
    {
        return setCurrent(DOMUtil.adoptAndAppend(_cur, node));
    }

    public DOMBuilder mark()
    {
        return mark(DEFAULT_MARKER);
    }

    public DOMBuilder mark(Object marker)
    {
        // A marker already set is overwritten. Keys use the marker's equals and hashCode.
        getMarkMap().put(marker, _cur);
        return this;
    }

    public DOMBuilder toMark()
    {
        return toMark(DEFAULT_MARKER);
    }

    public DOMBuilder toMark(Object marker)
    {
        Node markedNode = getMarkMap().get(marker);
        // A marker never set, or removed by clearMark, cannot be reached.
        if (markedNode == null)
        {
            throw new IllegalStateException("Marker '" + marker + "' has not been set");
        }

        return setCurrent(markedNode);
    }

    public DOMBuilder clearMark()
    {
        return clearMark(DEFAULT_MARKER);
    }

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

    /**
     * Returned by push(); it keeps a link to the builder it came from.
     */
    private final static class NestedDOMBuilder extends DOMBuilder
    {

        private final DOMBuilder _parent;

        private NestedDOMBuilder(DOMBuilder parent)
        {
            super(parent);
            _parent = parent;
        }

        @Override
        public DOMBuilder pop()
        {
            // Goes back one level only; each push() needs its own pop().
            return _parent;
        }

        @Override
        public DOMBuilder popAll()
        {
            // Walks up through every parent to the outermost builder.
            return _parent.popAll();
        }
    }
}
