package cl.solnoria.conector.util;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Clase que facilita el trabajo con archivos XML
 * 
 */
public class XMLParser {

  public XMLParser() {
  }

  /**
   * Cargar XML a través de un String
   * 
   * @param xmlBuffer
   *          de tipo String
   * @return documento de tipo Document
   */
  public Document LoadXML(String xmlBuffer) throws XMLParserException {
    
    Document doc = null;

    // FactoryConfigurationError is not caught here, unlike in the File overload, so it reaches the
    // caller as an Error.
    try {
      // A null xmlBuffer makes StringReader throw NullPointerException, which is not wrapped.
      Reader reader = new StringReader(xmlBuffer);
      InputSource source = new InputSource(reader);

      DocumentBuilderFactory factory = 
      DocumentBuilderFactory.newInstance();
      // No resolver entidades externas
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      // The last feature name is specific to Apache Xerces. A parser that rejects any of these
      // makes setFeature throw ParserConfigurationException, which becomes XMLParserException.
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

    // Set up the DOM parser
      DocumentBuilder builder = factory.newDocumentBuilder();
      builder.isValidating();
      doc = builder.parse(source);
      
    } catch (SAXException ex) {
      throw new XMLParserException(ex.toString(), -1, "LoadXML(String xmlBuffer)");
    } catch (ParserConfigurationException ex) {
      throw new XMLParserException(ex.toString(), -1, "LoadXML(String xmlBuffer)");
    } catch (IOException ex) {
      throw new XMLParserException(ex.toString(), -1, "LoadXML(String xmlBuffer)");
    } 
    return doc;
  }

  /**
   * Cargar archivo XML a través de un File
   * 
   * @param xmlFile
   *          de tipo File
   * @return documento de tipo Document
   */
  public Document LoadXML(File xmlFile) throws XMLParserException {

    Document doc = null;

    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    try {
      // No resolver entidades externas
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

    // Set up the DOM parser
      DocumentBuilder builder = factory.newDocumentBuilder();
      builder.isValidating();
      doc = builder.parse(xmlFile);

    } catch (FactoryConfigurationError ex) {
      throw new XMLParserException(ex.toString(), -1, "LoadXML(File xmlFile)");
    } catch (SAXException ex) {
      throw new XMLParserException(ex.toString(), -1, "LoadXML(File xmlFile)");
    } catch (ParserConfigurationException ex) {
      throw new XMLParserException(ex.toString(), -1, "LoadXML(File xmlFile)");
    } catch (IOException ex) {
      throw new XMLParserException(ex.toString(), -1, "LoadXML(File xmlFile)");
    } 
    return doc;
  }

  /**
   * Obtener el contenido del nodo del documento XML
   * 
   * @param doc
   *          documento de tipo Document
   * @param tagName
   *          etiquta xml por la que se desea realizar la busqueda
   * @return valor del nodo de tipo String
   */
  public String getValue(Document doc, String tagName) {
    
    // Returns the value of the first child of the first matching element. Returns an empty string
    // when there is no match, no child, or the first child is an element, because its null value
    // makes new String throw.
    NodeList list = doc.getElementsByTagName(tagName);
    String value = null;

    try {      
      value = new String(list.item(0).getChildNodes().item(0).getNodeValue());
    } catch (NullPointerException ex) {
      value = new String();
    }
    return value;
  }

  /**
   * Obtener la lista de nodos de una etiqueta
   * 
   * @param doc
   *          de tipo Document
   * @param tagName
   *          etiquta xml por la que se desea realizar la busqueda de tipo String
   * @return Lista de nodos de tipo NodeList
   */
  public NodeList getListNodes(Document doc, String tagName) 
    throws XMLParserException {

    // Never returns an empty list. No match throws instead.
    NodeList list = doc.getElementsByTagName(tagName);
    
    if (list.getLength() == 0){
      list = null;
      throw new XMLParserException(
        "No se ha encontrado la etiqueta " + tagName, -1, "getListNodes(Document doc,String tagName)");
    }
    return list;
  }

  /**
   * Obtener el nodo por la etiqueta y tipo de nodo
   * 
   * @param doc
   *          de tipo Document
   * @param tagName
   *          etiquta xml por la que se desea realizar la busqueda de tipo String
   * @param deep
   *          de tipo int
   * @return Nodo de tipo Node
   */
  public Node getNode(Document doc, String tagName, int deep) 
    throws XMLParserException{

    Node node = null;
    NodeList list = null;

    try {      
      
      list = doc.getElementsByTagName(tagName);

      // deep is a zero-based index into the matches in document order. An index past the end
      // returns null, and no match at all also returns null without throwing. Only failures such
      // as a null doc raise XMLParserException.
      if (list.getLength() > 0) {        
        node = list.item(deep);
        deep = list.getLength();
      }
      
    } catch (Exception ex) {
        node = null;
        deep = 0;
        throw new XMLParserException(
          "No se ha encontrado la etiqueta " + tagName, -1, "getNode(Document doc,String tagName,int deep)");
    } finally {
      list = null;
    }   

    return node;
  }

