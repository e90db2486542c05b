/*
 * addEdge creates missing vertices and links them, keeping each edge both in its vertex's own list
 * and in allEdges; the sort and component classes then walk the vertices' lists.
 */
package com.zoho.commons.ds.graph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Vertices keyed by id, in the order they were first added, each holding its outgoing edges.
 * An undirected edge is listed under both of its vertices but returned once by getAllEdges.
 */
public class Graph<T> {

	private final boolean isDirected;
	private final Map<Long, Vertex<T>> allVertices;
	private final List<Edge<T>> allEdges;

	public Graph(boolean isDirected) {
		this.isDirected = isDirected;
		allVertices = new LinkedHashMap<>();
		allEdges = new ArrayList<>();
	}

	public void addEdge(long id1, T data1, long id2, T data2) {
		// An existing id keeps its first data: after addEdge(1, "a", 2, "b"), a call addEdge(1,
		// "z", 3, "c") leaves vertex 1 holding "a".
		Vertex<T> vertex1 = allVertices.computeIfAbsent(id1, id -> new Vertex<>(id, data1));
		Vertex<T> vertex2 = allVertices.computeIfAbsent(id2, id -> new Vertex<>(id, data2));
		Edge<T> edge = new Edge<>(vertex1, vertex2);
		allEdges.add(edge);
		vertex1.addEdge(edge);
		if (!isDirected) {
			// The reverse edge goes only into vertex2's list, not into allEdges.
			vertex2.addEdge(new Edge<>(vertex2, vertex1));
		}
	}

	public Vertex<T> getVertex(long id) {
		return allVertices.get(id);
	}

	public Collection<Vertex<T>> getAllVertices() {
		return allVertices.values();
	}

	public List<Edge<T>> getAllEdges() {
		// The list itself is returned, so changes by the caller change the graph.
		return allEdges;
	}

	@Override
	public String toString() {
		return allEdges.toString();
	}
}
