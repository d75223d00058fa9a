package com.elsatia.util;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Utility for building DOM representations.
 *
 * <p>Can be used in a "template style" fashion by creating subclass implementations of this class. Implementing a
 * specific pattern for DOM building is done by implementing methods that are most appropriate for the domain (e.g.
 * <i>addAccount()</i>, <i>openAddressData()</i>); in contrast to the administrative style of this class (e.g. <i>append()</i>, <i>push()</i>).
 *
 * <p>Subclasses should implement a chain method to return the builder's type as the implementation type and use
 * {@code getThis()} when required (see example below). Subclasses should also support an optionally public parametric
 * constructor that accepts the implementation type as a parameter.
 *
 * <pre><code>
 * public class CustomBuilder&lt;CustomBuilder&gt;
 * {
 *		...
 *
 * 		public CustomBuilder(){}
 *
 * 		// support constructor with the implementation type so the returned instances are the correct type for the chain
 * 		protected CustomBuilder(CustomBuilder parent){
 *          super(parent);
 *      }
 *
 *		public CustomBuilder&lt;CustomBuilder&gt; inputData() {
 *			return new CustomBuilder(getThis());
 *		}
 *
 *		public CustomBuilder&lt;CustomBuilder&gt; addElement(String elemName, Object elemBody) {
 *			append("fragment").append(elemName).append(elemBody).pop();
 *			return getThis();
 *		}
 *
 *		public ParentBuilder&lt;Default, CustomBuilder&gt; pop() {
 *			return (ParentBuilder&lt;Default, CustomBuilder&gt;)super.pop();
 *		}
 *
 *		// add custom accessible/protected stuff
 * }
 * </code></pre>
 *
 * <p>Chain usage:
 * <pre><code>
 * CustomBuilder b = new DomBuilder&lt;CustomBuilder&lt;Default&gt;&gt;()
 *     .addAccount(id).inputData()
 *         .addData(name, value)
 *         .push().addElement().pop()
 *         .pop()
 *     .addAccount(id).inputData()
 *         .addData(name, value)
 *         .pop();
 * </code></pre>
 *
 * <p>The parametric type can support method chaining of the subclass.
 *
 */
public abstract class BaseDOMBuilder<ThisType extends BaseDOMBuilder<ThisType>>
{

	/**
	 * Markers are compared by identity, so no caller's key can accidentally equal this one. Its
	 * toString only names it in the "has not been set" message.
	 */
	public static final Object DEFAULT_MARKER = new Object(){
		@Override
		public String toString(){ return "DomBuilder.DEFAULT_MARKER"; }
	};


	/**
	 * _root and _cur belong to each instance. A child builder starts from its parent's values, but
	 * moving the child never moves the parent.
	 */
	private Node         _root;
	private Node         _cur;
	/**
	 * Created lazily and holds only this instance's marks.
	 */
	private Map<Object,Node> _markMap;

	/**
	 * Null for a top-level builder, in which case pop() throws and popAll() returns this builder.
	 */
	private final ThisType    _thisParent;


	/**
	 * Primary constructor. Creates a namespace-aware root Document node.
	 */
	public BaseDOMBuilder(){
		this(true);
	}

	/**
	 * Constructor that will utilize node as root if non-null. Otherwise creates a root Document node.
	 */
	public BaseDOMBuilder(Node root) {
		this(root, true);
	}

	/**
	 * Creates a root Document node.
	 *
	 * @param useNamespaces whether to create the Document in a namespace-aware manner
	 */
	public BaseDOMBuilder(boolean useNamespaces){
		this(null, useNamespaces);
	}

	private BaseDOMBuilder(Node root, boolean useNamespaces){
		// A supplied root is used as given, even if it is not a Document, and the namespace flag
		// is then ignored.
		_root = (root != null)
				? root
				: ((useNamespaces) ? DOMUtil.newDocumentNS() : DOMUtil.newDocument());
		_cur = _root;
		_thisParent = null;
	}


	/**
	 * Chain-safe constructor that mimics the state of {@code parent}. <br/>
	 *
	 * <p> Subclasses should support this constructor for chain safety.
	 */
	protected BaseDOMBuilder(ThisType parent){
		// The child shares the parent's DOM, so nodes appended through it appear in the parent's
		// tree. The current node is copied, though, so the parent's stays where it was when the
		// child was created. The child starts with no marks of its own and reads the parent's
		// through getMarkedNode.
		_thisParent = parent;
		_root = ((BaseDOMBuilder<ThisType>)parent)._root;
		_cur = ((BaseDOMBuilder<ThisType>)parent)._cur;
	}

