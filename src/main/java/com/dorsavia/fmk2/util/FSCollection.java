/*
 * Stores objects of one spec type as XML files, one subdirectory per ID under dir, each holding a
 * single file named after the spec. It is set up with fluent setters after construction. Reads
 * parse the file into a Config and build the object through the constructor function, or else the
 * impl class. Writes go through upsert, which stores the XML from toXml or from a Config. Inserts,
 * updates and deletes are reported through events, which does nothing until one is set. Parsing
 * and storing synchronize on the collection.
 */
package com.dorsavia.fmk2.util;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.Property;
import com.dorsavia.fmk2.util.cfg.PropertyCodec;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.fmk2.util.evt.FireListEvents;
import com.dorsavia.io.Files;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.timer.ll.LLTimer;
import com.dorsavia.util.ExceptionUtils;
import com.dorsavia.util.ReflectUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.LinkOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * useful to store infrequently modified objects (mostly configuration ones) in the file system<br>
 * it provides persistence (config files), notifications & caching for the objects stored 
 * of a given spec in the file system
 */
public class FSCollection<T> implements FSCollectionIfc<T> {
  
  /** Regular expression for valid IDs: anything that consists of word characters (letters, digits, _) or - */
  private static final Pattern DEFAULT_REGEX = Pattern.compile("[\\w\\-]+");
  
  private static final Log log = Logging.get(FSCollection.class);
  /**
   * Root directory; each ID names a subdirectory directly inside it.
   */
  private final File dir;
  private Schema schema;
  private final Class<? super T> spec;
  private Class<? extends T> impl;
  /**
   * When set, the ID is written into each config under this property and read back by getId;
   * cached() refuses to work without it.
   */
  private Property<?> idField;
  /**
   * Set lazily by file() to the spec's simple name in lower case plus .xml, e.g. spec Printer
   * gives printer.xml.
   */
  private String fileName;
  private FireListEvents events = FireListEvents.DUMMY;
  private final Function<? super T, String> toXml;
  private BiFunction<File, Config, T> constructor;
  private String rootTag;
  private String unknownMessage;
  private String name;
  private Pattern validIdRegex = DEFAULT_REGEX;
  private Function<T, Config> asConfigFunc;
  private Function<T, T> cloneFunc;
  private boolean readOnly;
  /**
   * When true, fixCase swaps returned files for their real path on disk.
   */
  private boolean caseResilient;
  private boolean freezeConfigs;
  /**
   * Applied only by add and addFromConfig(String, Config); lookups such as get or hasItem use the
   * ID exactly as given.
   */
  private Function<String, String> idNormalizer = (id) -> id;
  /**
   * Returns null by default, so parsed configs get a null codec unless codec() was called.
   */
  private Supplier<PropertyCodec> codecSupplier = () -> null;

  public FSCollection<T> name(String name) {
    this.name = name;
    return this;
  }
  public FSCollection<T> idField(Property<?> idField) {
    this.idField = idField;
    return this;
  }
  public FSCollection<T> codec(Supplier<PropertyCodec> supplier) {
    this.codecSupplier = supplier;
    return this;
  }
  public FSCollection<T> asConfigFunc(Function<T, Config> asConfig) {
    this.asConfigFunc = asConfig;
    return this;
  }
  public FSCollection<T> readOnly(boolean readOnly) {
    this.readOnly = readOnly;
    return this;
  }
  /**
   * Ready-made normalizers that pass the ID through Files.safeFile and then change its case.
   */
  public static final Function<String, String> SAFE_UPPER = (id) -> Files.safeFile(id).toUpperCase();
  public static final Function<String, String> SAFE_LOWER = (id) -> Files.safeFile(id).toLowerCase();
  public FSCollection<T> idNormalizer(Function<String, String> idNormalizer) {
    this.idNormalizer = idNormalizer;
    return this;
  }
  /**
   * Called before writes and by genId, so a read-only collection also refuses to generate IDs.
   */
  public void checkReadOnly() {
    if (readOnly) 
      throw new IllegalStateException("Collection is read-only");
  }
  public FSCollection<T> cloneFunc(Function<T, T> cloneFunc) {
    this.cloneFunc = cloneFunc;
    return this;
  }
  public FSCollection<T> rootTag(String rootTag) {
    this.rootTag = rootTag;
    return this;
  }
  public FSCollection<T> schema(Schema schema) {
    this.schema = schema;
    return this;
  }

  @Override
    public FSCollection<T> constructor(BiFunction<File, Config, T> constructor) {
    this.constructor = constructor;
    return this;
  }

  public FSCollection<T> impl(Class<? extends T> impl) {
    this.impl = impl;
    return this;
  }

  @Override
  public FSCollection<T> events(FireListEvents events) {
    this.events = events;
    return this;
  }
  
  @Override
  public FireListEvents events() {
    return events;
  }

