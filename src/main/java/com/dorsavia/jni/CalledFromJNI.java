package com.dorsavia.jni;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * This annotation is used to tag methods or variables that are needed from "native" code (compiled code AND JNI).
 *
 * It is typically used to mark methods (including constructors): those methods are considered as entry point
 * for the native code and must not be removed or transformed by any compilation or code generation tool
 * (e.g. ProGuard Jar obfuscator).
 */
@Retention(RetentionPolicy.SOURCE)
public @interface CalledFromJNI
{
	/** A comment meant to help developers and documentation. */
	String comment() default "";
}
