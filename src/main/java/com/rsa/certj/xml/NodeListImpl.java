/*
 * A growable DOM NodeList backed by a Vector, used to build filtered node-sets. Nodes keep
 * insertion order and duplicates are kept. item returns null outside 0 to length-1, as NodeList
 * requires.
 */
package com.rsa.certj.xml;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A NodeList that is filled node by node, in the order added.
 */
public class NodeListImpl implements NodeList
{
	private Vector nodes = new Vector();

	/**
	 * Creates an empty list.
	 */
	public NodeListImpl()
	{
	}

	/**
	 * Adds a node at the end of the list.
	 */
	public void add(Node node)
	{
		nodes.addElement(node);
	}

	/**
	 * Returns the node at index, or null out of range.
	 */
	public Node item(int index)
	{
		if (index < 0 || index >= nodes.size())
			return null;
		return (Node)nodes.elementAt(index);
	}

	/**
	 * Returns the number of nodes.
	 */
	public int getLength()
	{
		return nodes.size();
	}
}
