// Stand-in for the flak web framework, written from its callers in this tree.
package flak.annotations;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME) @Target({ElementType.METHOD, ElementType.TYPE})
public @interface Compress {}
