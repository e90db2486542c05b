/*
 * Turns application-id pairs into one directed graph per connected group, then either enumerates
 * their cycles or orders them by topological sort. constructGraphs fills two PseudoGraphs and
 * numbers each new app id from 1 in order of first appearance. It then walks the undirected copy
 * to split ids into groups, copying each group's directed edges into a Graph. In that Graph,
 * vertex ids are the indexes and vertex data are the app ids. The cycle search relies on these
 * indexes for its vertex order.
 */
package com.zoho.commons.ds.graph;

import org.apache.commons.lang3.tuple.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GraphAssist {
	
	private PseudoGraph directedPseudoGraph;
	private PseudoGraph undirectedPseudoGraph;
	private Map<Long, Long> appIdVsIndex;
	
	public GraphAssist() {
		directedPseudoGraph = new PseudoGraph(true);
		undirectedPseudoGraph = new PseudoGraph(false);
		appIdVsIndex = new HashMap<>();
	}
	
	public List<Graph<Long>> constructGraphs(List<Pair<Long,Long>> appIdPairs){
		constructPseudoGraphs(appIdPairs);
		return constructMainGraphs();
	}
	
	private void constructPseudoGraphs(List<Pair<Long,Long>> appIdPairs) {
		// Example: pairs (50,70), (70,50), (70,90) give 50→1, 70→2, 90→3.
		Long index = 1L;
		for (Pair<Long,Long> pair: appIdPairs) {
			Long appId1 = pair.getLeft();
			Long appId2 = pair.getRight();
			if (!appIdVsIndex.containsKey(appId1)) {
				appIdVsIndex.put(appId1, index++);
			}
			if (!appIdVsIndex.containsKey(appId2)) {
				appIdVsIndex.put(appId2, index++);
			}
			directedPseudoGraph.addEdge(appId1, appId2);
			undirectedPseudoGraph.addEdge(appId1, appId2);
		}
	}
	
	private List<Graph<Long>> constructMainGraphs(){
		List<Graph<Long>> directedGraphs = new ArrayList<>();
		Set<Long> visited = new HashSet<>();
		// HashMap key order decides which group comes first in the result.
		for (Long appId: appIdVsIndex.keySet()) {
			if (!visited.contains(appId)) {
				Graph<Long> directedGraph = new Graph<>(true);
				constructMainGraphsUtil(visited, appIdVsIndex, appId, directedGraph);
				directedGraphs.add(directedGraph);
			}
		}
		return directedGraphs;
	}
	
	// Walks the connected component of appId in the undirected graph and adds its directed edges to directedGraph.
	private void constructMainGraphsUtil(Set<Long> visited, Map<Long,Long> appIdVsIndex, Long appId, Graph<Long> directedGraph) {
		visited.add(appId);
		// Undirected adjacency pulls in neighbours reached only by incoming edges, so they land in
		// the same group. The list is never null here, because every indexed id was added as an
		// edge end.
		for (Long adjacentAppId: undirectedPseudoGraph.getAdjacentVertices(appId)) {
			if (directedPseudoGraph.isEdgePresent(appId , adjacentAppId)) {
				// Only edges leaving appId are copied, and each vertex is visited once, so each
				// directed edge is added once.
				directedGraph.addEdge(appIdVsIndex.get(appId).longValue(), appId, appIdVsIndex.get(adjacentAppId).longValue(), adjacentAppId);
			}
			// The visited check comes after the copy, so edges to already visited neighbours are
			// still added.
			if (visited.contains(adjacentAppId)) {
				continue;
			}
			constructMainGraphsUtil(visited, appIdVsIndex, adjacentAppId, directedGraph);
		}
	}
	
	/**
	 * One search object serves all graphs; each simpleCyles call resets its state and returns a
	 * new list.
	 */
	public List<Cycle<Long>> findAllCyclesInGraphs(List<Graph<Long>> directedGraphs){
		List<Cycle<Long>> allCycles = new ArrayList<>();
		AllCyclesInDirectedGraphJohnson<Long> allCyclesInDirectedGraphJohnson = new AllCyclesInDirectedGraphJohnson<>();
		for (Graph<Long> directedGraph: directedGraphs) {
			allCycles.addAll(allCyclesInDirectedGraphJohnson.simpleCyles(directedGraph));
		}
		return allCycles;
	}
	
	public List<Long> getOrderOfAppsToBeMigrated(List<Graph<Long>> directedGraphs ){
		List<Long> orderOfAppIds = new ArrayList<>();
		TopologicalSort<Long> topologicalSort = new TopologicalSort<>();
		for (Graph<Long> directedGraph: directedGraphs) {
			Deque<Vertex<Long>> deque = topologicalSort.topSort(directedGraph);
			for (Vertex<Long> vertex: deque) {
				orderOfAppIds.add(vertex.getData());
			}
		}
		// The whole concatenated list is reversed, so the order of groups is reversed along with
		// each group's own order.
		Collections.reverse(orderOfAppIds);
		return orderOfAppIds;
	}
}
