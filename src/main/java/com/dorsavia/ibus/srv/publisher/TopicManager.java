package com.dorsavia.ibus.srv.publisher;

import com.dorsavia.ibus.srv.ClientSession;
import com.dorsavia.ibus.srv.NameSpaceHelper;
import com.dorsavia.ibus.srv.Server;
import com.dorsavia.ibus.srv.ServerNameSpace;
import com.dorsavia.ibus.srv.ServerNameSpaceImpl;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.IntHashMap3;
import com.dorsavia.util.IntMap;

import java.util.Hashtable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Registry of topic publishers by numeric ID, and of namespaces by prefix and by ID. The topic ID
 * generator starts at 1 and increments before returning, so the first topic ID handed out is 2.
 */
public class TopicManager {

  private static final Log log = Logging.get(TopicManager.class);

  public final Server server; 
  
  private TopicPublisherFactory factory;

  private final ServerNameSpaceImpl defaultNameSpace;
  
  /**
   * Maps topic IDs to publisher instances.
   */
  private final ConcurrentMap<Integer, SPTopicPublisher> idMap = new ConcurrentHashMap<Integer, SPTopicPublisher>(1 << 16);

  /** Generates topic IDs for new topics. */
  private final AtomicInteger idGenerator = new AtomicInteger(1);

  /** Maps namespace prefixes to nspace objects. */
  private final Hashtable<String, ServerNameSpaceImpl> ns = new Hashtable<String, ServerNameSpaceImpl>(128);

  /** Maps namespace IDs to nspace objects. */
  private final IntMap<ServerNameSpaceImpl> nsId = new IntHashMap3<ServerNameSpaceImpl>(128);

  /** Objects that are used to inspect a topic for its implicit namespace. */
  private NameSpaceHelper[] nsHelpers = new NameSpaceHelper[0];

  /** Generates new namespace IDs. */
  private final AtomicInteger nsIdGenerator = new AtomicInteger();

  public TopicManager(Server server, TopicPublisherFactory factory) {
    this.server = server;
    this.factory = factory;
    // This runs before any other namespace can exist, so the default namespace with the empty
    // prefix always gets namespace ID 1.
    defaultNameSpace = getNameSpace("", true);
  }

  /**
   * Gets the topic info for the given topic of the given namespace.
   * 
   * @param ns namespace
   * @param topic topic name, prefixed with the namespace's prefix
   * @param create whether the publisher may be created if it does not exist yet
   * @return the topic info or null
   */
  public SPTopicPublisher getPublisher(ServerNameSpace ns, String topic, boolean create) {
    return normalizeNS(ns, topic).getPublisherForFullTopic(topic, create);
  }

  /**
   * Only a null or default namespace is resolved through the helpers. The first helper that
   * returns a namespace wins, and the topic must start with that namespace's prefix or a
   * RuntimeException is thrown. If no helper matches, the default namespace is used.
   */
  private ServerNameSpaceImpl normalizeNS(ServerNameSpace ns, String topic) {
    
    if(ns == null || ns.isDefault()) {
      for (NameSpaceHelper helper : nsHelpers) {
        ns = helper.getNameSpaceForTopic(topic);
        if (ns != null) {
          if (!topic.startsWith(ns.getPrefix())) {
            throw new RuntimeException(String.format("Topic '%s' not compatible with namespace '%s", topic,
                ns.getPrefix()));
          }

          break;
        }
      }
    }
    
    if (ns == null) {
      ns = defaultNameSpace;
    }
    
    // Callers must pass a ServerNameSpaceImpl, otherwise a ClassCastException is thrown here.
    return (ServerNameSpaceImpl)ns;
  }

  /**
   * Gets the topic publisher for the given topic ID.
   * 
   * @param topic numeric topic ID
   * @return topic info or null if not found
   */
  public SPTopicPublisher getPublisher(int topic) {
    SPTopicPublisher pub = idMap.get(topic);
    if(pub != null) {
      return pub;
    }

    // An unknown ID logs a warning on every lookup and yields null.
    log.warn("Unknown topicId: " + topic);
    return null;
  }

  public int getTopicId(ServerNameSpace ns, String topic, boolean create) {
    SPTopicPublisher publisher = getPublisher(ns, topic, create);
    // -1 means the topic does not exist and was not created.
    return (publisher != null) ? publisher.getTopicId() : -1;
  }

  public int getTopicId(ServerNameSpace ns, String topic) {
    // Creation is requested, so a publisher is expected here; a null result would throw a
    // NullPointerException.
    return getPublisher(ns, topic, true).getTopicId();
  }

  /**
   * Gets the topic string of the given topic ID.
   * 
   * @param topicId numeric ID
   * @return the topic string or null if the topic ID is not known
   */
  public String getTopic(int topicId) {
    final SPTopicPublisher pub = idMap.get(topicId);
    return pub != null ? pub.getTopic() : null;
  }

  public void setFactory(TopicPublisherFactory factory) {
    this.factory = factory;
  }

  /**
   * Unsubscribes the given client from all topics.
   * 
   * @param client the client
   */
  public void unsubscribeAll(ClientSession client) {

    // Iterates a weakly consistent view, so publishers registered during the loop may or may not
    // be visited.
    for (SPTopicPublisher pub : idMap.values()) {
      pub.unsubscribe(client);
    }
  }

  /**
   * Synchronized so that two callers cannot create two namespaces for one prefix. A new namespace
   * is put in both maps before the lock is released.
   */
  public synchronized ServerNameSpaceImpl getNameSpace(String prefix, boolean create) {
    ServerNameSpaceImpl n = ns.get(prefix);

    if (n == null && create) {
      if (log.isDebugEnabled()) {
        log.debug("Creating namespace '%s'", prefix);
      }

      n = new ServerNameSpaceImpl(prefix, this, nsIdGenerator.incrementAndGet());
      ns.put(prefix, n);
      nsId.put(n.getId(), n);
    }

    return n;
  }

  /**
   * Unlike the lookup by prefix, an unknown ID throws instead of returning null.
   */
  public synchronized ServerNameSpaceImpl getNameSpace(int id) {
    ServerNameSpaceImpl ns = nsId.get(id);
    if (ns == null) {
      throw new RuntimeException("Unknown namespace ID: " + id);
    }

    return ns;
  }

  /**
   * Copy-on-write: normalizeNS iterates the array without locking. New helpers are appended, so
   * earlier helpers keep priority.
   */
  public synchronized void addNameSpaceHelper(NameSpaceHelper helper) {
    final NameSpaceHelper[] arr = new NameSpaceHelper[nsHelpers.length + 1];
    System.arraycopy(nsHelpers, 0, arr, 0, nsHelpers.length);
    arr[nsHelpers.length] = helper;
    nsHelpers = arr;
  }
  
  /**
   * This only reserves a number; nothing is added to idMap until registerPublisher is called.
   */
  public int generateTopicId() {
    return idGenerator.incrementAndGet();
  }

  public TopicPublisherFactory getFactory() {
    return factory;
  }
  
  public void registerPublisher(int topicId, SPTopicPublisher pub) {
    if(log.isDebugEnabled()) {
      log.debug("Register publisher %d (%s) of namespace '%s'", pub.getTopicId(), pub.getTopic(),
            pub.getNameSpace().getPrefix());
    }
    
    // putIfAbsent keeps the first publisher registered under an ID; a later one with the same ID
    // is silently ignored.
    idMap.putIfAbsent(topicId, pub);
  }
  
  public ServerNameSpaceImpl getDefaultNameSpace() {
    return defaultNameSpace;
  }

}
