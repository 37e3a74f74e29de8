package cl.solnoria.conector.dao;

import cl.solnoria.conector.conException;

/**
 * MQ Data Access Object interface
 */
public interface MQDaoInterface {
   /**
   * Executes the given service with the given input and returns the response
   */
  public String getService(String strService, String mensajeIn) throws conException;
}
