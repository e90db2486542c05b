/*
 * Holds one cycle as an ordered vertex list. When the cycle search builds it, the start vertex
 * appears at both ends, and toString prints that list.
 */
package com.zoho.commons.ds.graph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class Cycle<T> {
	
	List<Vertex<T>> verticesInCycle;
	public Cycle() {
		verticesInCycle = new ArrayList<>();
	}
	
	public List<Vertex<T>> getVerticesInCycle() {
		return verticesInCycle;
	}

	public void addVertexInCycle(Vertex<T> vertex) {
		verticesInCycle.add(vertex);
	}
	
	public void addAllVertices(Collection<Vertex<T>> vertices) {
		verticesInCycle.addAll(vertices);
	}
	
	public void reverse() {
		Collections.reverse(verticesInCycle);
	}
	
	@Override
	public String toString() {
		return verticesInCycle.toString();
	}

}
