// Stand-in for the flak web framework, written from its callers in this tree.
package flak.login;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.METHOD)
public @interface WithAnyPermission { String[] value(); }
