package com.dorsavia.ibus.srv.publisher;

import com.dorsavia.ibus.methods.ReceiveMethods;

/**
 * Server-side publisher for one topic. In DefaultTopicPublisher, subscribing the same receiver
 * twice has no effect, and a failure in one receiver does not stop delivery to the others.
 * publishFrame expects frames that start with the 4-byte split header, as received.
 */
public interface SPTopicPublisher extends TopicPublisher {

  /**
   * Publishes to a topic.
   * Only subscribed publishers will receive the message.
   * @param from originating address
   * @param msg the bytes to send
   * @param off message offset
   * @param len message length
   * @param flush if true, packet is sent at the end of this call. Otherwise we wait for
   *              {@link #publish(byte[], int, int)} or {@link #publishFrame(byte[], int, int, boolean)}
   *              Note that this call might be ignored if multicast enabled.
   *
   */
  public void publish(int from, byte[] msg, int off, int len, boolean flush);


  /**
   * Publishes to a topic a raw frame.
   * Only subscribed publishers will receive the message.
   * <strong>Only send a frame which was received by the subscribed,
   * if not active subscribers will receive duplicate messages</strong>
   * @param frame the content to publish
   * @param off the offset in
   * @param len the length of the frame
   * @param flush if true, packet is sent at the end of this call. Otherwise we wait for
   *              {@link #publish(byte[], int, int)} or {@link #publishFrame(byte[], int, int, boolean)}
   *              Note that this call might be ignored if multicast enabled.
   *
   */
  public void publishFrame(byte[] frame, int off, int len, boolean flush);

  /**
   * Subscribes a ReceiverMethods to that listener.
   * @param listener the listener to subscribe
   */
  public void subscribe(ReceiveMethods listener);

  /**
   * Unsubscribes the ReceiverMethods to that listener.
   * @param listener the listener to unsubscribe
   */
  public void unsubscribe(ReceiveMethods listener);

  /**
   * Number of current subscription for this topic.
   * @return the number of subscriptions
   */
  public int getListenerCount();

  /**
   * Publish topic to a specific peer.
   * @param client the peer
   * @param msg the message
   * @param off the offset in message array
   * @param len the length of the message
   */
  public void publishToPeer(ReceiveMethods client, byte[] msg, int off, int len);
}
