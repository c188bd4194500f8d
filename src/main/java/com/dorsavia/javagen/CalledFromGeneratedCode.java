package com.dorsavia.javagen;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * This annotation can be used to mark all the methods
 * that are called from generated code.
 */
@Retention (RetentionPolicy.SOURCE)
public @interface CalledFromGeneratedCode {
   
   // Free-form note on the call site. SOURCE retention means the annotation never reaches class
   // files.
   String where () default "";

}
