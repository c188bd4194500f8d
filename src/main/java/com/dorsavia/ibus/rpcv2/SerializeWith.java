package com.dorsavia.ibus.rpcv2;

import com.dorsavia.io.custom.CustomSerializer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares how to serialize an object.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(
{ ElementType.TYPE , ElementType.PARAMETER , ElementType.METHOD })
public @interface SerializeWith
{
	/** ID of the class. */
	int classId();

	/** Serializer implementation. */
	Class<? extends CustomSerializer> serializer();
}
