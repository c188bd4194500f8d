/*
 * Manages the server's asymmetric key pair and the per-client state used to receive encrypted
 * passwords. The static create reads the configuration and either builds a disabled instance or
 * loads a key pair. Each client session then gets a SessionKeyMgmt, which is enabled only when the
 * client sends an algorithm and public key and the server is enabled. An enabled session holds a
 * random 16-byte cookie. Password entries in login properties are Base64-decoded, decrypted with
 * the server private key, checked for that cookie prefix and replaced by plaintext.
 */
package com.dorsavia.ibus.srv;

import com.dorsavia.ibus.SrvPI;
import com.dorsavia.ibus.SysProps;
import com.dorsavia.ibus.util.KeyMgmt;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.Empty;
import com.dorsavia.util.ExceptionUtils;
import com.dorsavia.util.crypt.AsymetricCodec;
import com.dorsavia.util.crypt.AsymetricUtils;
import com.dorsavia.util.crypt.Base64;

import java.io.File;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

public class SrvKeyMgmt implements SrvPI
{
  private static final Log log = Logging.get( SrvKeyMgmt.class );
  
  /**
   * Matches property names ending in passw...d, ignoring case, with an optional prefix of word
   * characters and dots: "password", "db.Passwd" and "userPassword" match, but "db-password" does
   * not.
   */
  private static final Pattern PASSWORD = Pattern.compile( "^[\\w.]*passw\\w*d$", Pattern.CASE_INSENSITIVE );
  
  private static final String ENCODING = "UTF-8"; 
  
  private final KeyPair myPair;
  private final AsymetricCodec codec;
  
  private static final SecureRandom SALT = new SecureRandom();
  
  public static SrvKeyMgmt create( Properties info )
  {
    // Encryption is off when KEY_ENABLE in the info evaluates false, or when the system-wide
    // disable flag is set and the info does not set KEY_ENABLE, so an explicit KEY_ENABLE
    // overrides the system flag.
    if( (SysProps.IBUS_SERVER_KEY_DISABLE.getBoolean() && !KEY_ENABLE.isSet( info )) || !KEY_ENABLE.getBoolean( info ) )
    {
      log.info( "As per configuration, disable encryption management." );
      return new SrvKeyMgmt();
    }

    File pub = KEY_PUBLIC_KEY_FILE.getFile( info );
    File prv = KEY_PRIVATE_KEY_FILE.getFile( info );
    try
    {
      KeyPair pair = new KeyMgmt( log ).getKeyPair( info, pub, prv );
      return new SrvKeyMgmt( pair );

    }
    catch( Exception e )
    {
      // Key loading failures are rethrown unchecked, so creation fails instead of falling back to
      // a disabled instance.
      throw ExceptionUtils.asRuntime( e );
    }
  }
  
  protected SrvKeyMgmt()
  {
    // A null pair is how the disabled state is represented: both myPair and codec stay null.
    this( (KeyPair)null );
  }
  
  protected SrvKeyMgmt( PublicKey pub, PrivateKey prv )
  {
    this( new KeyPair( pub, prv ) );
  }
  
  protected SrvKeyMgmt( KeyPair pair )
  {
    if( pair == null )
    {
      this.myPair = null;
      this.codec = null;
    }
    else
    {
      this.myPair = pair;
      // The codec holds both keys, and the decode calls below go through it.
      this.codec = new AsymetricCodec( myPair.getPrivate(), myPair.getPublic() );
    }
  }
  
  public boolean isEnabled()
  {
    return codec != null;
  }
    
  public String getAlgorithm()
  {
    if( !isEnabled() )
      return null;
    
    return myPair.getPublic().getAlgorithm();
  }
  
  public PublicKey getPublicKey()
  {
    if( !isEnabled() )
      return null;
    return myPair.getPublic();
  }
  
  private byte[] createCookie()
  {
    byte[] cookie = new byte[16];
    SALT.nextBytes( cookie );
    return cookie;
  }
  
  /**
   * A session is encrypted only when the client supplied both an algorithm and key bytes and this
   * server is enabled, and each such session gets a fresh cookie. Every other combination yields a
   * plain session, with a log line when client and server disagree.
   */
  public synchronized SessionKeyMgmt create( ClientSession session, String algo, byte[] pubKey ) throws Exception 
  {
    final SessionKeyMgmt sKey;
    if( algo != null && pubKey != null ) 
    {
      if( this.isEnabled() ) 
      {
        sKey = new SessionKeyMgmt( this, session, AsymetricUtils.loadPublicKey( algo, pubKey ), createCookie() );
      }
      else
      {
        log.info( "Client %s supports encryption, but server encryption not enabled: ignoring.", session );
        sKey = new SessionKeyMgmt( this, session );
      }
    }
    else
    {
      if( this.isEnabled() )
        log.info( "Client %s does not supports encryption: allowing it to provide unencrypted passwords.", session );
      sKey = new SessionKeyMgmt( this, session );
    }
    
    return sKey;
  }
  