	/**
	 * Accessor method used for chain access.
	 *
	 * @return DomBuilder instance with proper chain methods
	 */
	@SuppressWarnings("unchecked")
	protected final ThisType getThis(){
		// This unchecked cast is correct only when the subclass names itself as ThisType.
		return (ThisType)this;
	}

	/**
	 * Accessor for chain getting to the parent's builder/instance.
	 *
	 * @return ParentType instance
	 */
	protected final ThisType getThisParent(){
		return _thisParent;
	}

	/**
	 * Get the DOM that is/was being built.
	 *
	 * @return Document representation built by this instance.
	 */
	public Document getDocument(){
		return DOMUtil.getDocument(_root);
	}

	/**
	 * Get the root Node for this builder.
	 *
	 * @return root
	 */
	public Node getRoot(){
		return _root;
	}

	/**
	 * Get the root Element for this builder.
	 *
	 * @return root Element
	 */
	public Element getRootElement(){
		return DOMUtil.getElement(_root);
	}

	/**
	 * Grabs the Node currently being edited.
	 *
	 * @return Node being edited.
	 */
	public Node getCurrent(){
		return _cur;
	}

	/**
	 * Grabs the Element currently being edited.
	 *
	 * @return Element being edited.
	 */
	public Element getCurrentElement(){
		return DOMUtil.getElement(_cur);
	}

	/**
	 * Returns the Document's root Element (different than 'root').
	 *
	 * @return Document Element.
	 */
	public Element getDocumentElement(){
		// Goes through the owning Document, so the result can differ from getRootElement() when
		// the builder is rooted at an inner node.
		return getDocument().getDocumentElement();
	}

	/**
	 * Builds a new DOM instance if necessary between a previous set of appends and subsequent ones.
	 *
	 * @return DOM builder after push.
	 */
	public abstract ThisType push();

	/**
	 * Pop back to the previous DOM instance.
	 *
	 * <p>Generates an <i>IllegalStateException</i> if no previous push had occurred.
	 *
	 * @return Parent DOM builder after pop.
	 */
	public ThisType pop(){
		if( _thisParent == null ){
			throw new IllegalStateException("no current push");
		}
		return _thisParent;
	}

	/**
	 * Will pop to the base-most parent with no further parents.
	 *
	 * @return Base-most parent of the current builder.
	 */
	public ThisType popAll(){
		// Walks the whole parent chain recursively.
		return (_thisParent != null) ? _thisParent.popAll() : getThis();
	}


	/**
	 * Sets the root of the DOM manipulation. This forgets the previous root, plays it into the void.
	 *
	 * @param root New root node to build DOM.
	 * @return Currently active DOM builder.
	 */
	public ThisType setRoot(Node root){
		// Also moves the current node to the new root. Marks keep pointing at nodes of the old
		// tree.
		_root = root;
		return setCurrent(root);
	}

	/**
	 * Changes the builder's builder context to {@code node}
	 *
	 * <p>This method should not be used to reference nodes outside the DOM tree (e.g. for moving nodes around).
	 *
	 * @return Sets the point of builder from {@code node}.
	 */
	public ThisType setCurrent(Node node){
		// Any node is accepted, including null, and nothing checks that it belongs to this
		// builder's tree.
		_cur = node;
		return getThis();
	}

	/**
	 * Sets the builder context to the current node's parent.
	 *
	 * @return Repositioned builder.
	 */
	public ThisType toParent(){
		// No check is made here or in the other to* moves: where the parent, sibling or child does
		// not exist, the current node becomes null.
		return setCurrent(_cur.getParentNode());
	}

	/**
	 * Sets the builder context to the current node's previous sibling.
	 *
	 * @return Repositioned builder.
	 */
	public ThisType toPrevious(){
		return setCurrent(_cur.getPreviousSibling());
	}

	/**
	 * Sets the builder context to the current node's next sibling.
	 *
	 * @return Repositioned builder.
	 */
	public ThisType toNext(){
		return setCurrent(_cur.getNextSibling());
	}

	/**
	 * Sets the builder context to the current root.
	 *
	 * @return Repositioned builder.
	 */
	public ThisType toRoot(){
		return setCurrent(_root);
	}

	/**
	 * Sets the builder context to the current root's Element.
	 *
	 * @return Repositioned builder.
	 */
	public ThisType toRootElement(){
		return setCurrent(getRootElement());
	}

	/**
	 * Sets the builder context to the current node's first child.
	 *
	 * @return Repositioned builder.
	 */
	public ThisType toFirstChild(){
		return setCurrent(_cur.getFirstChild());
	}

