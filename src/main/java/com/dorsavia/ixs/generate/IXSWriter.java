/*
 * Writes an object graph as XML through an XMLWriter. A public write call checks its inputs, wraps
 * the writer in a fresh Context and adds the root object as an element. For each element, Context
 * picks a serializer: the one passed in, else the one registered for the object's exact runtime
 * class, else the object's own IXSSerializable.writeState. Serializers call back into the Context
 * to add attributes and nested objects, so nesting recurses through addObject. toXML runs all of
 * this on the shared INSTANCE and returns the text.
 */
package com.dorsavia.ixs.generate;

import com.dorsavia.xml.XMLWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * Class that provides context for generating ixs files.
 */
public class IXSWriter 
{
	public static final IXSWriter INSTANCE = new IXSWriter();
	/**
	 * Created on first register; looked up by exact class, so an entry for a superclass or
	 * interface does not match a subclass instance.
	 */
	private Map<Class<?>, IXSSerializer<?>> converters;
	
	public void register( Class<?> clazz, IXSSerializer<?> converter )
	{
		if( converters == null ) {
			converters = new HashMap<Class<?>, IXSSerializer<?>>();
		}
		
		// Registering the same class again replaces the earlier converter.
		converters.put( clazz, converter );
	}

	public void write( String name, Object o, XMLWriter writer ) throws IOException
	{
		write( name, o, writer, null );
	}
	
	public <T> void write( String name, T o, XMLWriter writer, IXSSerializer<T> conv ) throws IOException
	{
		// Checked before any element is started, so a null object or writer writes nothing.
		if( o == null || writer == null ) {
			throw new NullPointerException();
		}

		Context context = new Context( writer );
		context.addObject( name, o, conv );
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private <T> IXSSerializer<T> getConverter( Class<T> clazz )
	{
		if( converters == null ) {
			return null;
		}
		
		return (IXSSerializer) converters.get( clazz );
	}
	
	/**
	 * Writing context handed to the serializers.
	 */
	class Context implements IXSWriteContext
	{
		private XMLWriter writer;
		
		public Context( XMLWriter writer )
		{
			this.writer = writer;
		}
		
		@SuppressWarnings("unchecked")
		private <T> void write( T object, IXSSerializer<T> converter ) throws IOException
		{
			if( object == null ) {
				throw new NullPointerException( "Cannot write a null object" );
			}
			
			if( converter == null ) {
				// Only consulted when the caller gave no serializer, so an explicit serializer
				// always wins over a registered one.
				converter = getConverter( (Class<T>) object.getClass() );
			}
			
			// A registered or explicit converter takes precedence over the object's own
			// IXSSerializable implementation.
			if( converter != null ) {
				converter.write( this, object );
			} else if( object instanceof IXSSerializable ) {
				((IXSSerializable) object).writeState( this );
			} else {
				throw new IllegalArgumentException( "No converter found for class " + object.getClass().getName() );
			}
		}

		public void addAttribute( String name, String val ) throws IOException 
		{
			// A null value produces no attribute at all, and the typed overloads below funnel
			// through here.
			if( val != null ) {
				writer.addAttribute( name, val );
			}
		}
		
		public void addAttribute( String name, double val ) throws IOException 
		{
			addAttribute( name, Double.toString( val ) );
		}

		public void addAttribute( String name, int val ) throws IOException 
		{
			addAttribute( name, Integer.toString( val ) );
		}

		public void addAttribute( String name, int val, int ifNot ) throws IOException 
		{
			// Skips the attribute when it equals the default, e.g. val 0 with ifNot 0 writes
			// nothing, while val 3 writes "3".
			if( val != ifNot ) {
				addAttribute( name, Integer.toString( val ) );
			}
		}

		public void addAttribute( String name, boolean val ) throws IOException 
		{
			addAttribute( name, Boolean.toString( val ) );
		}

		public void addAttribute( String name, boolean val, boolean ifNot ) throws IOException 
		{
			// Same default-skipping rule as the int form: val false with ifNot false writes
			// nothing.
			if( ifNot != val ) {
				addAttribute( name, Boolean.toString( val ) );
			}
		}

		public void addObject( String name, Object elem ) throws IOException
		{
			addObject( name, elem, null );
		}

		public <T> void addObject( String name, T elem, IXSSerializer<T> conv ) throws IOException
		{
			// The element is opened before the serializer runs, so attributes the serializer adds
			// land on this element and nested objects become its children.
			writer.startElement( name );
			write( elem, conv );
			writer.endElement( name );
		}
		
		public XMLWriter getWriter() {
			return writer;
		}
	}
	
	public static <T> String toXML( String name, T object, IXSSerializer<T> serializer )
	{
		StringWriter sw = new StringWriter();
		XMLWriter xmlWriter = new XMLWriter( sw, true, true, false );
		try {
			INSTANCE.write( name, object, xmlWriter, serializer );
			xmlWriter.close();
		} catch (IOException e) {
			// IOException is rethrown unchecked, so callers of toXML only see RuntimeException.
			throw new RuntimeException( e );
		}
		// Read after close so the buffered output has been written to the StringWriter.
		return sw.toString();
	}
}
