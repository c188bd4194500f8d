package com.dorsavia.ixs.parse;

import com.dorsavia.Warning;
import com.dorsavia.ixs.parse.builders.NullBuilder;
import com.dorsavia.ixs.parse.builders.meta.GenericBuilder;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.ExceptionUtils;
import com.dorsavia.util.ListMap;
import com.dorsavia.util.ReflectUtils;
import com.dorsavia.util.StrictHashMap;
import com.dorsavia.util.appctx.AppContext;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;

/**
 * Basic builder class.
 * 
 * @param <T> the objects to parse.
 * 
 * @see IXSReadContext
 */
public abstract class AbstractBuilder<T> implements IXSBuilder<T>
{
	private static final Log log = Logging.deferred( AbstractBuilder.class ); 
	static {
		new Version().check();
	}
	
	/**
	 * Context key under which the text of the current element is accumulated across characters()
	 * calls.
	 */
	static final String CHARACTERS = "ixs.chars";
	private StrictHashMap<String, IXSBuilder<?>> subBuilders;
	private boolean allowsBuilderOverride = true;
	private boolean cloneAttributes = true;
	private boolean ignoreText = false;
	private boolean trimText = true;
	private ListMap<String, String> attrValues;
	private Set<String> validAttributes;
	private boolean storeObjects = true;
	private boolean evaluateVariables = true;
	private IXSHelper helper;
	private final Map<String, IXSAdder<?>> adders = new HashMap<String, IXSAdder<?>>();
	private StrictHashMap<String, String> subBuilderClass;
	private AbstractBuilder<?> delegate;
	private AppContext appContext;
	/**
	 * Characters stripped from the start of the text when trimText is set.
	 */
	private static final String BLANK = " \t\n\r";
	private boolean nullAllowed;
	
	public AbstractBuilder()
	{
		this( true, true );
	}

	/**
	 * Constructs the builder with the given status of the the
	 * attribute {@link #allowsBuilderOverride}
	 * 
	 * @param allowsBuilderOverride If true, the builder allows
	 * 		overriding the sub-builders which are registered.
	 * 
	 * @deprecated use {@link #AbstractBuilder(boolean, boolean)}.
	 */
	@Deprecated
	public AbstractBuilder( boolean allowsBuilderOverride )
	{
		this( allowsBuilderOverride, true );
	}
	