	/**
	 * Sets the builder context to the current node's last child.
	 *
	 * @return Repositioned builder.
	 */
	public ThisType toLastChild(){
		return setCurrent(_cur.getLastChild());
	}


	/**
	 * Sets an attribute on the current Element.
	 *
	 * @param attrQName Qualified name of the attribute to set
	 * @param value Value to set
	 * @return Current builder.
	 */
	public ThisType setAttribute(String attrQName, String value){
		DOMUtil.setAttribute(getCurrentElement(), attrQName, value);
		return getThis();
	}

	/**
	 * Sets an attribute on the current Element.
	 *
	 * @param uri Namespace URI of the attribute to set
	 * @param qName Qualified name of the attribute to set
	 * @param value Value to set
	 * @return Current builder.
	 */
	public ThisType setAttribute(String uri, String qName, String value){
		DOMUtil.setAttribute(getCurrentElement(), uri, qName, value);
		return getThis();
	}

	/**
	 * Sets a namespace attribute on the current Element.
	 *
	 * @param attrQName Qualified name of the namespace attribute to set, considering "xmlns[:prefix]=" handling.
	 * @param value Value to set
	 * @return Current builder.
	 */
	public ThisType setAttributeNS(String attrQName, String value){
		DOMUtil.setAttributeNS(getCurrentElement(), attrQName, value);
		return getThis();
	}

	/**
	 * Sets an array of attributes. Attribute/value pairs as array entries.
	 *
	 * @param attrs Sequence of attribute/value pairs.
	 * @return Current builder.
	 */
	public ThisType setAttributes(String... attrs){
		DOMUtil.setAttributes(getCurrentElement(), attrs);
		return getThis();
	}

	/**
	 * Adds a namespace declaration attribute for the current element.
	 *
	 * @param prefix Namespace prefix to declare.
	 * @param uri Namespace URI to declare.
	 * @return Current builder.
	 */
	public ThisType addNamespace(String prefix, String uri){
		DOMUtil.addNamespace(getCurrentElement(), prefix, uri);
		return getThis();
	}


	/**
	 * Appends child Node to the current Node.
	 *
	 * @param child Child Node to append.
	 * @return Builder that is pointing at the appended child
	 */
	public ThisType append(Node child){
		// The builder moves onto the appended child, so consecutive appends nest. Use toParent()
		// or a mark to add siblings.
		return setCurrent(DOMUtil.appendChild(_cur, child));
	}

	/**
	 * Appends first child Node to the current Node.
	 *
	 * @param child Child Node to append.
	 * @return Builder that is pointing at the appended child
	 */
	public ThisType appendFirst(Node child){
		return setCurrent(DOMUtil.appendFirstChild(_cur, child));
	}

	/**
	 * Appends an Element with {@code elementName} with null body to the current Node.
	 *
	 * @param elementName tag name for the new Element.
	 * @return Builder that is pointing at the appended child
	 */
	public ThisType append(String elementName){
		return setCurrent(DOMUtil.appendElementToParent(_cur, elementName, null));
	}

	/**
	 * Appends an Element with the provided qualified name to the current Node, with the content of {@code textContent}
	 *
	 * @param elementName tag name for the new Element.
	 * @param textContent Content of the new Element.
	 * @return Builder that is pointing at the appended child
	 */
	public ThisType append(String elementName, String textContent){
		return setCurrent(DOMUtil.appendElementToParent(_cur, elementName, textContent));
	}


	/**
	 * Create and append a namespace-qualified Element to the current node.
	 *
	 * @param namespaceUri Namespace URI for the new Element
	 * @param elementName QName for the new Element
	 * @param textContent Value for the new Element's TextNode (null for none)
	 * @return Element builder for the newly appended elem
	 * @see DOMUtil#appendElementToParent(Node, String, String, String)
	 */
	public ThisType append(String namespaceUri, String elementName, String textContent){
		return setCurrent(DOMUtil.appendElementToParent(_cur, namespaceUri, elementName, textContent));
	}

	/**
	 * Creates and appends a namespace-aware Element to the current node
	 *
	 * DOM builder will switch to the new node's context.
	 *
	 * @param elementName QName for the new Element. Will resolve the Element's namespace and prefix by its tree.
	 * @return Element builder for the newly appended elem
	 * @see DOMUtil#appendElementToParentNS(Node, String)
	 */
	public ThisType appendNS(String elementName){
		return setCurrent(DOMUtil.appendElementToParentNS(_cur, elementName));
	}