  public FSCollection<T> fileName(String fileName) {
    this.fileName = fileName;
    return this;
  }

  public FSCollection<T> caseResilient(boolean caseResilient) {
    this.caseResilient = caseResilient;
    return this;
  }

  public FSCollection(File dir, Class<? super T> spec, Function<? super T, String> toXml) {
    this.dir = dir;
    this.spec = spec;
    this.toXml = toXml;

    // Default root tag; fileName stays null until the first call to file().
    rootTag = spec.getSimpleName().intern();
    
    if (log.isDebugEnabled())
      log.debug("Created FSCollection<%s> in %s", rootTag, dir);
  }

  @Override
  public T add(String id, T obj) {
    // Normalizing first means the duplicate and regex checks below see the same ID that names the
    // directory.
    id = idNormalizer.apply(id);
    checkReadOnly();
    checkDontHave(id);
    checkIdValid(id); // caution: throws RuntimeException
    upsert(id, obj);
    // The event carries the object that was passed in, not one rebuilt from the stored file.
    events.fireInsert(spec, obj);
    log.info("Added %s", obj);
    return obj;
  }

  @Override
  public T addFromConfig(Config cfg) {
    // Without idField a new numeric ID is generated; with it, the config's own ID value is used
    // when present, and a new one otherwise.
    if (idField == null)
      return addFromConfig(getNewId(), cfg);
    else {
      String id = cfg.getString(idField.getName());
      return addFromConfig(id != null ? id : getNewId(), cfg);
    }
  }  

  @Override
  public T patchWithConfig(String id, Config cfg) {
    checkReadOnly();
    checkHave(id);
    
    // Puts the target ID into cfg, so dumping cfg into the stored config below keeps that ID.
    if (idField != null)
      idField.set(cfg, id);
    
    Config existing = getConfig(id);
    // A merge: stored keys that are absent from cfg keep their values, then the merged config is
    // written and a fresh object is built from it.
    cfg.dumpInto(existing);
    File file = upsert(id, existing.toXML(getRootTag()));
    T obj = construct(file, existing);
    events.fireUpdate(spec, obj);
    return obj;
  }
  
  @Override
  public T replaceWithConfig(String id, Config cfg) {
    checkReadOnly();
    checkHave(id);
    
    if (idField != null)
      idField.set(cfg, id);

    // Unlike patchWithConfig, the stored content is replaced by cfg as a whole.
    File file = upsert(id, cfg.toXML(getRootTag()));
    T obj = construct(file, cfg);
    events.fireUpdate(spec, obj);
    return obj;
  }

  @Override
  public T addFromConfig(String id, Config cfg) {
    id = idNormalizer.apply(id);
    
    checkReadOnly();
    checkDontHave(id);
    checkIdValid(id); // caution: throws RuntimeException
    
    if (idField != null)
      idField.set(cfg, id);

    // Passing true creates the ID directory so the file can be saved into it.
    File file = file(id, true);
    cfg.setSchema(schema);
    cfg.setName(getRootTag());
    // Locks the same monitor as upsert and the parsing in get, so a save does not interleave with
    // those.
    synchronized (this) {
      cfg.saveAsXml(file);
    }
    T obj = construct(file, cfg);
    events.fireInsert(spec, obj);
    return obj;
  }

  private void checkDontHave(String id) {
    if (hasItem(id))
      throw new IllegalArgumentException("Already have " + getRootTag() + " with ID " + id);
  }
  
  private void checkHave(String id) {
    // The message is prefixed with name when set, e.g. name "printers", ID 7 and root tag Printer
    // give "printers: Unknown Printer: 7".
    if (!hasItem(id))
      throw new NoSuchElementException((name != null ? name + ": " : "") + "Unknown " + getRootTag() + ": " + id);
  }

  private String getRootTag() {
    return rootTag != null ? rootTag : spec.getSimpleName();
  }
  
  private File upsert(String id, T obj) {
    return upsert(id, toXml.apply(obj));
  }