	/**
	 * Constructs the builder.
	 * @param allowsBuilderOverride see {@link #AbstractBuilder(boolean)}
	 * @param cloneAttributes if true, attributes will be cloned.
	 * 
	 */
	public AbstractBuilder( boolean allowsBuilderOverride, boolean cloneAttributes)
	{
		this.allowsBuilderOverride = allowsBuilderOverride;
		this.cloneAttributes = cloneAttributes;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	public <U extends IXSBuilder<T>> U withContext( AppContext context )
	{
		// Passing the same context again changes nothing. A different context replaces the current
		// one but logs a warning.
		if( context != appContext ) {
			if( appContext != null ) {
				log.warn( new Warning(), "Context already set to another value in %s", this );
			}
			appContext = context;
		}
		return (U) this;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public AppContext getAppContext() {
		return appContext;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IXSBuilder<?> getSubBuilder( IXSReadContext context, String name, Attributes attrs ) throws Exception
	{
		// The name-only lookup runs first and already consults the delegate. The delegate's
		// attribute-aware lookup is only a fallback.
		IXSBuilder<?> res = getSubBuilder( context,name );
		if( res != null ) {
			return res;
		}
		
		if( delegate != null ) {
			return delegate.getSubBuilder(context, name, attrs);
		}
		
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IXSBuilder<?> getSubBuilder( IXSReadContext context, String name )
	{
		try {
			return getSubBuilder0( context,name );
		} catch (Exception e) {
			// Checked exceptions, such as those from reflective instantiation, are rethrown
			// unchecked.
			throw ExceptionUtils.asRuntime( e );
		}
	}

	private IXSBuilder<?> getSubBuilder0( IXSReadContext context, String name ) throws Exception
	{
		IXSBuilder<?> res = null;
		if( delegate != null ) {
			res = delegate.getSubBuilder(context, name);
		}

		// When a helper is set, its answer replaces the delegate's answer, even when it is null.
		if( helper != null ) {
			res = helper.getSubBuilder(context, name);
		}
		
		if( res == null && subBuilderClass != null && subBuilderClass.containsKey( name ) ) {
			// A builder registered by class name is instantiated anew on every lookup.
			res = (IXSBuilder<?>) ReflectUtils.instanciate( subBuilderClass.get( name ) );
		}
		
		if( res != null ) {
			return res;
		}

		// Builder instances registered by name only count if the delegate, helper and class-name
		// lookups all gave nothing.
		if( subBuilders != null && subBuilders.containsKey( name ) ) {
			return subBuilders.get( name );
		}
		
		// "import" is handled here unless a builder was registered under that name.
		if( name.equals( "import" ) ) {
			return ImportBuilder.INSTANCE;
		}
		
		if( mustEvaluateIXSExtensions() ) {
			return getIXSBuilder( name );
		}
		
		return null;
	}
	
	static final IXSBuilder<?> getIXSBuilder( String name ) 
	{
		// Only names with the ":" or "ixs:" prefix can be IXS extensions. Both spellings map to
		// the same builders.
		if( !name.startsWith( ":" ) && !name.startsWith( "ixs:" ) ) {
			return null;
		} else if( name.equals( ":for" ) || name.equals( "ixs:for" ) ) {
			return ForBuilder.INSTANCE;
		} else if( name.equals( ":if" ) || name.equals( "ixs:if" ) ) {
			return IfBuilder.INSTANCE;
		} else if( name.equals( ":ifnot" ) || name.equals( "ixs:ifnot" ) ) {
			return IfBuilder.IFNOT_INSTANCE;
		} else if( name.equals( ":property" ) || name.equals( "ixs:property" ) ) {
			return ConditionalPropertyBuilder.INSTANCE;
		} else if( name.equals( ":properties" ) || name.equals( "ixs:properties" ) ) {
			return PropertyNamespaceBuilder.INSTANCE;
		} else if( name.equals( ":include" ) || name.equals( "ixs:include" ) ) {
			return IncludeBuilder.INSTANCE;
		} else {
			return null;
		}
	}

	/**
	 * Sets the helper used to look up sub-builders.
	 */
	public void setHelper( IXSHelper helper )
	{
		this.helper = helper;
	}

	/**
	 * Gets the currently active object, which is the 
	 * object stored in the context.
	 */
	@SuppressWarnings("unchecked")
	public T get( IXSReadContext ctx )
	{
		return (T) ctx.get();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void objectCreated( IXSReadContext context, String name, Object o ) throws Exception
	{
		// The adder registered for this element name runs before the delegate is notified.
		IXSAdder<Object> adder = (IXSAdder) adders.get( name );
		if( adder != null ) {
			adder.onObject( context, name, o );
		}
		
		if( delegate != null ) {
			delegate.objectCreated(context, name, o);
		}
	}

	/**
	 * Parsed the given meta-data and registered the builder.
	 * 
	 * @param elementName name of the element
	 * @param atxMeta the meta-data to use
	 */
	public void registerATX( String elementName, String... atxMeta ) throws Exception
	{
		registerATX( null, elementName, atxMeta );
	}
	
	/**
	 * Parsed the given meta-data and registered the builder. The produced
	 * entity should be of the class specified in the <tt>clazz</tt> argument.
	 * @param clazz class of the produced entity
	 * @param elementName name of the element
	 * @param atxMeta the meta-data to use
	 */
	public <S> void registerATX( Class<S> clazz, String elementName, String... atxMeta ) throws Exception
	{
		registerATX( null, clazz, elementName, atxMeta );
	}

	public <S> void registerATX( Object builderInitArgs, Class<S> clazz, String elementName, String... atxMeta ) throws Exception
	{
		GenericBuilder<S> b = GenericBuilder.<S>parseAtx( builderInitArgs,clazz, atxMeta );
		String cls = getClass().getName();
		// The generated builder uses this class's package. A class in the default package leaves
		// the package unset.
		if(cls.indexOf( '.' ) != -1)
			b.setPackage( cls.substring( 0, cls.lastIndexOf( '.' ) ) );
		register( elementName, b );		
	}
	
	/**
	 * Registers the given sub-builder for the given element name,
	 * without an adder.
	 */
	public void register( String elementName, IXSBuilder<?> subBuilder )
	{
		register( elementName, subBuilder, null );
	}
	
	/**
	 * Allows registering a sub-builder by class name
	 * @param elementName name of the element
	 * @param className name of the builder class to use
	 */
	public void register( String elementName,String className )
	{
		// Registering by class name fails if a builder instance is already registered for the
		// name.
		if( subBuilders != null && subBuilders.containsKey( elementName ) ) {
			throw new IllegalArgumentException( "Builder already registered for '"+elementName+"'" );
		}
		
		if(subBuilderClass == null)
			subBuilderClass = new StrictHashMap<String,String>("Sub-builder-class");
		
		subBuilderClass.put( elementName,className );		
	}
	
	/**
	 * Registers a builder for the given element name.
	 * 
	 * @param <ST> type of object to register.
	 * @param elementName name to use 
	 * @param subBuilder builder to use
	 * @param adder add to use
	 */
	public <ST> void register( String elementName, IXSBuilder<ST> subBuilder, IXSAdder<ST> adder )
	{
		if( subBuilders == null ) {
			subBuilders = new StrictHashMap<String, IXSBuilder<?>>("Sub-builder");
		}
		
		subBuilders.put( elementName, subBuilder );
		
		// A null adder keeps any adder previously registered for the same name.
		if( adder != null ) {
			adders.put( elementName, adder ); 
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void characters( IXSReadContext context, char[] chars, int start, int length )
	{
		if( ignoreText ) {
			return;
		}
		
		StringBuilder buf = (StringBuilder) context.get( CHARACTERS );
		if( buf == null ) {
			// Trimming only happens while no buffer exists. Leading blanks are removed, but blanks
			// inside or after the text are kept.
			if( trimText ) {
				while( length > 0 ) {
					char c = chars[ start ];
					if( BLANK.indexOf( c ) == -1 ) {
						break;
					}
					start++;
					length--;
				}
			}
			
			// An all-blank chunk creates no buffer, so the next chunk is trimmed again.
			if( length == 0 ) {
				return;
			}
			
			// The capacity is twice the chunk, capped at 256. For example, 40 chars give 80, and
			// 200 chars give 256.
			buf = new StringBuilder( Math.min( length*2, 256 ) );
			context.put( CHARACTERS, buf );
		}
		
		buf.append( chars, start, length );
	}
	
	public String getText( IXSReadContext context )
	{
		return context.getText();
	}
	
	/**
	 * returns the value of {@link #allowsBuilderOverride}
	 */
	public boolean allowsBuilderOverride( String name )
	{
		return allowsBuilderOverride;
	}
	
	/**
	 * Delegates to the delegate builder if there is one, returns null otherwise.
	 * <p>
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	public T init( IXSReadContext ctx ) throws Exception
	{
		if( delegate != null ) {
			return (T) delegate.init(ctx);
		}
		return null;
	}

	/**
	 * By default, returns the object stored in the context, or the delegate's instance.
	 * <p>
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	public T getInstance( IXSReadContext ctx ) throws Exception
	{
		// The object from the context comes first. The delegate is asked only when the context
		// holds none.
		Object obj = ctx.get();
		if( delegate != null && obj == null ) {
			obj = delegate.getInstance(ctx);
		}
		
		// A null result is an error unless nulls are allowed or the delegate is a NullBuilder.
		if( obj == null && !nullAllowed &&!( delegate instanceof NullBuilder) ) {
			throw new IllegalStateException( "Cannot parse <"+ctx.getName()+"> element. Either init() or "
					+"getInstance() must be redefined in " + getClass().getName() );
		}
		return (T) obj;
	}

	/**
	 * Returns the value of {@link #cloneAttributes}
	 * <p>
	 * {@inheritDoc}
	 */
	public boolean mustCloneAttributes()
	{
		return cloneAttributes;
	}
	
	/**
	 * Sets the value of the attribute {@link #cloneAttributes}
	 */
	public void setCloneAttributes( boolean cloneAttributes ) 
	{
		this.cloneAttributes = cloneAttributes;
	}

	/**
	 * Returns the value of {@link #storeObjects}
	 */
	public boolean mustStoreObjects()
	{
		return storeObjects;
	}
	
	/**
	 * Sets the value of the attribute {@link #storeObjects}
	 * 
	 * @param storeObjects the given value
	 */
	public void setStoreObjects(boolean storeObjects) 
	{
		this.storeObjects = storeObjects;
	}

	/**
	 * Avoid generating text events.
	 * @param ignoreText
	 */
	public void setIgnoreText(boolean ignoreText)
	{
		this.ignoreText = ignoreText;
	}
	
	/**
	 * Sets the allowed values for a given attribute.
	 * <p>
	 * Validation fails if the attribute has a value that
	 * is not declared to be valid.
	 * 
	 * @param attr name of the attribute
	 * @param values valid values.
	 */
	public void setAttributeValues( String attr, String... values )
	{
		if( attrValues == null ) {
			attrValues = new ListMap<String, String>();
		}
		
		// Values accumulate, so repeated calls for one attribute extend its list.
		for( String val : values ) {
			attrValues.add( attr, val );
		}
	}
	
	/**
	 * Validates the attributes of the current element
	 * @param context
	 */
	public void validateAttributes( IXSReadContext context )
	{
		// Once valid attributes are set, any other attribute makes validation throw.
		if( validAttributes != null ) {
			for( String attr : context.attributes() ) {
				if( validAttributes.contains( attr ) ) {
					continue; // ok...
				}
				
				throw new IllegalArgumentException( String.format( "Invalid attribute: %s='%s'", 
						attr, context.getAttribute( attr ) ) );
			}
		}
		
		if( attrValues != null ) {
			for( String attr : context.attributes() ) {
				List<String> valid = attrValues.getList( attr );
				// An attribute without a declared value list only logs a warning. A declared one
				// with an unlisted value throws.
				if( valid == null ) {
					log.warn( "Illegal attribute '%s' in <%s>", attr, context.getName() );
					continue;
				}
				
				if( !valid.contains( context.getAttribute( attr ) ) ) {
					throw new IllegalArgumentException( String.format( "Invalid attribute value: %s='%s'", 
							attr, context.getAttribute( attr ) ) );
				}
			}
		}
	}
	
	/**
	 * Sets the full list of allowed attributes
	 * @param attrs
	 */
	public void setValidAttributes(String ... attrs)
	{
		// This replaces the whole set, while addValidAttributes extends it.
		validAttributes = new HashSet<String>( Arrays.asList( attrs ) );
	}

	/**
	 * Adds the attributes to the list of allowed attributes.
	 * @param attrs
	 */
	public void addValidAttributes(String ... attrs)
	{
		if(validAttributes == null )
			validAttributes = new HashSet<String>( Arrays.asList( attrs ) );
		else
			validAttributes.addAll( Arrays.asList( attrs ) );
	}

	public void setDelegate( AbstractBuilder<?> delegate ) {
		this.delegate = delegate;
	}
	
	public AbstractBuilder<?> getDelegate() {
		return delegate;
	}

	/** 
	 * No-op
	 */
	public void encoding( String encoding )
	{
		
	}
	
	public void setNullAllowed( boolean nullAllowed ) {
		this.nullAllowed = nullAllowed;
	}
	
	/**
	 * Null objects are not accepted.
	 */
	public boolean acceptNullObjects() {
		// Always false, whatever setNullAllowed was given.
		return false;
	}

	/**
	 * By default, IXS variables are evaluated.
	 * 
	 * @see {@link IXSBuilder#mustEvaluateVariables()}
	 */
	public boolean mustEvaluateVariables() {
		return evaluateVariables;
	}
	
	/**
	 * IXS extensions are always evaluated.
	 * 
	 * @see {@link IXSBuilder#mustEvaluateIXSExtensions()}
	 */
	public boolean mustEvaluateIXSExtensions() {
		return true;
	}
	
	public void setEvaluateVariables( boolean value )
	{
		this.evaluateVariables = value;
	}

	public void setTrimText( boolean trimText )
	{
		this.trimText = trimText;
	}

	/**
	 * Creates a new handler context. 
	 * 
	 * This method can be overloaded if you want
	 * a customized handler context.
	 */
	protected HandlerContext newContext( HandlerContext current, IXSBuilder<?> subBuilder,
			String name, Attributes atts, Locator locator,
			VariableResolver variables, boolean ignored ) throws Exception {
		return new HandlerContext( current, subBuilder, name, atts,
				locator, variables, ignored );
	}
}
