/*
 * topSort starts a depth-first walk from each unvisited vertex in insertion order and returns the
 * deque built by putting each finished vertex at its front.
 */
package com.zoho.commons.ds.graph;

import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * Depth-first topological order: each vertex comes before the vertices its edges point to.
 * A cycle does not stop it; the order inside a cycle is then the visiting order.
 */
public class TopologicalSort<T> {

	public Deque<Vertex<T>> topSort(Graph<T> graph) {
		Deque<Vertex<T>> stack = new LinkedList<>();
		Set<Vertex<T>> visited = new HashSet<>();
		for (Vertex<T> vertex : graph.getAllVertices()) {
			if (!visited.contains(vertex)) {
				topSortUtil(vertex, stack, visited);
			}
		}
		// For edges 1→2 and 2→3, 3 finishes first, then 2, then 1, giving [1, 2, 3] read from the
		// front.
		return stack;
	}

	private void topSortUtil(Vertex<T> vertex, Deque<Vertex<T>> stack, Set<Vertex<T>> visited) {
		visited.add(vertex);
		for (Edge<T> edge : vertex.getEdges()) {
			Vertex<T> child = edge.getVertex2();
			if (!visited.contains(child)) {
				topSortUtil(child, stack, visited);
			}
		}
		// Pushed at the front once all of its descendants are in.
		stack.offerFirst(vertex);
	}
}
