/*
 * scc walks every vertex depth first, giving each a visit time and a low time, the smallest visit
 * time it can reach through vertices still on the stack; a vertex whose two times match closes a
 * component.
 */
package com.zoho.commons.ds.graph;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Tarjan's algorithm. Every strongly connected component is returned, single vertices included.
 * The state is reset on every call, so one instance can be reused, but only one call at a time.
 */
public class TarjanStronglyConnectedComponent<T> {

	private Map<Vertex<T>, Integer> visitedTime;
	private Map<Vertex<T>, Integer> lowTime;
	private Set<Vertex<T>> onStack;
	private Deque<Vertex<T>> stack;
	private List<Set<Vertex<T>>> result;
	private int time;

	public List<Set<Vertex<T>>> scc(Graph<T> graph) {
		time = 0;
		visitedTime = new HashMap<>();
		lowTime = new HashMap<>();
		onStack = new HashSet<>();
		stack = new LinkedList<>();
		result = new ArrayList<>();
		for (Vertex<T> vertex : graph.getAllVertices()) {
			if (!visitedTime.containsKey(vertex)) {
				sccUtil(vertex);
			}
		}
		return result;
	}

	private void sccUtil(Vertex<T> vertex) {
		visitedTime.put(vertex, time);
		lowTime.put(vertex, time);
		time++;
		stack.push(vertex);
		onStack.add(vertex);
		for (Edge<T> edge : vertex.getEdges()) {
			Vertex<T> child = edge.getVertex2();
			if (!visitedTime.containsKey(child)) {
				sccUtil(child);
				lowTime.put(vertex, Math.min(lowTime.get(vertex), lowTime.get(child)));
			} else if (onStack.contains(child)) {
				// Only children still on the stack count here; a visited child already popped
				// belongs to a finished component and changes nothing.
				lowTime.put(vertex, Math.min(lowTime.get(vertex), visitedTime.get(child)));
			}
		}
		// vertex is the root of a component: everything above it on the stack belongs to it.
		if (visitedTime.get(vertex).equals(lowTime.get(vertex))) {
			Set<Vertex<T>> component = new LinkedHashSet<>();
			Vertex<T> member;
			do {
				member = stack.pop();
				onStack.remove(member);
				component.add(member);
			} while (member != vertex);
			// For edges 1→2, 2→1, 2→3 added in that order, 3 closes first as {3}, then 1 closes
			// {2, 1}, so the result is [{3}, {2, 1}].
			result.add(component);
		}
	}
}
