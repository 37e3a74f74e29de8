/*
 * Stand-in, not IBM's class: it takes the place of MQQueueManager on the test classpath, with only
 * the members that ClienteMQ calls, and reaches the stand-in queue manager (standin.GestorColas)
 * over a socket at MQEnvironment.hostname and MQEnvironment.port. Every other com.ibm.mq class is
 * IBM's own, from allclient.
 */
package com.ibm.mq;

import com.ibm.mq.constants.CMQC;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

public class MQQueueManager {
  private Socket socket;
  private ObjectOutputStream out;
  private ObjectInputStream in;

  public MQQueueManager(String queueManagerName) throws MQException {
    try {
      socket = new Socket(MQEnvironment.hostname, MQEnvironment.port);
      out = new ObjectOutputStream(socket.getOutputStream());
      out.flush();
      in = new ObjectInputStream(socket.getInputStream());
    } catch (IOException ex) {
      throw new MQException(CMQC.MQCC_FAILED, CMQC.MQRC_HOST_NOT_AVAILABLE, this);
    }
    try {
      call(new Object[] {"CONNECT", queueManagerName});
    } catch (MQException ex) {
      disconnect();
      throw ex;
    }
  }

  public MQQueue accessQueue(String queueName, int openOptions, String queueManagerName, String dynamicQueueName, String alternateUserId) throws MQException {
    return new MQQueue(this, queueName);
  }

  public void disconnect() throws MQException {
    try {
      socket.close();
    } catch (IOException ex) {
      throw new MQException(CMQC.MQCC_FAILED, CMQC.MQRC_CONNECTION_BROKEN, this);
    }
  }

  /** Sends one request to the queue manager; an Integer answer is the reason code of a failure. */
  synchronized Object call(Object[] request) throws MQException {
    Object answer;
    try {
      out.writeObject(request);
      out.flush();
      out.reset();
      answer = in.readObject();
    } catch (IOException | ClassNotFoundException ex) {
      throw new MQException(CMQC.MQCC_FAILED, CMQC.MQRC_CONNECTION_BROKEN, this);
    }
    if (answer instanceof Integer)
      throw new MQException(CMQC.MQCC_FAILED, ((Integer) answer).intValue(), this);
    return answer;
  }
}