  public SessionKeyMgmt create( ClientSession session, Map<String,Object> map ) throws Exception
  {
    if( map == null )
      return new SessionKeyMgmt( this, session );

    // The client's offer is read from the login map as a String algorithm and a byte[] key. If
    // either is absent, the session is plain.
    return create( session, (String)map.get( "crypt.pubkey.algo" ), (byte[])map.get( "crypt.pubkey" ) );
  }
  
  public byte[] decryptPwd( String password ) throws Exception
  {
    // The password text is Base64 of the ciphertext: its UTF-8 bytes are decoded, then decrypted
    // with the server codec.
    return decryptFromRemote( Base64.decode( password.getBytes( ENCODING ) ) );
  }

  public byte[] decryptFromRemote( byte[] data ) throws Exception
  {
    return codec.decode( data );
  }
  
  public String decryptString( byte[] data ) throws Exception
  {
    return new String( codec.decode( data ), ENCODING );
  }
  
  public static class SessionKeyMgmt 
  {
    private final SrvKeyMgmt srv;
    private final ClientSession session;
    private final AsymetricCodec codec;
    private final byte[] sessionCookie;
    private final byte[] cryptedCookie;
    
    protected SessionKeyMgmt( SrvKeyMgmt srv, ClientSession session ) throws Exception 
    {
      this( srv, session, null, null );
    }
    
    protected SessionKeyMgmt( SrvKeyMgmt srv, ClientSession session, PublicKey key, byte[] cookie ) throws Exception
    {
      this.session = session;
      this.srv = srv;
      if( key == null )
      {
        this.codec = null;
        this.sessionCookie = null;
        this.cryptedCookie = null;
      }
      else
      {
        // Only the client public key is present, so this codec can encrypt toward the client but
        // has no private key to decrypt with.
        this.codec = new AsymetricCodec( null, key );
        this.sessionCookie = cookie;
        this.cryptedCookie = codec.encode( this.sessionCookie );
      }
    }
    
    public boolean isEnabled()
    {
      return codec != null;
    }
    
    public String checkPwd( byte[] pwd ) throws Exception
    {
      if( this.isEnabled() ) 
      {
        // Decrypted bytes must start with this session's cookie. For example, 20 decrypted bytes
        // give a 16-byte cookie check followed by a 4-byte UTF-8 password.
        for( int i = 0; i < sessionCookie.length; i++ ) 
        {
          if (pwd[i] != sessionCookie[i]) 
            throw new RuntimeException( "Invalid cookie: encryption failed between client and server." );
        }
        pwd = Arrays.copyOfRange( pwd, sessionCookie.length, pwd.length );
      }
      return new String( pwd, ENCODING );
    }
    
    public byte[] getCryptedCookie()
    {
      return cryptedCookie;
    }
    
    public byte[] getCookie()
    {
      return sessionCookie;
    } 
    
    public byte[] encryptToRemote( byte[] data ) throws Exception
    {
      if( !this.isEnabled() )
        return data;
      
      return codec.encode( data );
    }
    
    public AsymetricCodec getCodec()
    {
      return codec;
    }
    
    public Map<String,Object> decryptMap( Map<String,Object> map )
    {
      // Both server and session must be enabled. Otherwise the map is returned as given, and
      // passwords stay as the client sent them.
      if( !srv.isEnabled() || !this.isEnabled() )
      {
        if( log.isDebugEnabled() ) 
          log.debug( "Encryption disabled for %s: returning raw properties %s", session, map.keySet() );
        return map;
      }
      
      // Keys are copied to an array first because the loop replaces entries while walking them.
      for( Object key : map.keySet().toArray( Empty.OBJECT_ARRAY ) )
      {
        if( key instanceof String )
        {
          final String k = (String)key;
          
          if( PASSWORD.matcher( k ).matches() )
          {
            final Object val = map.get( key );
            if( val instanceof String )
            {
              try
              {
                byte[] decrypted = srv.decryptPwd( (String)val );
                map.put( k, checkPwd( decrypted ) );
              }
              catch( Exception e )
              {
                // On failure the entry keeps its encrypted value, and the remaining keys are still
                // processed.
                log.error( e, "Unable to decrypt password '%s': %s", k, e.getMessage() );
                if( log.isDebugEnabled() )
                  log.debug( "Unable to decrypt password '%s'", k );
              }
            }
          }
        }
      }
      
      if( log.isDebugEnabled() ) 
        log.debug( "Decrypted passwords for %s: returning properties %s", session, map.keySet() );
      return map;
    }
    
   }

}