  /**
   * Creates the directory if needed and overwrites the whole file; String.getBytes uses the
   * platform default charset, and an IOException is rethrown as RuntimeException.
   */
  private synchronized File upsert(String id, String xml) {
    checkReadOnly();
    File file = file(id, true);
    try {
      Files.store(file, xml.getBytes());
      return file;
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The path is dir/id/fileName, e.g. dir /data, ID 3 and spec Printer give /data/3/printer.xml;
   * create makes the directory but never the file.
   */
  private File file(String id, boolean create) {
    if (fileName == null)
      this.fileName = (spec.getSimpleName().toLowerCase() + ".xml").intern();

    File objDir = new File(dir, id);
    if (create)
      objDir.mkdirs();
    return fixCase(new File(objDir, fileName));
  }

  @Override
  public boolean hasItem(String id) {
    // Null IDs, or IDs containing .., / or \, count as absent without touching the disk; otherwise
    // an item exists only when its XML file exists, not just its directory.
    if (!isIdFSValid(id))
      return false;
    else
      return file(id, false).exists();
  }

  @Override
  public T get(String id) {
    return get(id, true);
  }
  
  public  File idToFile(String id) {
    return file(id, false);
  }
  
  @Override
  public T get(String id, boolean strict) {
    // With strict false a missing item gives null; with strict true the error is logged with every
    // available ID before the exception is thrown.
    if (!hasItem(id)) {
      if (strict) {
        String m = getUnknownMessage(id);
        NoSuchElementException e = new NoSuchElementException(m);
        log.error("%s. Available: %s ", m, getAllIds());
        throw e;
      }
      else
        return null;
    }
    File file = idToFile(id);
    Config cfg;
    // Parse failures of an existing file always throw, whatever strict is.
    synchronized (this) {
      try {
        cfg = Configs.parseXml(file);
        cfg.setCodec(codecSupplier.get());
        cfg.setSchema(schema);
      }
      catch (Exception e) {
        throw new IllegalStateException("Could not parse file " + file, e);
      }
    }
    file = fixCase(file);
    cfg.setName(rootTag);
    // Only objects from get get a frozen config; getConfig always returns an unfrozen one.
    if (freezeConfigs)  cfg.freeze();
    return construct(file, cfg);
  }
  /**
   * If resolution fails, for instance because the file does not exist yet, a warning is logged and
   * the path is returned unchanged.
   */
  private File fixCase(File file) {
    if (caseResilient) {
      try {
        file = file.toPath().toRealPath(LinkOption.NOFOLLOW_LINKS).toFile();
      }
      catch (IOException e) {
        log.warn("Unable to canonicalize file " + file, e);
      }
    }
    return file;
  }
  
  private String getUnknownMessage(String id) {
    if (unknownMessage == null)
      return  "Unknown " + getRootTag() + " ID: " + id;
    else
      return unknownMessage + ": " + id;
  }

  public FSCollection<T> unknownMessage(String unknownMessage) {
    this.unknownMessage = unknownMessage;
    return this;
  }
  @Override
  public synchronized Config getConfig(String id) {
    checkHave(id);
    File file = idToFile(id);
    Config cfg;
    cfg = Configs.parseXml(file);
    cfg.setCodec(codecSupplier.get());
    cfg.setName(rootTag);
    cfg.setSchema(schema);
    return cfg;
  }

  protected T construct(String id, Config cfg) {
    return construct(file(id, true), cfg);
  }

  /**
   * The constructor function takes priority over impl; if neither is set, nothing can be built and
   * this throws.
   */
  protected T construct(File file, Config cfg) {
    if (log.isDebugEnabled()) {
      log.debug("Constructing %s from %s", spec.getSimpleName(), file);
    }
    
    if (constructor != null) {
      return constructor.apply(file, cfg);
    }
    else if(impl != null) {
      return ReflectUtils.construct3(impl, cfg);
    }
    else {
      throw new IllegalArgumentException("Either constructor or impl must be specified in FSCollection");
    }
  }

  @Override
  public void update(String id, T obj) {
    // Only existing items can be updated; the read-only check happens inside upsert.
    checkHave(id);
    upsert(id, obj);
    events.fireUpdate(spec, obj);
    log.info("Updated %s", obj);
  }

  @Override
  public T remove(String id) {
    checkReadOnly();
    // The strict get throws for a missing or unreadable item, and it loads the object first so it
    // can go into the delete event once the directory is gone.
    T obj = get(id);
    // The whole ID directory is removed, including any files besides the XML.
    File objDir = new File(dir, id);
    if (!objDir.exists())
      throw new IllegalArgumentException("Not found: " + id);
    try {
      Files.deleteRecursively(objDir);
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
    events.fireDelete(spec, obj);
    return obj;
  }

  private boolean isIdFSValid(String id) {
    // Rejecting these keeps each ID a single entry directly under dir.
    return id != null
        && !id.contains("..")
        && !id.contains("/")
        && !id.contains("\\")
        ;
  }
  
  @Override
  public Stream<T> streamAll() {
    // IDs are sorted as strings, e.g. "10" before "2", and each one is loaded with a strict get.
    return getAllIds().stream().sorted().map(this::get);
  }

  @Override
  public Collection<T> getAll() {
    return streamAll().collect(Collectors.toList());
  }
  
  @Override
  public Collection<Config> getAllConfigs() {
    // Each parsed config is cloned before it is returned.
    return getAllIds().stream().map(this::getConfig).map(Config::clone).collect(Collectors.toList());
  }

  @Override
  public Collection<String> getAllIds() {
    ArrayList<String> res = new ArrayList<>();
    // A missing dir makes list() return null, which yields an empty result; entries lacking the
    // XML file, such as .idgen, are skipped.
    String[] files = dir.list();
    if (files != null) {
      for (String id : files) {
        File file = file(id, false);
        if (file.exists())
          res.add(id); 
      }
    }
    return res;
  }

  @Override
  public String getNewId() {
    return Integer.toString(genId());
  }

  /**
   * Starts one after the number stored in .idgen, or at 1, skips IDs whose directory exists, then
   * stores the choice. E.g. .idgen holds 4 and directories 5 and 6 exist: this returns 7 and
   * writes 7. The directory itself is not created here.
   */
  @Override
  public synchronized int genId() {
    checkReadOnly();
    try {
      int id = 1;
      dir.mkdirs();
      File cache = new File(dir, ".idgen");
      if (cache.exists())
        id = 1 + Integer.parseInt(readString(cache).trim());
      while (new File(dir, Integer.toString(id)).exists())
        id++;
      writeString(cache, Integer.toString(id));
      return id;
    }
    catch (Exception ex) {
      throw ExceptionUtils.asRuntime(ex);
    }
  }

  @Override
  public T addOrUpdate(String id, Config config) {
    checkReadOnly();
    if (idField != null)
      idField.set(config, id);
    // A new item goes through addFromConfig(config); without idField the given id is not used
    // there and a fresh one is generated.
    if (!hasItem(id)) {
      checkIdValid(id);
      return addFromConfig(config);
    }
    else {
      Config old = getConfig(id);
      File file = file(id, true);
      // The file is rewritten only when the config differs from the stored one, but an update
      // event fires either way.
      if (!Objects.equals(config, old)) {
        upsert(id, config.toXML(rootTag));
      }
      T res = construct(file, config);
      events.fireUpdate(spec, res);
      return res;
    }
  }

  private void checkIdValid(String id) {
    // The message names idField when it is set, otherwise just "ID".
    if (!validIdRegex.matcher(id).matches())
      throw new RuntimeException("Invalid " + (idField == null ? "ID" : idField) + ": '" + id + "' regex=" + validIdRegex.pattern());
  }

  /**
   * Decodes with the platform default charset, matching the bytes written by writeString.
   */
  private static String readString(File cache) throws IOException {
    try (InputStream in = Files.open(cache)) {
      return new String(Files.readFully(in));
    }
  }

  private static void writeString(File file, String val) throws IOException {
    Files.store(file, val.getBytes());
  }

  @Override
  public File getDir() {
    return dir;
  }

  @Override
  public boolean isIDValid(String name) {
    return validIdRegex.matcher(name).matches();
  }

  /**
   * This class keeps no cache, so both invalidate methods do nothing.
   */
  @Override
  public void invalidate() { }
  
  @Override
  public void invalidate(String id) { }  

  @Override
  public FSCollection<T> validIdRegex(Pattern validIdRegex) {
    this.validIdRegex = validIdRegex;
    return this;
  }

  /**
   * Uses cloneFunc when set; otherwise it round-trips the object through a cloned Config and
   * construct, which also creates the ID directory.
   */
  T clone(String id, T obj) {
    if (cloneFunc != null)
      return cloneFunc.apply(obj);
    else
      return construct(file(id, true), asConfig(obj).clone());
  }

  Config asConfig(T obj) {
    if (asConfigFunc != null)
      return asConfigFunc.apply(obj);
    else {
      // Without asConfigFunc, the Config is rebuilt by parsing the object's own XML from toXml.
      Config cfg = Configs.parseXmlString(toXml.apply(obj));
      cfg.setCodec(codecSupplier.get());
      cfg.setSchema(schema);
      return cfg;
    }
  }
  
  /** If true, configurations of objects returned by get are frozen */
  @Override
  public FSCollectionIfc<T> freezeConfigs(boolean freeze) {
    freezeConfigs = freeze;
    return this;
  }
  
  public String getId(T obj) {
    return getId(asConfig(obj));
  }
  
  /**
   * Requires idField to be set.
   */
  public String getId(Config cfg) {
    return idField.getString(cfg);
  }

  public FSCollectionIfc<T> cached() {
    // A period of 0 means no invalidation period is set on the cache.
    return cached(null,0,null);
  }

  public FSCollectionIfc<T> cached(LLTimer timer, long invalidationPeriod, TimeUnit unit) {
    // The cache needs idField, which is why a collection without it cannot be cached.
    if (idField == null)
      throw new IllegalStateException("idField must be set to create a cache");
    FSCollectionCache<T> cache = new FSCollectionCache<>(this);
    if (invalidationPeriod > 0) {      
      cache.setInvalidationPeriod(timer, invalidationPeriod, unit);
    }
    return cache;
  }
  
  public Class<? super T> getSpec() {
    return spec;
  }
  
}
