package com.dorsavia.ibus.util;

import com.dorsavia.ibus.CltPI;
import com.dorsavia.ibus.KeyProvider;
import com.dorsavia.io.Files;
import com.dorsavia.logging.Log;
import com.dorsavia.util.appctx.AppContext;
import com.dorsavia.util.appctx.AppContextUtils;
import com.dorsavia.util.crypt.AsymetricUtils;

import java.io.File;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Properties;

/**
 * Utility to handle key management.
 */
public class KeyMgmt
   {
   private final Log log;

   public KeyMgmt(Log log) { this.log = log; }

   /**
    * Retrieve an enciphering key pair.
    * Can be provided by the caller.
    *
    * @return           Asymetric enciphering keypair, never null.
    */
   public KeyPair getKeyPair(Properties info, File pub, File  prv) throws Exception
      {
      // Sources are tried in order: AppContext provider, then key files, then generation. Key
      // files, when named, replace a pair from the context.
      KeyPair pair = null;

      // 1. Check AppContext
      AppContext ctx = AppContextUtils.extract(info,false);
      if (ctx!=null)
         {
         pair = fromContext(ctx);
         if (pair!=null) log.info("Using key pair found in AppContext: %s",AsymetricUtils.getFingerPrint(pair.getPublic().getEncoded()));
         }

      // 2. Load key file.
      if (pub!=null || prv!=null)
         {
         KeyPair filePair = fromFile(pub,prv);
         if (filePair!=null) pair = filePair;
         }

      // 3. Generate new key (according to properties)
      if (pair==null)
         {
         // Also reached when files were named but neither exists and no AppContext pair was
         // found.
         pair = generatePair(info);
         }

      // Save key files if required.
      if (pub!=null && prv!=null)
         {
         // With both paths given, the pair is always written, so a generated key is reused on the
         // next start. Loaded keys are rewritten unchanged.
         log.info("Saving private key to %s and public key to %s",prv,pub);
         Files.createEnclosingDir(pub);
         Files.createEnclosingDir(prv);
         AsymetricUtils.savePublicKey(pair.getPublic(),pub);
         AsymetricUtils.savePrivateKey(pair.getPrivate(),prv);
         }
      return pair;
      }

   /** @return Key from provided key file(s), if any, or null. */
   private KeyPair fromFile(File pub, File prv) throws Exception
      {
      assert pub!=null || prv!=null;

      // Giving only one of the two files is rejected; the message names the missing key setting.
      if (pub==null ^ prv==null)
         throw new IllegalArgumentException("You should provide both public and private key (missing "+ (pub==null?CltPI.KEY_PRIVATE_KEY_FILE:CltPI.KEY_PUBLIC_KEY_FILE));

      // Both files must exist, or neither. When neither exists, null lets the caller generate a
      // pair.
      if (pub.exists() ^ prv.exists())
         throw new IllegalArgumentException("You should provide both public and private key ("+ (pub.exists()? prv.getAbsolutePath():pub.getAbsolutePath()) +" does not exists)");

      if (pub.exists() && prv.exists())
         {
         PublicKey pbk = AsymetricUtils.loadPublicKey(pub);
         PrivateKey pvk = AsymetricUtils.loadPrivateKey(prv);
         log.info("Loaded %s key: %s",pbk.getAlgorithm(),AsymetricUtils.getFingerPrint(pbk.getEncoded()));
         return new KeyPair(pbk,pvk);
         }
      else return null;
      }

   /** @return Generates a new key pair according to properties. */
   private KeyPair generatePair(Properties info) throws Exception
      {
      String algo = CltPI.KEY_ASYMETRIC_ALGORITHM.getString(info);
      int size = CltPI.KEY_ASYMETRIC_SIZE.getInt(info);
      if (log.isDebugEnabled()) log.debug("No key provided: generating a new %s %d-bits key.",algo,size);
      long time = System.currentTimeMillis();
      KeyPair pair = AsymetricUtils.generateKeyPair(size,algo);
      log.info("Generated %s key: %s in %dms",algo,AsymetricUtils.getFingerPrint(pair.getPublic().getEncoded()),System.currentTimeMillis()-time);
      return pair;
      }

   /** @return Key pair from provider, if any */
   private KeyPair fromContext(AppContext ctx)
      {
      KeyProvider provider = ctx.getService(KeyProvider.class, false);
      // A missing provider and a provider with no pair both give null.
      return provider == null ? null : provider.getKeyPair();
      }

   }