	/**
	 * Creates and appends a namespace-aware Element to the current node with the provided content.
	 *
	 * DOM builder will switch to the new node's context.
	 *
	 * @param elementName QName for the new Element. Will resolve the Element's namespace and prefix by its tree.
	 * @param textContent Value for the new Element's TextNode (null for none)
	 * @return Element builder for the newly appended elem
	 * @see DOMUtil#appendElementToParentNS(Node, String, String)
	 */
	public ThisType appendNS(String elementName, String textContent){
		return setCurrent(DOMUtil.appendElementToParentNS(_cur, elementName, textContent));
	}

	/**
	 * Create and append a namespace-qualified Element to the current node.
	 *
	 * @param qName QName for the new Element
	 * @return Element builder for the newly appended elem
	 * @see DOMUtil#appendElementToParent(Node, QName)
	 */
	public ThisType append(QName qName){
		return setCurrent(DOMUtil.appendElementToParent(_cur, qName));
	}

	/**
	 * Create and append a namespace-qualified Element to the current node.
	 *
	 * @param qName QName for the new Element
	 * @param textContent Value for the new Element's TextNode (null for none)
	 * @return Element builder for the newly appended elem
	 * @see DOMUtil#appendElementToParent(Node, QName, String)
	 */
	public ThisType append(QName qName, String textContent){
		return setCurrent(DOMUtil.appendElementToParent(_cur, qName, textContent));
	}

	/**
	 * Imports node and appends to the current Element's node.
	 *
	 * <p>See <i>DOMUtil.importAndAppend()</i> for details.
	 *
	 * @param node Node to copy to this builder and append.
	 * @return Builder with current node set to the new imported element.
	 */
	public ThisType appendImported(Node node){
		return setCurrent(DOMUtil.importAndAppend(_cur, node));
	}

	/**
	 * Appends TextNode to current Element.
	 *
	 * @param textContent Value for the new Element's TextNode.
	 */
	public ThisType appendText(String textContent){
		// Unlike the append methods, this leaves the current node where it is.
		DOMUtil.appendTextContent(_cur, textContent);
		return getThis();
	}

	/**
	 * Marks the current node with this builder.
	 *
	 * <p>Use <i>mark(Object marker)</i> to mark with non-default markers
	 */
	public ThisType mark(){
		return mark(DEFAULT_MARKER);
	}

	/**
	 * Marks the current node with this builder with {@code marker} as a reference to this builder's current node.
	 *
	 * <p>Marks with duplicate markers overwrite one another.
	 */
	public ThisType mark(Object marker){
		// Records the node that is current at this moment, and later moves do not change the mark.
		// The map belongs to this builder only, so a mark set in a child is invisible to its
		// parent.
		getMarkMap().put(marker, _cur);
		return getThis();
	}

	/**
	 * Moves the current node to the node marked with <i>DEFAULT_MARKER</i>.
	 *
	 * <p>Use <i>toMark(Object marker)</i> to reset the current node to non-default marker
	 *
	 * @see #toMark(Object)
	 */
	public ThisType toMark(){
		return toMark(DEFAULT_MARKER);
	}

	/**
	 * Moves the current node to the node marked with {@code marker}
	 */
	public ThisType toMark(Object marker){
		// Searches this builder first, then each parent in turn.
		Node markedNode = getMarkedNode(marker);
		if( markedNode == null ){
			throw new IllegalStateException("Marker '"+marker+"' has not been set");
		}
		return setCurrent(markedNode);
	}

	/**
	 * Clears the current node's <i>DEFAULT_MARKER</i> mark, if any.
	 */
	public ThisType clearMark(){
		return clearMark(DEFAULT_MARKER);
	}

	/**
	 * Clears the current node's {@code marker} mark, if any.
	 */
	public ThisType clearMark(Object marker){
		// Removes only this builder's own entry, so a parent's mark under the same key is still
		// found afterwards.
		getMarkMap().remove(marker);
		return getThis();
	}

	/**
	 * Gets the current marked node reference. Traverses {@code _thisParent}'s marks if not found in this instance.
	 *
	 * @param marker marker to search for
	 * @return Marked node, or null if no mark to this builder instance's current node of {@code this} or {@code _thisParent}.
	 */
	protected Node getMarkedNode(Object marker){
		// This builder's own mark shadows a parent's mark under the same key.
		Node markedNode = getMarkMap().get(marker);
		if( markedNode == null && _thisParent != null ){
			markedNode = _thisParent.getMarkedNode(marker);
		}
		return markedNode;
	}

	private Map<Object,Node> getMarkMap(){
		// Builders that never mark or look up a mark carry no map, but any lookup through
		// getMarkedNode creates one.
		if( _markMap == null ){
			_markMap = new HashMap<Object, Node>();
		}
		return _markMap;
	}

}
