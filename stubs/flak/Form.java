// Stand-in for the flak web framework, written from its callers in this tree.
package flak;

public interface Form extends Query {}
