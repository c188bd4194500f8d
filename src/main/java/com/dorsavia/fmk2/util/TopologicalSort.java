/*
 * Builds a graph keyed by name from items through a NodeMapper. sort gives each node a rank equal
 * to its longest dependency chain, orders by ascending rank, and appends unnamed items in input
 * order. checkCycles walks the graph from each node and reports the first cycle it finds, and sort
 * skips ranking when one exists. Strict mode rejects dependency names that are not in the graph;
 * lenient mode treats them as leaves that never appear in the result.
 */
package com.dorsavia.fmk2.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/** Orders items so that each one comes after the items it depends on; unnamed items are appended last.
 *
 * @param <T> */
public class TopologicalSort<T> {
	
	public interface NodeMapper<T> {
		String toName(T item);
		List<String> toDeps(T item);
	}
	
	private static class Node<T> {
		public final T item;
		public final String name;
		public final List<String> deps;
		public int rank = Integer.MIN_VALUE;
		/**
		 * Set during checkCycles and never reset, so it reflects the path that first reached this
		 * node from the last start node.
		 */
		public Node<T> parent;
		
		private Node(T item, String name, List<String> deps) {
			this.item = item;
			this.name = name;
			this.deps = deps;
		}
		
		@Override
		public String toString() {
			return "Node{" +
					"item=" + item +
					", name='" + name + '\'' +
					", deps=" + deps +
					", rank=" + rank +
					", parent=" + (parent == null ? null : parent.name) +
					'}';
		}
	}
	
	public static <T> TopologicalSort<T> from(Iterable<T> items, NodeMapper<T> mapper) {
		return from(items, true, mapper);
	}
	
	public static <T> TopologicalSort<T> fromLenient(Iterable<T> items, NodeMapper<T> mapper) {
		return from(items, false, mapper);
	}
	
	public static <T> TopologicalSort<T> from(Iterable<T> items, boolean strict, NodeMapper<T> mapper) {
		TopologicalSort<T> ts = new TopologicalSort<>(strict);
		
		for (T item : items) {
			String name = mapper.toName(item);

			if (name != null) {
				Node<T> node = new Node<>(item, name, mapper.toDeps(item));
				// A duplicate name throws only after the new node has replaced the old one in the
				// map; the instance is never returned.
				Node<T> old = ts.graph.put(node.name, node);

				if (old != null) {
					throw new IllegalArgumentException("duplicate node name found: " + node.name);
				}
			} else {
				ts.unnamedItems.add(item);
			}
		}
		
		return ts;
	}
	
	private final Map<String, Node<T>> graph = new HashMap<>();
	private final List<T> unnamedItems = new ArrayList<>();
	
	private final boolean strict;
	
	private TopologicalSort(boolean strict) {
		this.strict = strict;
	}
	
	public List<String> checkCycles() {
		for (Node<T> root : graph.values()) {
			Stack<Node<T>> stack = new Stack<>();
			Set<String> visited = new HashSet<>();
			visited.add(root.name);
			stack.push(root);
			
			while (!stack.isEmpty()) {
				Node<T> cur = stack.pop();
				
				for (String dep : cur.deps) {
					Node<T> child = getChild(dep, cur.name);
					
					// This check comes before the visited check, and visited already holds the
					// root, so a path back to the root is still caught. Every node is tried as
					// root, so any cycle is found. A self-dependency A -> A gives [A, A].
					if (root.name.equals(dep)) {
						child.parent = cur;
						return logCycleFrom(child);
					} else if (visited.add(dep)) {
						child.parent = cur;
						stack.push(child);
					}
				}
			}
		}
		
		return Collections.emptyList();
	}
	
	public List<T> sort() {
		// With a cycle, no ranks are computed, so all nodes tie and the stable sort keeps the
		// map's iteration order.
		if (checkCycles().isEmpty()) {
			for (Node<T> node : graph.values()) {
				node.rank = computeRank(node);
			}
		}
		
		List<Node<T>> nodes = new ArrayList<>();
		nodes.addAll(graph.values());
		Collections.sort(nodes, new Comparator<Node<T>>() {
			public int compare(Node<T> o1, Node<T> o2) {
				return Integer.valueOf(o1.rank).compareTo(o2.rank);
			}
		});
		
		List<T> result = new ArrayList<>();
		
		for (Node<T> node : nodes) {
			result.add(node.item);
		}
		
		result.addAll(unnamedItems);
		return result;
	}
	
	public boolean isDependencyFree() {
		for (Node<T> tNode : graph.values()) {
			if (!tNode.deps.isEmpty()) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Rank is 0 when there are no deps, otherwise 1 plus the highest dep rank, and each dep's rank
	 * is cached; A->B->C gives C 0, B 1, A 2. Recursion depth follows the longest chain, and on a
	 * cycle it would not end, which sort rules out first.
	 */
	private int computeRank(Node<T> node) {
		if (node.rank >= 0) {
			return node.rank;
		} else {
			if (node.deps.isEmpty()) {
				return 0;
			} else {
				int rank = 0;
				
				for (String dep : node.deps) {
					Node<T> child = getChild(dep, node.name);
					int childRank = computeRank(child);
					
					child.rank = childRank;
					rank = Math.max(rank, childRank);
				}
				
				return rank + 1;
			}
		}
	}
	
	private Node<T> getChild(String dep, String cur) {
		Node<T> child = graph.get(dep);
		
		if (child == null) {
			if (strict) {
				throw new IllegalArgumentException("unknown child name: " + dep + " in node " + cur);
			} else {
				// The node created here is not put into the graph, so its null item never reaches
				// the result; its rank of 0 gives a node that depends on it a rank of 1.
				child = new Node<T>(null, dep, Collections.emptyList());
				child.rank = 0;
			}
		}
		
		return child;
	}
	
	/**
	 * Follows parent links back from the root. For A->B->C->A with root A, the walk collects A, C,
	 * B, prepends B on reaching the node whose parent is A, and reversing gives [B, C, A, B],
	 * where each name depends on the next.
	 */
	private List<String> logCycleFrom(Node<T> child) {
		List<String> cycle = new ArrayList<>();
		Node<T> cur = child;
		
		while (cur != null) {
			cycle.add(cur.name);
			
			if (cur.parent == child) {
				cycle.add(0, cur.name);
				break;
			}
			
			cur = cur.parent;
		}
		
		Collections.reverse(cycle);
		return cycle;
	}
}
