/*
 * Carries an XML parser error with a numeric code and the name of the failing method, and renders
 * them as a small XML fragment.
 */
package cl.solnoria.conector.util;

/**
 * Clase Exception para el manejo de los errores del Parser XML
 * 
 */
public class XMLParserException extends Exception
{
  public int Code = 0;
  public String Description;
  public String Source;
  
  public XMLParserException(String msg,int code,String _Source)
  {
    super(msg);
    Code = code;
    // Description holds the same text as the exception message; toString prints it in place of
    // getMessage.
    Description = new String(msg);
    Source      = new String(_Source);
  }

  public String toString()
  {
    return  new String("<error>"+
                        "<source>"+Source+"</source>" +
                        "<code>"+Code+"</code>" +
                        "<description>"+Description+"</description>" +
                       "</error>"
                      );
  }

}
