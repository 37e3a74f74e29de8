package cl.solnoria.conector.dao;

import cl.solnoria.conector.ClienteMQ;
import cl.solnoria.conector.conException;

/**
 * Partial implementation of DAO using the MQConector to send an XML message
 */
public class DAOImpl implements MQDaoInterface {

  /**
   * Executes the service through the MQ connector.
   * 
   * @exception conException
   *              thrown if the connection to the queue manager fails
   */
  public String getService(String serviceName, String input) throws conException {

    // Each call opens its own connector. If the connection fails, it throws conException with the
    // connector's error code and message. Otherwise it disconnects after execute returns.
    ClienteMQ conector = new ClienteMQ();
    String respuesta = null;
    boolean isConnected = false;
    
    isConnected =conector.connectQManager();
    
    if (isConnected ) {
      respuesta = conector.execute(serviceName,input);
      conector.disconnect();
    }else
        throw new conException(serviceName,conector.getErrorCode(),conector.getErrorMsg());

    return respuesta;
  }

}
