// Stand-in for the flak web framework, written from its callers in this tree.
package flak.login;

public interface FlakUser {
	String getId();

	boolean hasPermission(String permission);
}
