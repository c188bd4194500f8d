/*
 * Subscribes a client to a batch of topics within one namespace: topics arrive as known numeric
 * IDs and as names, the IDs of the named topics are sent back, then every topic is subscribed and
 * the namespace notified.
 */
package com.dorsavia.ibus.srv.sysreq;

import com.dorsavia.ibus.proto.Header;
import com.dorsavia.ibus.srv.ClientSession;
import com.dorsavia.ibus.srv.Server;
import com.dorsavia.ibus.srv.ServerNameSpaceImpl;
import com.dorsavia.ibus.srv.SysHandler;
import com.dorsavia.ibus.srv.publisher.SPTopicPublisher;
import com.dorsavia.ibus.srv.publisher.TopicPublisher;
import com.dorsavia.ibus.util.Buffer;
import com.dorsavia.io.BAIO;

public final class NameSpaceSubscribeRequest implements SysHandler  {
  
  private final Server srv;
  
  
  public NameSpaceSubscribeRequest(Server server) {
    srv = server;
  }

  
  @Override
  public void handle(int rqid, ClientSession clt, byte[] req, int off, int ln) throws Exception {
    // Payload after the leading byte: namespace ID, namespace prefix, ID count, name count, the
    // IDs as 4-byte ints, then the names; rd is the shared read cursor.
    final int[] rd = new int[]{off + 1};
    final int nsId = BAIO.readInt(req, rd);
    final String nsPrefix = BAIO.readString(req, rd);

    // get namespace by id, or by prefix if no id is given
    ServerNameSpaceImpl ns;
    // An ID of -1 selects lookup by prefix without creating the namespace, so ns can be null here.
    if (nsId != -1) {
      ns = srv.getNameSpace(nsId);
    } else {
      ns = srv.getNameSpace(nsPrefix, false);
    }

    // number of topic IDs
    final int nbTopicIds = BAIO.readInt(req, rd);
    // number of unknown topic names
    final int nbUnknown = BAIO.readInt(req, rd);
    // The sizes are checked in long so a huge ID count cannot overflow; each ID needs 4 bytes and
    // each name is counted as at least one, so 3 IDs and 2 names need 14 bytes left.
    if (nbTopicIds < 0 || nbUnknown < 0
        || (long) nbTopicIds * 4 + nbUnknown > (long) off + ln - rd[0]) {
      throw new IllegalArgumentException("Invalid topic counts: " + nbTopicIds + ", " + nbUnknown);
    }

    // IDs fill the first nbTopicIds slots and resolved names the rest, so the reply can start at
    // index nbTopicIds.
    final SPTopicPublisher[] topics = new SPTopicPublisher[nbTopicIds + nbUnknown];

    for (int i = 0; i < nbTopicIds; i++) {
      topics[i] = srv.getTopicPublisher(BAIO.readInt(req, rd));
    }
    
    for(int i = 0; i < nbUnknown; i++) {
      SPTopicPublisher pub;
      if (ns == null) {
        // unknown namespace: prefix the topic to get the absolute topic.
        pub = srv.getTopicPublisher(nsPrefix.concat(BAIO.readString(req, rd)));
      } else if (ns.isDefault()) {
        // no namespace -> absolute topic.
        pub = srv.getTopicPublisher(BAIO.readString(req, rd));
      } else {
        // namespace -> topic relative to NS.
        pub = ns.getTopicPublisher(BAIO.readString(req, rd));
      }
      
      topics[i + nbTopicIds] = pub;
    }
    
    //respond 
    final byte[] rep = Buffer.getBuffer(8 + nbUnknown * 4);
    final int len = encodeResponse(rep, ns, topics, nbTopicIds);
    // The reply is sent before any subscription is registered.
    clt.recv(Header.reply(rqid, 0, clt.getId(), false), rep, 0, len, true);
    
      
    // register client
    for (SPTopicPublisher topic : topics) {
      topic.subscribe(clt);
      srv.notifySubscription(true, topic, clt);
    }

    // notify namespace
    if (ns != null) {
      // The namespace hears of the subscriptions only after every topic has been subscribed, and
      // not at all when ns is null.
      ns.onSubscription(clt, topics);
    }
  }



  /**
   * Writes the namespace ID (-1 when ns is null), the count of topics from startIndex on and their
   * IDs; with ID 7, 5 topics and startIndex 3 it writes 7, 2 and two IDs, 16 bytes, within the
   * buffer of 8 plus 4 per name.
   */
  private int encodeResponse(byte[] buf, ServerNameSpaceImpl ns, TopicPublisher[] topics, int startIndex) {
    int len = 0;
    
    len += BAIO.writeInt((ns == null) ? -1 : ns.getId(), buf, len);
    len += BAIO.writeInt(topics.length - startIndex, buf, len);

    for (int i = startIndex; i < topics.length; i++) {
      len += BAIO.writeInt(topics[i].getTopicId(), buf, len);
    }
    
    return len;
  }

 
}