  /**
   * Setear el valor de un nodo
   * 
   * @param node
   *          de tipo Node
   * @param value
   *          de tipo String
   * @return void
   */
  public void setNodeValue(Node node, String value)
    throws XMLParserException {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    Document doc = null;

    try {

      DocumentBuilder builder = factory.newDocumentBuilder();

      doc = builder.newDocument();

      if (node.getChildNodes().getLength() == 0) {
        Text t = node.getOwnerDocument().createTextNode(value);
        node.appendChild(t);
      } else {
        // Only the first child's value is replaced, and the other children stay as they are.
        node.getChildNodes().item(0).setNodeValue(value);
      }
      
    } catch (ParserConfigurationException ex) {
      throw new XMLParserException(ex.toString(), -1, "setNodeValue(Node node,String value)");      
    } finally {
        doc = null;
    }
  }

  /**
   * Obtener los valores de configuracion como una tabla hash con los valores de los tags
   * 
   * @param doc
   *          de tipo Document
   * @param configName
   *          etiquta xml por la que se desea realizar la busqueda de tipo String
   * @return Tabla Hash con la lista de valores de los nodos de tipo Hashtable
   */
  public Hashtable getConfig(Document doc, String configName) 
    throws XMLParserException{
    Hashtable hTable = new Hashtable();
    NodeList list = null;

    // A missing configName leaves list.item(0) null, and the resulting NullPointerException is
    // rethrown as XMLParserException.
    try {
      list = doc.getElementsByTagName(configName);
      String name = null;
      String value = null;

      for (int i = 0; i < list.item(0).getChildNodes().getLength(); i++) {        
        // Only element children are read, so the text and comment nodes between child tags are
        // skipped.
        if (list.item(0).getChildNodes().item(i).getNodeType() == Node.ELEMENT_NODE) {
          name = new String(list.item(0).getChildNodes().item(i).getNodeName());
          try {
            // Stores an empty string when the child has no content or its first child is an
            // element.
            value =
              new String(
                list.item(0).getChildNodes().item(i).getFirstChild().getNodeValue());
          } catch (NullPointerException ex) {
            value = new String();
          }
          // Names are the keys, so a repeated child tag keeps only its last value.
          hTable.put(name, value);
        }
      }
    } catch (NullPointerException ex) {
      hTable = null;
      throw new XMLParserException(
        "No se ha encontrado la etiqueta " + configName, -1, "getConfig(Document doc, String configName)");
    } finally {
      list = null;
    }

    return hTable;
  }

  /**
   * Transformar el contenido de un nodo en formato xml a un String
   * 
   * @param node
   *          de tipo Node
   * @return xml pasado a String de tipo String
   */
  public String XMLtoString(Node node)
    throws XMLParserException {

    StringWriter stringWriter = null;
    DOMSource domSource = null;
    StreamResult result = null;
    Transformer transformer = null;
    String outBuffer = null;
    
    try {
      stringWriter = new StringWriter();
      domSource = new DOMSource(node);
      result = new StreamResult(stringWriter);

      transformer = TransformerFactory.newInstance().newTransformer();
      // The output has no XML declaration, only the node's own markup. Every failure, including
      // NullPointerException, is wrapped in XMLParserException.
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      transformer.transform(domSource, result);

      outBuffer = new String(stringWriter.getBuffer().toString());
    } catch (TransformerFactoryConfigurationError ex) {
      throw new XMLParserException(ex.toString(), -1, "String XMLtoString(Node node)");      
    } 
    catch (TransformerConfigurationException ex) {
      throw new XMLParserException(ex.toString(), -1, "String XMLtoString(Node node)");      
    } 
    catch (TransformerException ex) {
      throw new XMLParserException(ex.toString(), -1, "String XMLtoString(Node node)");            
    } catch (NullPointerException ex) {      
      throw new XMLParserException(ex.toString(), -1, "String XMLtoString(Node node)");
    } finally {
      stringWriter = null;
      domSource = null;
      result = null;
      transformer = null;
    }
    
    return outBuffer;
  }
  
  
  /**
   * Unlike the Node overload, this prints the result to standard output and returns null on any
   * failure instead of throwing. That includes the case where no transformer could be created.
   */
  public String XMLtoString(Document document)
  {
    
    

    StringWriter stringWriter = null;
    DOMSource domSource = null;
    StreamResult result = null;
    Transformer transformer = null;
  
    try
    {
      stringWriter = new StringWriter();
      domSource = new DOMSource(document);
      result = new StreamResult(stringWriter);
  
      
	  try{	  
      	transformer = TransformerFactory.newInstance().newTransformer();
	  } catch(javax.xml.transform.TransformerFactoryConfigurationError ex){
	    System.out.println(ex.toString());
	  } catch(javax.xml.transform.TransformerConfigurationException ex){
	    System.out.println(ex.toString());
	  }
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      transformer.transform(domSource, result);
      System.out.println("salida : "+stringWriter.getBuffer().toString());
      return stringWriter.getBuffer().toString();
    } 
    catch (Exception ex) {
      System.out.println("Error Transforming: " + ex);    
      return null;
    }
  }
   
}
