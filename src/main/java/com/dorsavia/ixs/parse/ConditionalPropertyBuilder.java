/*
 * Handles the :property element, which sets a property on the enclosing builder only when a
 * predicate holds. init builds a PropertyContext that reads the predicate attributes at once and
 * fixes the outcome. Every child element is captured as raw XML through RawStringBuilder, and
 * objectCreated appends it to a buffered document. getInstance then calls apply. If the predicate
 * held, apply adds a property element, closes the wrapper and parses the buffer with a TBuilder
 * tied to the parent builder and parent context, so the property and the captured children reach
 * the parent.
 */
package com.dorsavia.ixs.parse;

import com.dorsavia.ixs.parse.builders.RawStringBuilder;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.CompareUtils;
import com.dorsavia.xml.XMLWriter;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * Handles conditional properties: a <pre>&lt;:property&gt;</pre> element sets
 * a property on the parent builder when its predicate (isset, exists,
 * isfalse, istrue or var/equals) holds.
 */
public class ConditionalPropertyBuilder extends AbstractBuilder<Object>
{
	private static final Log log = Logging.get( ConditionalPropertyBuilder.class );
	public static final String NAME = ":property";
	public static final String NAME2 = "ixs:property";
	/**
	 * Shared instance returned for ":property" and "ixs:property" element names.
	 */
	public static final ConditionalPropertyBuilder INSTANCE = new ConditionalPropertyBuilder();
	
	static class PropertyContext
	{
		private final IXSBuilder<?> builder;
		private final boolean positive;
		private final String name;
		private final String value;
		/**
		 * Not final because evalPredicate sets it to the variable named in the predicate
		 * attribute.
		 */
		private String variable;
		private final StringBuilder doc;
		
		public PropertyContext( IXSReadContext ctx ) throws Exception
		{
			// The wrapper is opened here, children are appended by addNode, and apply appends the
			// property element and closes the wrapper.
			this.doc = new StringBuilder( 1024 ).
					append( "<ixs:transparent xmlns:ixs='http://xml.ixs.example/ns/ixs'>" ); 
			this.builder = ctx.getParent().getBuilder();
			// Must run before the lines below: it sets variable, which then serves as the default
			// for the variable and name attributes.
			this.positive = evalPredicate( ctx );
			this.value = ctx.getAttribute( "value", null );
			if( value != null && ctx.hasAttribute( "variable" ) ) {
				throw new RuntimeException( "Either 'value=\"...\"' or 'variable=\"...\"' expected " +
						"in <:property> predicate, but not both" );
			}
			this.variable = ctx.getAttribute( "variable", variable );
			// Name falls back to the variable, e.g. isset="debug" with no name sets property
			// "debug".
			this.name = ctx.getAttribute( "name", variable );
		}
		
		private boolean evalPredicate( IXSReadContext ctx )
		{
			// Attributes are tried in the order isset, exists, isfalse, istrue, var; the first one
			// present decides and the rest are ignored.
			String attr = ctx.getAttribute( "isset", null );
			if( attr != null ) {
				variable = attr;
				String val = getVariable( ctx, attr );
				// True for any trimmed value that is not empty and not "false" in any case, e.g.
				// "no" counts as set.
				return !val.isEmpty() && !val.equalsIgnoreCase( "false" );
			}
			
			attr = ctx.getAttribute( "exists", null );
			if( attr != null ) {
				variable = attr;
				String val = ctx.getVariablesResolver().resolve( attr.trim(), null );
				// Only whether the variable is defined matters; an empty value still counts as
				// existing.
				return val != null;
			}
			
			attr = ctx.getAttribute( "isfalse", null );
			if( attr != null ) {
				variable = attr;
				String val = getVariable( ctx, attr );
				// An undefined variable resolves to "" and so counts as false.
				return val.isEmpty() || val.equalsIgnoreCase( "false" );
			}

			attr = ctx.getAttribute( "istrue", null );
			if( attr != null ) {
				variable = attr;
				String val = getVariable( ctx, attr );
				// Only "true", ignoring case, passes; "yes" or "1" give false.
				return "true".equalsIgnoreCase( val );
			}

			attr = ctx.getAttribute( "var", null );
			if( attr != null ) {
				variable = attr;
				String value = getVariable( ctx, attr );
				String comp = ctx.getAttribute( "equals" );
				return CompareUtils.equals( comp, value );
			}
			
			throw new RuntimeException( "Either isset='varname' or isfalse='varname' or istrue='varname' or var='varname' equals='...'" +
					" expected in <:property> predicate" );
		}

		private String getVariable( IXSReadContext ctx, String varname )
		{
			// Undefined variables resolve to "", so callers never receive null.
			return ctx.getVariablesResolver().resolve( varname.trim(), "" ).trim();
		}
		
		public void apply( IXSReadContext ctx ) throws SAXException, IOException
		{
			if( positive ) {
				TBuilder transparentBuilder = new TBuilder( (AbstractBuilder<?>) this.builder, ctx.getParent() );
				String value = this.value;
				if( value == null ) {
					// this.value is null on this branch, so getTargetValue resolves the variable
					// named by the predicate or by the variable attribute.
					value = getTargetValue( ctx );
				}
				
				if( value == null ) {
					throw new SAXException( "Unable to resolve variable " + this.variable );
				}
				
				doc.append( "<property name=\"" ).
					 append( this.name ).
					 append( "\" value=\"" ).
					 append( XMLWriter.escapeXML( value ) ).
					 append( "\" />" );
				doc.append( "\n</ixs:transparent>" );
				
				String xml = doc.toString();
				if( log.isDebugEnabled() ) {
					log.debug( "Evaluating " + xml );
				}
				
				// Parsed with the current resolver, so captured children see the same variables as
				// the surrounding document.
				IXS.parseStr( xml, transparentBuilder, null, ctx.getVariablesResolver() );
			}
		}

		
		private String getTargetValue( IXSReadContext ctx )
		{
			VariableResolver resolver = ctx.getVariablesResolver();
			if( value != null ) {
				return resolver.evaluate( this.value );
			} else {
				return resolver.resolve( variable, null );
			}
		}

		public void addNode( String xml )
		{
			// Each captured child is placed on its own line, ahead of the property element added
			// later in apply.
			doc.append( '\n' ).append( xml );
		}
	}
	
	public boolean allowsBuilderOverride(String name)
	{
		return false;
	}
	
	@Override
	public Object init(IXSReadContext ctx) throws Exception
	{
		return new PropertyContext( ctx ); 
	}

	@Override
	public IXSBuilder<?> getSubBuilder( IXSReadContext context, String name )
	{
		// A fresh raw-string builder for every child, whatever its name, so children are captured
		// as text rather than built here.
		return new RawStringBuilder();
	}
	
	@Override
	public void objectCreated( IXSReadContext ctx, String name, Object object ) throws Exception
	{
		PropertyContext c = (PropertyContext) get( ctx );
		StringBuilder s = (StringBuilder) object;
		// Expects each child's object to be a StringBuilder holding that child's XML.
		c.addNode( s.toString() );
	}
	
	@Override
	public Object getInstance(IXSReadContext ctx) throws Exception
	{
		PropertyContext c = (PropertyContext) get( ctx );
		c.apply( ctx );
		// Returns null, so the element yields no object of its own; its effect is the parse done
		// in apply.
		return null;
	}

}
