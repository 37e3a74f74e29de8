/*
 * Stand-in, not IBM's class: it takes the place of MQQueue on the test classpath, with only the
 * members that ClienteMQ calls, and puts and gets through the stand-in MQQueueManager.
 */
package com.ibm.mq;

import java.io.IOException;

import standin.GestorColas.Mensaje;

public class MQQueue {
  private MQQueueManager queueManager;
  private String name;

  MQQueue(MQQueueManager queueManager, String name) {
    this.queueManager = queueManager;
    this.name = name;
  }

  /** Puts the message and writes the ID that the queue manager gave it back into message.messageId. */
  public void put(MQMessage message, MQPutMessageOptions pmo) throws MQException, IOException {
    Mensaje m = new Mensaje();
    m.datos = new byte[message.getMessageLength()];
    message.seek(0);
    message.readFully(m.datos);
    m.messageId = message.messageId;
    m.correlationId = message.correlationId;
    m.format = message.format;
    m.persistence = message.persistence;
    m.priority = message.priority;
    m.expiry = message.expiry;
    m.replyToQueueName = message.replyToQueueName;
    m.replyToQueueManagerName = message.replyToQueueManagerName;
    m.characterSet = message.characterSet;
    message.messageId = (byte[]) queueManager.call(new Object[] {"PUT", name, m});
  }

  /** Waits up to gmo.waitInterval for a message whose IDs match as gmo.matchOptions says. */
  public void get(MQMessage message, MQGetMessageOptions gmo) throws MQException, IOException {
    Mensaje m = (Mensaje) queueManager.call(new Object[] {"GET", name, gmo.matchOptions, message.messageId, message.correlationId, gmo.waitInterval});
    message.clearMessage();
    message.write(m.datos);
    message.seek(0);
    message.messageId = m.messageId;
    message.correlationId = m.correlationId;
    message.format = m.format;
    message.persistence = m.persistence;
    message.priority = m.priority;
    message.expiry = m.expiry;
    message.replyToQueueName = m.replyToQueueName;
    message.replyToQueueManagerName = m.replyToQueueManagerName;
    message.characterSet = m.characterSet;
  }

  public void close() {
  }
}
