/*
 * Fans each published message out to the receivers currently subscribed to one topic.
 * Subscriptions live in a HashSet guarded by the object lock and are copied into a volatile array
 * on every change. Publishing threads therefore iterate a snapshot without locking. A failure from
 * one receiver is logged and does not stop delivery to the others.
 */
package com.dorsavia.ibus.srv.publisher;

import com.dorsavia.ibus.methods.ReceiveMethods;
import com.dorsavia.ibus.proto.Header;
import com.dorsavia.ibus.srv.ServerNameSpace;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.util.HashSet;
import java.util.Set;

/**
 * Default implementation of {@link TopicPublisher} interface.
 */
public class DefaultTopicPublisher extends AbstractTopicPublisher implements TopicPublisher {

  private final static Log log = Logging.get(DefaultTopicPublisher.class);

  private final Set<ReceiveMethods> sessions = new HashSet<>();
  private final byte[] header;
  /**
   * Snapshot read by the publish methods. It is replaced whole by updateArray and never modified
   * in place.
   */
  private volatile ReceiveMethods[] array = new ReceiveMethods[0];
  private boolean frozen;

  public DefaultTopicPublisher(ServerNameSpace namespace, int topicId, String topic) {
    super( namespace, topic, topicId );
    // Fixed header with origin -1, built once and cloned, then shared by the publish overloads
    // that take no origin.
    header = Header.publish(-1,topicId).clone(); // use source = -1.
  }

  @Override
  public void publish(byte[] msg, int off, int len) {
    for(ReceiveMethods rm : array) {
      try {
        rm.recv(header,msg,off,len,true);
      } catch( Exception e ) { 
        if( log.isDebugEnabled() )
          log.debug( "Error while publishing message to "+rm+": "+e, e ); 
      }
    }
  }
  
  @Override
  public void publishToPeer(ReceiveMethods client, byte[] msg, int off, int len) {
    try {
      client.recv(header,msg,off,len,true);
    } catch( Exception e ) { 
      if( log.isDebugEnabled() )
        log.debug( "Error while publishing message to "+client+": "+e, e ); 
    }
  }

  @Override
  public void publish(byte[] msg) {
    publish(msg,0,msg.length);
  }

  @Override
  public void publish(int from, byte[] msg, int off, int len, boolean flush) {
    // Unlike the fixed header, this one is built per call so that it carries the caller's origin.
    final byte[] header = Header.publish( from, topicId );
    for(ReceiveMethods rm : array) {
      try {
        rm.recv(header,msg,off,len,flush);
      } catch( Exception e ) { 
        if( log.isDebugEnabled() )
          log.debug( "Error while publishing message to "+rm+": "+e, e ); 
      }
    }
  }

  @Override
  public void publishFrame( byte[] frame, int off, int len, boolean flush) {
    for(ReceiveMethods rm : array) {
      // For example, with off 0 and len 100, each receiver gets 96 bytes starting at index 4.
      try {
        // skip the 4-byte split header
        rm.receiveFrame(frame,off+4,len-4,flush,false);
      } 
      catch (Exception e) {
        log.error("Error while publishing message: "+e,e);
      }
    }
  }

  @Override
  public synchronized void subscribe(ReceiveMethods receiver) {
    // Once frozen, subscribe is silently ignored, while unsubscribe keeps working.
    if( !frozen )
    {
      if( log.isDebugEnabled() ) 
        log.debug( "Subscribing to %s: %s", this, receiver );
      
      // A duplicate receiver leaves the set unchanged, so the array is not rebuilt.
      if(sessions.add(receiver)) {
        updateArray();
      }
    }
  }

  @Override
  public synchronized void unsubscribe(ReceiveMethods receiver) {
    if(sessions.remove(receiver))
      updateArray();
  }

  /**
   * Freezes further subscription.
   * Active subscriptions will continue to work.
   */
  public void freeze(){
    this.frozen = true;
  }

  @Override
  public int getListenerCount() {
    return sessions.size();
  }

  private void updateArray() {
    this.array = sessions.toArray(new ReceiveMethods[0]);
  }

  public int size() {
    return array.length;
  }
}
