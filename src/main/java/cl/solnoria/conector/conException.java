/*
 * Checked exception that carries a service name, a numeric error code and a message as public
 * fields, which ClienteMQ fills from its error state.
 */
package cl.solnoria.conector;

/*
 * conException.java: Manejo de Excepciones conectores Middleware
 */

public class conException extends Exception {
  public int ErrorCode;
  public String ErrorMsg = null;
  public String Servicio = null;

  public conException(String srvco,int code,String msg) {
    ErrorCode = code;
    ErrorMsg = new String(msg);
    Servicio = new String(srvco);
  }
  /**
   * Puts all three fields in one text, each value in brackets.
   */
  public String toString() {
    return new StringBuffer(" Error Servicio \n Servicio name = [").append( Servicio ).append("] - Error code = [").append( ErrorCode ).append("] - Mensaje = [").append( ErrorMsg ).append("]").toString();
  }
}
