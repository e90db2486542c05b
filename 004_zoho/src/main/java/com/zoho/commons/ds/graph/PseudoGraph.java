/*
 * Adjacency-list graph over Long vertex ids that ignores duplicate edges; in undirected mode each
 * edge is stored in both directions. Vertices exist only through edges. getAdjacentVertices
 * returns the stored list itself, or null for an unknown vertex.
 */
package com.zoho.commons.ds.graph;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PseudoGraph{
	private Map<Long, List<Long>> vertexVsAdjacentVertices;
	private boolean isDirected;
	
	public PseudoGraph(boolean isDirected) {
		vertexVsAdjacentVertices = new HashMap<>();
		this.isDirected = isDirected;
	}
	
	public void addEdge(Long vertex1, Long vertex2) {
		List<Long> adjacentVertices = vertexVsAdjacentVertices.get(vertex1);
		if (adjacentVertices == null) {
			adjacentVertices = new LinkedList<>();
			vertexVsAdjacentVertices.put(vertex1, adjacentVertices);
		}
		// The linear contains keeps each neighbour once, so a repeated pair adds no second edge;
		// its cost grows with the vertex's degree.
		if (!adjacentVertices.contains(vertex2)) {
        	adjacentVertices.add(vertex2);
		}
        
        if (!isDirected) {
        	adjacentVertices = vertexVsAdjacentVertices.get(vertex2);
    		if (adjacentVertices == null) {
    			adjacentVertices = new LinkedList<>();
    			vertexVsAdjacentVertices.put(vertex2, adjacentVertices);
    		}
    		if (!adjacentVertices.contains(vertex1)) {
            	adjacentVertices.add(vertex1);
    		}
        }
	}
	
	public List<Long> getAdjacentVertices(Long vertex) {
        return vertexVsAdjacentVertices.get(vertex);
	}

	/**
	 * Checks one direction only; in undirected mode both orders hold.
	 */
	public boolean isEdgePresent(Long vertex1, Long vertex2) {
		List<Long> adjacentVertices = vertexVsAdjacentVertices.get(vertex1);
		if (adjacentVertices == null) {
			return false;
		}
		return adjacentVertices.contains(vertex2);
	}
}
