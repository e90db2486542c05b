/*
 * Enumerates every elementary cycle of a directed graph using Johnson's method. simpleCyles works
 * in rounds: it keeps only vertices with id at or above a start index, picks the multi-vertex
 * strongly connected component holding the least id, and runs a blocked depth-first search from
 * that vertex. findCyclesInSCG keeps the current path on stack and records a cycle each time an
 * edge returns to the start vertex. blockedSet and blockedMap stop it from re-exploring vertices
 * until unblock releases them. All four fields are shared and reset at the start of each
 * simpleCyles call, so one instance runs one search at a time.
 */
package com.zoho.commons.ds.graph;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Finds all possible cycles in a directed graph.
 * 
 */
public class AllCyclesInDirectedGraphJohnson<T> {
	/**
	 * Vertices on the current path, or found unable to reach the start vertex again; the search
	 * does not step into them.
	 */
	Set<Vertex<T>> blockedSet;
	/**
	 * For a blocked vertex w, the vertices whose search got stuck on w; freeing w frees them in
	 * turn.
	 */
	Map<Vertex<T>, Set<Vertex<T>>> blockedMap;
	Deque<Vertex<T>> stack;
	List<Cycle<T>> allCycles;
	
	/**
	 * Each round drops the previous least vertex, so a cycle is reported once, from its lowest id.
	 * Example: edges 1→2, 2→1, 2→3, 3→2 give [1,2,1] in round one; round two starts at 2 and gives
	 * [2,3,2]; round three has no edges left and stops.
	 */
	public List<Cycle<T>> simpleCyles(Graph<T> graph){
		blockedSet = new HashSet<>();
		blockedMap = new HashMap<>();
		stack = new LinkedList<>();
		allCycles = new ArrayList<>();
		TarjanStronglyConnectedComponent<T> tarjan = new TarjanStronglyConnectedComponent<>();
		long startIndex = 1;
		while(true) {
	        Graph<T> subGraph = createSubGraph(startIndex, graph);
	        List<Set<Vertex<T>>> sccs = tarjan.scc(subGraph);
	        Optional<Vertex<T>> maybeLeastVertex = leastIndexSCC(sccs, subGraph);
	        if (!maybeLeastVertex.isPresent()) {
	            break;
	        }
	        Vertex<T> leastVertex = maybeLeastVertex.get();
	        // Blocking is tied to one start vertex; leftovers from the previous round would
	        // wrongly prune this search.
	        blockedSet.clear();
	        blockedMap.clear();
	        findCyclesInSCG(leastVertex, leastVertex);
	        startIndex = leastVertex.getId() + 1;
	    }
		return allCycles;
	}
	 
	//Among the SCCs with more than one vertex, finds the one holding the least vertex id
	//and returns that vertex from a graph built only of the edges inside that SCC.
	private Optional<Vertex<T>> leastIndexSCC(List<Set<Vertex<T>>> sccs, Graph<T> subGraph ) {
		// Step 1: Find the minimum vertex id in the graph
	    long min = Long.MAX_VALUE;
	    Vertex<T> minVertex = null;
	    Set<Vertex<T>> minScc = null;
	    for (Set<Vertex<T>> scc: sccs) {
	    	// Single-vertex components are skipped, so a vertex whose only cycle is a self-loop
	    	// never starts a round.
	    	if (scc.size() == 1)
	    	  continue;
	    	for (Vertex<T> vertex: scc) {
	    		if (vertex.getId() < min) {
	    			min = vertex.getId();
	    			minVertex = vertex;
	    			minScc = scc;
	    		}
	    	}
	    }
	    
	    // Handle empty graph or no multi vertex scc case
	    if (minVertex == null) {
	      return Optional.empty();
	    }

	    // Step 2: convert the graph from graph to scc graph
	    Graph<T> graphScc = new Graph<>(true);
	    for(Edge<T> edge: subGraph.getAllEdges()) {
	    	if (minScc.contains(edge.getVertex1()) && minScc.contains(edge.getVertex2())) {
	    		graphScc.addEdge(edge.getVertex1().getId(), edge.getVertex1().getData(), edge.getVertex2()
	    				.getId(), edge.getVertex2().getData());
	    	}
	    }
	    // The vertex comes from graphScc, so the search only follows edges inside the chosen
	    // component.
	    return Optional.of(graphScc.getVertex(minVertex.getId()));
	  }

	/**
	 * Recursively frees every vertex that was waiting on u. The blockedSet check stops the
	 * recursion from revisiting vertices that are already free.
	 */
	private void unblock(Vertex<T> u) {
	    blockedSet.remove(u);
	    if (blockedMap.get(u) != null) {
	      blockedMap.get(u).forEach(v -> {
	          if (blockedSet.contains(v)) {
	            unblock(v);
	          }
	      });
	      blockedMap.remove(u);
	    }
	}
	
	/**
	 * Returns whether some cycle through startVertex continues past currentVertex. Only then is
	 * currentVertex unblocked; otherwise it stays blocked and joins each successor's wait set, to
	 * be freed once one of them is.
	 */
	private boolean findCyclesInSCG(Vertex<T> startVertex, Vertex<T> currentVertex) {
	    boolean foundCycle = false;
	    stack.push(currentVertex);
	    blockedSet.add(currentVertex);

	    for (Edge<T> e: currentVertex.getEdges()) {
	      Vertex<T> neighbor = e.getVertex2();
	      if (neighbor == startVertex) {
	    	Cycle<T> cycle = new Cycle<>();
	        // The start is pushed briefly to close the cycle. The deque iterates newest-first,
	        // hence the reverse: path 1→2→3 with edge 3→1 reads 1,3,2,1 and becomes 1,2,3,1.
	        stack.push(startVertex);
	        cycle.addAllVertices(stack);
	        cycle.reverse();
	        stack.pop();
	        allCycles.add(cycle);
	        foundCycle = true;
	      } else if (!blockedSet.contains(neighbor)) {
	        boolean gotCycle = findCyclesInSCG(startVertex, neighbor);
	        foundCycle = foundCycle || gotCycle;
	      }
	    }
	    if (foundCycle) {
	      unblock(currentVertex);
	    } else {
	      for (Edge<T> e: currentVertex.getEdges()) {
	        Vertex<T> w = e.getVertex2();
	        Set<Vertex<T>> bSet = getBSet(w);
	        bSet.add(currentVertex);
	      }
	    }
	    // Matches the push on entry, leaving the path as the caller had it.
	    stack.pop();
	    return foundCycle;
	  }
	
	private Set<Vertex<T>> getBSet(Vertex<T> v) {
	    return blockedMap.computeIfAbsent(v, key -> new HashSet<>());
	  }
	
	/**
	 * Keeps an edge only if both ends have id ≥ startVertex; a vertex with no such edge disappears
	 * from the subgraph.
	 */
	private Graph<T> createSubGraph(long startVertex, Graph<T> graph) {
	    Graph<T> subGraph = new Graph<>(true);
	    for (Edge<T> edge : graph.getAllEdges()) {
	        if (edge.getVertex1().getId() >= startVertex && edge.getVertex2().getId() >= startVertex) {
	            subGraph.addEdge(edge.getVertex1().getId(), edge.getVertex1().getData(), edge.getVertex2().getId(), edge.getVertex2().getData());
	        }
	    }
	    return subGraph;
	}
}
