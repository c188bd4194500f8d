/*
 * Expands variable references in text, such as ${name} or ${name=default}, by calling the
 * subclass's resolve for each match. If a replacement introduces new references, the result is
 * expanded again, up to MAX_RECURSE extra passes. The ${list[2]} form splits the resolved value
 * with ForBuilder.create and picks one element by index.
 */
package com.dorsavia.ixs.parse;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Absolute minimum implementation of the {@link VariableResolver}
 * interface, so you don't have to.
 */
public abstract class AbstractVariableResolver implements VariableResolver
{
	/**
	 * Can be set through a system property and defaults to 10; depths 0 to 10 are expanded, and
	 * the next level yields RECURSION_ERROR.
	 */
	private static final int MAX_RECURSE = Integer.getInteger( "AbstractVariableResolver.maxRecurse", 10 );
	private final Pattern varPattern;
	/**
	 * Group 1 is a name starting with a word character, followed by an optional =default that
	 * contains no $ or }; e.g. "${port=80}" gives "port=80".
	 */
	private static final Pattern VAR = Pattern.compile( "\\$\\{(\\w[^\\s}{:]*(?:=[^$}]*)?)}" );
	
	public AbstractVariableResolver()
	{
		this( VAR );
	}
	
	public AbstractVariableResolver( Pattern varPattern )
	{
		this.varPattern = varPattern;
	}
	
	public String evaluate( String text )
	{
		return evaluate0( 0, text );
	}
	
	private String evaluate0( int depth, String text )
	{
		if( depth > MAX_RECURSE ) {
			return "RECURSION_ERROR";
		}
		
		if( text.indexOf( '$' ) == -1 ) {
			return text;
		}
		
		Matcher mat = varPattern.matcher( text );
		StringBuilder sb = new StringBuilder();
		int pos = 0;
		while( mat.find() ) {
			sb.append( text, pos, mat.start() );
			sb.append( resolveVariable( mat.group( 1 ) ) );
			pos = mat.end();
		}
		
		// No reference matched, so the original string is returned unchanged.
		if( pos == 0 ) {
			return text;
		}
		
		sb.append( text, pos, text.length() );
		String res = sb.toString();
		// Re-expands only if something changed and a "${" remains, e.g. ${a} resolving to "${b}"
		// triggers another pass.
		if( !text.equals( res ) && res.contains( "${" ) ) {
			return evaluate0( depth + 1, res );
		} else {
			return res;
		}
	}
	
	private String resolveVariable( String arg ) {
		String def = null;
		
		// Splits at the first '=', so "a=b=c" gives name "a" and default "b=c".
		int colon = arg.indexOf( '=' );
		if( colon != -1 ) {
			def = arg.substring( colon+1 );
			arg = arg.substring( 0, colon );
		}
		
		int openBracket = arg.indexOf( '[' );
		int closeBracket = arg.indexOf( ']' );
		// Needs at least two characters before '[' and ']' last: "ab[1]" picks element 1 of ab,
		// while "a[1]" is resolved as a plain name.
		if( openBracket > 1 && closeBracket == arg.length()-1 ) {
			String list = resolve( arg.substring( 0, openBracket ), def );
			String[] vals = ForBuilder.create( list );
			return vals[ Integer.parseInt( arg.substring( openBracket+1, closeBracket ) ) ];
		}
		
		
		String val = resolve( arg, def );
		if( val != null ) {
			return val;
		}
		
		// Reached when resolve returns null, typically an unset variable with no default.
		throw new IXSParseException( "Variable ${"+arg+"} undefined" );
	}

	public Properties getVariables( String ... namespace )
	{
		return null;
	}
}
