/*
 * Builds Java classes in source form with Clazz, Field and Method, checks the generated text, then
 * compiles it in process and runs the loaded class. Further cases check that a type error surfaces
 * as a RuntimeException naming the source file, and that a package declaration gives the class its
 * qualified name.
 */
package com.dorsavia.javagen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.function.Function;

import org.junit.Test;

public class JavagenTest {

	@Test
	@SuppressWarnings("unchecked")
	public void generateAndCompile() throws Exception {
		Clazz c = new Clazz("GenFn");
		c.implement(Function.class);
		c.imports(List.class, String.class);
		c.addItem(new Field(String.class, "prefix", "\"<\""));
		// The third param argument true makes the parameter final, as the expected source shows.
		c.addItem(new Method("apply", "Object").param("Object", "o", true).code("return prefix + o + \">\";"));
		String src = c.generate();
		assertTrue(src, src.startsWith("import java.util.List;\nimport java.util.function.Function;\n\npublic class GenFn implements Function {"));
		assertTrue(src, src.contains("  public Object apply(final Object o) {\n    return prefix + o + \">\";\n  }"));
		// compile returns the loaded Class; its raw Function type is what makes the unchecked cast
		// needed.
		Function<Object, Object> f = (Function<Object, Object>) c.compile().getDeclaredConstructor().newInstance();
		assertEquals("<42>", f.apply(42));

		Clazz bad = new Clazz("Broken");
		// An int method returning a String cannot compile, so compile is expected to throw.
		bad.addItem(new Method("x", "int").code("return \"no\";"));
		try {
			bad.compile();
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Compilation error:") && e.getMessage().contains("Broken.java"));
		}
	}

	@Test
	public void compileInPackage() throws Exception {
		Clazz c = new Clazz("PackedGen");
		c.pack("gen.pkg");
		// The body declares an anonymous class, which javac emits as a class of its own, so the
		// test also shows it can be loaded beside PackedGen.
		c.addItem(new Method("toString", "String").code("return new Object() { public String toString() { return \"inner\"; } }.toString();"));
		Class<?> cls = c.compile();
		assertEquals("gen.pkg.PackedGen", cls.getName());
		assertEquals("inner", cls.getDeclaredConstructor().newInstance().toString());
	}
}
