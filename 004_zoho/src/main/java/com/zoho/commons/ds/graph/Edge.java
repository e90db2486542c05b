/*
 * Holds two vertex references and nothing else; toString prints their data with an arrow between.
 */
package com.zoho.commons.ds.graph;

/**
 * An edge from vertex1 to vertex2.
 */
public class Edge<T> {

	private final Vertex<T> vertex1;
	private final Vertex<T> vertex2;

	/**
	 * Package-private, so only classes of this package create edges.
	 */
	Edge(Vertex<T> vertex1, Vertex<T> vertex2) {
		this.vertex1 = vertex1;
		this.vertex2 = vertex2;
	}

	public Vertex<T> getVertex1() {
		return vertex1;
	}

	public Vertex<T> getVertex2() {
		return vertex2;
	}

	@Override
	public String toString() {
		return vertex1 + "->" + vertex2;
	}
}
