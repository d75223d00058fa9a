package com.elsatia.util;

import org.w3c.dom.Node;

/**
 * DOMBuilder2 is a builder-style class for constructing DOM nodes.  It exposes many convenience methods for using
 * {@link DOMUtil} methods.
 * <p/>
 * The DOMBuilder2 tracks a current node and allows the caller to always work relative to the current node.	This
 * builder will use the same document that is passed in.
 */
public class DOMBuilder2 extends BaseDOMBuilder<DOMBuilder2>
{
    /**
     * {@link #DOMBuilder2(boolean)} is threadsafe. The newly-created
     * <code>DOMBuilder2</code> will own a new document with namespace-aware elements.
     */
    public DOMBuilder2()
    {
    }

    /**
     * {@link #DOMBuilder2(boolean)} is threadsafe. The newly-created
     * <code>DOMBuilder2</code> will own an already-created document.
     */
    public DOMBuilder2(Node root)
    {
        // An existing root is used as is; no new document is created.
        super(root);
    }

    /**
     * To achieve thread safety when providing this builder to multiple threads, provide a DOM-level object that is not
     * shared between threads.
     *
     * @param useNamespaces false to create a {@link org.w3c.dom.Document} for use by the builder; true to create a namespace-aware {@link
     *                      org.w3c.dom.Document} for use by this builder
     */
    public DOMBuilder2(boolean useNamespaces)
    {
        // Builds a new document, namespace-aware when the flag is true.
        super(useNamespaces);
    }

    private DOMBuilder2(DOMBuilder2 parent)
    {
        // Starts from the parent's current position; what is shared is decided by BaseDOMBuilder.
        super(parent);
    }

    @Override
    public DOMBuilder2 push()
    {
        // Each call returns a new builder built from this one.
        return new DOMBuilder2(this);
    }
}
