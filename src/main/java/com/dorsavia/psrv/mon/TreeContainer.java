/*
 * Keeps a tree of named nodes, each with an optional value and insertion-ordered children. Every
 * public method synchronizes on the container, but the TreeItem objects and child maps handed to
 * callers are the live nodes, not copies.
 */
package com.dorsavia.psrv.mon;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

/**
 * Tree of named items; a path is the list of names from the root. A leading "root" names the root itself.
 */
public class TreeContainer {
	private final TreeItem root = new TreeItem();

	/**
	 * Creates any missing nodes along path; an existing item keeps its children and only its value
	 * is replaced. Unlike in getItem, a leading "root" here is an ordinary name.
	 */
	public synchronized TreeItem addItem(String name, Object value, String... path) {
		TreeItem parent = root;
		for (String p : path) {
			parent = parent.children.computeIfAbsent(p, k -> new TreeItem());
		}
		TreeItem item = parent.children.computeIfAbsent(name, k -> new TreeItem());
		item.value = value;
		return item;
	}

	public synchronized Optional<TreeItem> getItem(String... path) {
		TreeItem item = root;
		// Starts at index 1 to skip a leading "root", unless the root really has a child named
		// "root"; e.g. getItem("root", "a") finds the root's child a.
		int i = path.length > 0 && "root".equals(path[0]) && !root.children.containsKey("root") ? 1 : 0;
		// Stops at the first missing name, leaving item null and the Optional empty.
		for (; i < path.length && item != null; i++) {
			item = item.children.get(path[i]);
		}
		return Optional.ofNullable(item);
	}

	public synchronized void deleteItem(String... path) {
		// An empty path would name the root, which is never deleted.
		if (path.length == 0) return;
		// The parent path is every name but the last; e.g. ("a", "b") removes b from a.
		String[] parent = new String[path.length - 1];
		System.arraycopy(path, 0, parent, 0, parent.length);
		getItem(parent).ifPresent(p -> p.children.remove(path[path.length - 1]));
	}

	public synchronized void deleteItems(Predicate<String> names, String... path) {
		getItem(path).ifPresent(p -> p.children.keySet().removeIf(names));
	}

	public synchronized Set<String> findItemNames(Predicate<String> names, String... path) {
		Set<String> res = new LinkedHashSet<>();
		getItem(path).ifPresent(p -> p.children.keySet().stream().filter(names).forEach(res::add));
		return res;
	}

	public synchronized void visitTree(BiConsumer<List<String>, TreeItem> visitor) {
		// The path list is reused and trimmed during recursion, so visit hands the visitor a copy
		// that it may keep.
		visit(new ArrayList<>(), root, visitor);
	}

	private void visit(List<String> path, TreeItem item, BiConsumer<List<String>, TreeItem> visitor) {
		visitor.accept(new ArrayList<>(path), item);
		// Iterates over a snapshot of the entries, so the visitor may add or remove children of
		// the node being visited.
		for (Map.Entry<String, TreeItem> e : new ArrayList<>(item.children.entrySet())) {
			path.add(e.getKey());
			visit(path, e.getValue(), visitor);
			path.remove(path.size() - 1);
		}
	}

	public static class TreeItem implements Cloneable {
		private Object value;
		private Map<String, TreeItem> children = new LinkedHashMap<>();

		public Object getValue() {
			return value;
		}

		public void setValue(Object value) {
			this.value = value;
		}

		public Map<String, TreeItem> getChildren() {
			return children;
		}

		@Override
		public TreeItem clone() {
			TreeItem c = new TreeItem();
			c.value = value;
			children.forEach((k, v) -> c.children.put(k, v.clone()));
			return c;
		}
	}
}
