/*
 * Builds graphs from directed edge pairs with GraphAssist.constructGraphs and checks that
 * findAllCyclesInGraphs reports every cycle across two separate components: 100↔200, and the chain
 * 300↔400↔500, which holds two cycles through 400. The vertex ids are sparse longs.
 */
package com.zoho.commons.ds.graph;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.Test;

/** Graph: every cycle of every component is found, whatever the components' vertex ids. */
public class GraphAssistTest {

	@Test
	public void findsAllCyclesOfAllComponents() {
		GraphAssist assist = new GraphAssist();
		List<Graph<Long>> graphs = assist.constructGraphs(Arrays.asList(Pair.of(100L, 200L), Pair.of(200L, 100L),
				Pair.of(300L, 400L), Pair.of(400L, 500L), Pair.of(500L, 400L), Pair.of(400L, 300L)));
		List<String> cycles = assist.findAllCyclesInGraphs(graphs).stream().map(Cycle::toString).collect(Collectors.toList());
		// Compared as a set because the order in which cycles are found is not fixed. Each cycle
		// prints its start vertex again at the end.
		assertEquals(ImmutableSet.of("[100, 200, 100]", "[300, 400, 300]", "[400, 500, 400]"), ImmutableSet.copyOf(cycles));
		// The count guards against duplicates that the set comparison would hide.
		assertEquals(3, cycles.size());
	}
}
