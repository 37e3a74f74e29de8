/*
 * Calls service CRC400 with input 20041123 through the factory's default DAO, printing the reply
 * or, on conException, its stack trace.
 */
package cl.solnoria.conector.dao;

import cl.solnoria.conector.conException;

public class TestDAO {

  static DAOFactory factory = null;

  public static void main(String[] args) {

    MQDaoInterface dao = null;

    factory = DAOFactory.singlton();
    dao = factory.newInstance();
    try {
        System.out.println("respuesta CRC400 : "+dao.getService("CRC400","20041123"));
    } catch (conException e1) {
        e1.printStackTrace();
    }
  }
}
