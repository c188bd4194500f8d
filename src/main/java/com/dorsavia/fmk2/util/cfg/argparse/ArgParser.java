package com.dorsavia.fmk2.util.cfg.argparse;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.Property;
import com.dorsavia.fmk2.util.cfg.PropertyOption;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.SchemaImpl;
import com.dorsavia.fmk2.util.cfg.util.Configs;

import java.util.ArrayList;
import java.util.List;

/**
 * There are two use cases:
 * 1) Parsing command line arguments into a new Config (see {@link ArgParser#parse(String[])})
 * 2) Parsing arguments into a Config instance one provides (see {@link ArgParser#parseInto(Config, String[])})
 */
public class ArgParser {

  public static class UsageException extends RuntimeException {
    public UsageException(String usage) {
      super(usage);
    }

  }

  private final String headline;
  private final SchemaImpl schema;
  private String doc;



  public ArgParser( String headline ){
    this( headline , null );
  }

  public ArgParser( String headline , Schema schema ){
    this.headline = headline;
    // A schema passed in must be a SchemaImpl, or the cast throws ClassCastException.
    this.schema = schema == null
                ? new SchemaImpl()
                : (SchemaImpl)schema;
  }

  public ArgParser addOptions( Class<?> cls ){
    schema.importClass(cls);
    return this;
  }

  /**
   * Parses and validates the given arg String array into a new Config instance that is returned
   * in a ParseResult together with the residual string args.
   */
  public ParseResult parse( String[] args ){
    Config cfg = Configs.create();
    return new ParseResult( cfg , parseInto( cfg , args ));
  }

  /**
   * Parses and validates the given arg String array into the given Config instance, returns the remaining
   * arguments that do not start with "-".
   */
  public List<String> parseInto( Config cfg , String[] args ){
    ArrayList<String> res = new ArrayList<>();
    try {
      for( int i = 0 ; i < args.length ; i++ ){
        if( !args[i].startsWith("-")) {
          res.add( args[i]);
          continue;
        }
        if( args[i].equals("-h"))
          throw usageError();
        // Every option takes the next argument as its value, so value-less flags are not
        // supported; i += 1 skips that value.
        cfg.set( schema.get( args[i].substring(1)) , pop(args,i));
        i += 1;
      }
      // Validation runs only after all arguments are set.
      schema.validate( cfg );
      return res;
    } catch( UsageException ex ){
      throw ex;
    } catch( Exception ex ){
      throw usageError( ex.getMessage());
    }
  }

  public String getUsage(){
    StringBuilder s = new StringBuilder("Usage: "+ headline ).append ( '\n' );
    if( doc != null )
      s.append('\n').append(doc).append("\n\n");

    s.append("Options:").append( "\n\n" );
    for( Property p : schema.getProperties()){
      if( p.isPrivate())
        continue;


      s.append( " -" ).append( p.getName() );
      if( p.getMetaVar() != null )
        s.append( ' ' ).append( p.getMetaVar() );
      // Pads the option column to 35 characters, e.g. " -port N" is 8 long and gets 27 spaces.
      int col = s.length() - s.lastIndexOf( "\n" , s.length());
      for(int i = col ; i < 35 ; i++ )
        s.append(' ');
      if( p.getLabel() != null)
        s.append( "\n\n  " ).append(p.getLabel() );
      if( p.getDefaultValue() != null )
        s.append( " (default: " ).append( p.getDefaultValue() ).append( ")" );
      if( p.getDocumentation() != null )
        s.append( ".\n  " ).append( p.getDocumentation() );
      if( p.getOptions().length > 0 ){
        s.append( "\n  Possible values:\n" );

        for( PropertyOption o : p.getOptions() ){
          s.append( " - " ).append( o.getValue());
          if( o.getLabel() != null )
            s.append(" (").append( o.getLabel()).append( ")" );
          s.append( "\n" );
        }
      }
      s.append( "\n ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ \n" );
    }
    return s.toString();
  }

  public ArgParser doc( String doc ){
    // Repeated calls join the text with no separator.
    this.doc = this.doc == null ? doc : this.doc+doc;
    return this;
  }

  /**
   * Always throws; the return type lets callers write "throw usageError()".
   */
  public UsageException usageError(){
    throw new UsageException(getUsage());
  }

  public UsageException usageError( String message ){
    throw new UsageException(message + "\n\n"+getUsage());
  }

  private String pop(String[] args, int i) {
    // An option given as the last argument has no value and fails with the usage text.
    if( i >= args.length -1 )
      throw usageError();
    return args[i+1].trim();
  }
}
