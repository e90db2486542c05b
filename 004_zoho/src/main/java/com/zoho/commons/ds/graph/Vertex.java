/*
 * Keeps an id, a data value and its outgoing edge list, which only Graph fills through the
 * package-private addEdge.
 */
package com.zoho.commons.ds.graph;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertex of one Graph. Equality is identity: each Graph makes its own vertices.
 */
public class Vertex<T> {

	private final long id;
	private final T data;
	private final List<Edge<T>> edges;

	Vertex(long id, T data) {
		this.id = id;
		this.data = data;
		edges = new ArrayList<>();
	}

	public long getId() {
		return id;
	}

	public T getData() {
		return data;
	}

	/**
	 * Outgoing edges; getVertex1() of each is this vertex.
	 */
	public List<Edge<T>> getEdges() {
		// The live list is returned, not a copy.
		return edges;
	}

	void addEdge(Edge<T> edge) {
		edges.add(edge);
	}

	@Override
	public String toString() {
		// Prints only the data, not the id.
		return String.valueOf(data);
	}
}
