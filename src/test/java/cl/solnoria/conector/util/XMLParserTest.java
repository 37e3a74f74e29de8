/*
 * Tests XMLParser: parsing from a string or a file, reading tag values and a configuration section
 * into a Hashtable, finding and editing nodes by tag and index, turning nodes back into text, and
 * the XMLParserException with code -1 that each failure gives.
 */
package cl.solnoria.conector.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.util.Hashtable;

import org.junit.Test;
import org.w3c.dom.Document;

public class XMLParserTest {

  private XMLParser parser = new XMLParser();

  @Test
  public void leeValoresYConfiguracion() throws Exception {
    Document doc = parser.LoadXML("<MWAS><Hdr><Servicio>CRC400</Servicio></Hdr><Datos>20041123</Datos></MWAS>");
    assertEquals("20041123", parser.getValue(doc, "Datos"));
    // A missing tag gives an empty string, not null or an error.
    assertEquals("", parser.getValue(doc, "Otro"));

    File archivo = File.createTempFile("config", ".xml");
    archivo.deleteOnExit();
    FileWriter w = new FileWriter(archivo);
    w.write("<CONFIG><MQ><PORT>1414</PORT><!-- nota --><USERMQ/></MQ></CONFIG>");
    w.close();
    Hashtable config = parser.getConfig(parser.LoadXML(archivo), "MQ");
    // The comment inside MQ is not counted, only PORT and USERMQ, and the empty USERMQ maps to "".
    assertEquals(2, config.size());
    assertEquals("1414", config.get("PORT"));
    assertEquals("", config.get("USERMQ"));
  }

  @Test
  public void nodosPorIndiceYEdicion() throws Exception {
    Document doc = parser.LoadXML("<a><b>1</b><b>2</b><c/></a>");
    assertEquals(2, parser.getListNodes(doc, "b").getLength());
    assertEquals("2", parser.getNode(doc, "b", 1).getTextContent());
    // Index 2 is past the two b nodes, so the result is null rather than an exception.
    assertNull(parser.getNode(doc, "b", 2));
    parser.setNodeValue(parser.getNode(doc, "b", 0), "x");
    // Setting a value on an empty element gives it text, as the serialised document shows.
    parser.setNodeValue(parser.getNode(doc, "c", 0), "y");
    assertEquals("<b>x</b>", parser.XMLtoString(parser.getNode(doc, "b", 0)));
    assertEquals("<a><b>x</b><b>2</b><c>y</c></a>", parser.XMLtoString(doc));
  }

  @Test
  public void erroresDanCodigoMenosUno() throws Exception {
    Document doc = parser.LoadXML("<a/>");
    // Each case must throw: malformed XML, a missing file, a tag getListNodes cannot find (where
    // getValue would give ""), and a missing config section.
    for (int caso = 0; caso < 4; caso++) {
      try {
        if (caso == 0) parser.LoadXML("<a><b></a>");
        if (caso == 1) parser.LoadXML(new File("no-existe.xml"));
        if (caso == 2) parser.getListNodes(doc, "b");
        if (caso == 3) parser.getConfig(doc, "MQ");
        fail("caso " + caso);
      } catch (XMLParserException e) {
        assertEquals(-1, e.Code);
        if (caso == 2)
          assertEquals("<error><source>getListNodes(Document doc,String tagName)</source><code>-1</code>"
              + "<description>No se ha encontrado la etiqueta b</description></error>", e.toString());
      }
    }
  }
}
