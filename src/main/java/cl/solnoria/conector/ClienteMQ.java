/*
 * Sends a request string to one MQ queue and waits for the matching reply on another, using
 * connection settings read from a classpath XML file when the object is built. A caller constructs
 * the client, calls connectQManager, then the public execute, which wraps a service name and data
 * in an MWAS envelope, puts it, gets the reply and returns its Datos element. Message and
 * correlation IDs, priority, format, persistence, expiry and response queue live in fields that
 * send writes and receive reads and overwrites, so one instance carries state from one exchange
 * into the next. Failures leave a reason code and text in ERRORCODE and ERRORMSG.
 */
package cl.solnoria.conector;

import cl.solnoria.conector.util.XMLParser;
import cl.solnoria.conector.util.XMLParserException;

import com.ibm.mq.MQC;
import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Hashtable;
import java.util.Scanner;

import org.w3c.dom.Document;

/*
 * ClienteMQ.java: Cliente WebSphere MQ.
 */

public class ClienteMQ{
  private String USERMQ;
  private String PASSMQ;

  public static  byte []  MQCI_NONE = MQC.MQCI_NONE;
  public static  byte []  MQMI_NONE = MQC.MQMI_NONE;

  public static String MQFMT_STRING = "MQSTR   ";
  public static String MQFMT_XML = "XML     ";

  private String MqB_Log = "ClienteMQ.log";
  private static int MQPRI_PRIORITY_AS_Q_DEF = MQC.MQPRI_PRIORITY_AS_Q_DEF;
  private static int MQOO_FAIL_IF_QUIESCING = MQC.MQOO_FAIL_IF_QUIESCING;
  private static int MQOO_OUTPUT = MQC.MQOO_OUTPUT;
  private static int MQOO_INPUT_AS_Q_DEF = MQC.MQOO_INPUT_AS_Q_DEF;
  private static int MQGMO_WAIT = MQC.MQGMO_WAIT;
  private static int MQGMO_MATCH = 1;
  private static int MQEI_UNLIMITED = MQC.MQEI_UNLIMITED;


  private String QUEUERESPONSE;
  private String QUEUEREQ;
  private int ERRORCODE = 0;
  /**
   * Wait time for receive in milliseconds, stored by setTimeOut as seconds times 1000.
   */
  private int TIMEOUT = 0;
  private int PRIORITY = 0;
  /**
   * Message lifetime in tenths of a second, or MQEI_UNLIMITED.
   */
  private int EXPIRY = MQEI_UNLIMITED;
  /**
   * Elapsed milliseconds of the last send-and-receive, set by the private execute.
   */
  private double TIMEEND = 0;
  /**
   * MQ format name, kept to at most eight characters by setFormat.
   */
  private String FORMAT = MQFMT_STRING;

  private String user = null;
  private String pass = null;
  private String QMGR = null;
  private String HOST = null;
  private String CHANNEL = null;
  private int PORT = 0;

  /**
   * ID of the last request put, which receive uses as the match value when getByMsgId is true.
   */
  private byte [] MSGID = null;
  private byte [] CORRELID = null;
  private String MSGIDHEX = null;
  private String ERRORMSG = null;
  /**
   * Body of the last reply read by receive; it stays null until a get succeeds.
   */
  private StringBuffer BUFFEROUT = null;

  /**
   * Set only by connectQManager; send and receive use it without a null check, so connectQManager
   * must succeed before any execute.
   */
  private MQQueueManager QMConn = null;

  private boolean PERSISTENCE = false;
  private String QMANAGERRESPONSE = new String();

  public boolean getByMsgId = true;      // falso no considera el msgid de la cola
 
  private XMLParser XP = new XMLParser();


  /**
   * Loads ConfigMQ.xml, takes its MQ section as a map and fills host, port, channel, credentials,
   * timeout and both queue names; the handled failures become a conException with code 7000, the
   * parser's code, 100 or 200.
   */
  public ClienteMQ() throws conException {
    Document doc = null;
    Hashtable chtable = null;
    String configFile = null;
    String xmlConfig=null;
 
    // Every put sends MQMI_NONE, so the queue manager gives each request a new message ID.
    setMsgId( MQMI_NONE );
    setCorrelId( MQCI_NONE );

    configFile =  "/ConfigMQ.xml";
    try{
      // The configuration is read from the classpath root, in a folder or a jar; when it is absent
      // getResourceAsStream returns null and the lookup ends as error 7000.
      Scanner lector = new Scanner( getClass().getResourceAsStream(configFile), "UTF-8" );
      // The \A delimiter matches only the start of input, so next returns the whole file as one
      // token.
      xmlConfig = lector.useDelimiter( "\\A" ).next();
      lector.close();
    }catch(NullPointerException ex){
      ERRORCODE = 7000;
      ERRORMSG = new StringBuffer( "No se encuentra el archivo de configuracion : '" ).append( configFile ).append( "'.\n" ).append( ex.toString() ).toString();
      throw new conException( "MQ", ERRORCODE , ERRORMSG );
    }

    try {
      doc = XP.LoadXML( xmlConfig );
      chtable = XP.getConfig( doc, "MQ" );
    }catch (XMLParserException ex ) {
      ERRORCODE = ex.Code;
      ERRORMSG = new StringBuffer( String.valueOf( ex.Code ) ).append( ": " ).append( ex.Source ).append( "\n" ).append( ex.Description ).toString();
      throw new conException( "MQ", ERRORCODE , ERRORMSG );
    }
    // Each key must be in the map: Hashtable.get returns null for a missing key, and toString on
    // that null throws NullPointerException rather than a conException.
    QMGR = chtable.get("QUEUEMANAGER").toString();
    HOST = chtable.get("HOST").toString();
    CHANNEL = chtable.get("CHANNELCLIENT").toString();
    USERMQ = chtable.get("USERMQ").toString();
    PASSMQ = chtable.get("PASSMQ").toString();

    try{
      // For example, PORT "1414" parses to 1414, while "14a4" throws NumberFormatException and
      // ends as code 100.
      PORT = Integer.parseInt( chtable.get("PORT").toString() );
    }catch(NumberFormatException ex){
      ERRORCODE = 100;
      ERRORMSG = "Error PORT invalido en archivo de Configuracion.";
      throw new conException( "MQ", ERRORCODE , ERRORMSG );
    }
    try{
      TIMEOUT = Integer.parseInt( chtable.get("TIMEOUT").toString() );
      // The configured TIMEOUT is in seconds; setTimeOut turns 30 into a waitInterval of 30000 ms.
      setTimeOut( TIMEOUT );
    }catch(NumberFormatException ex){
      ERRORCODE = 200;
      ERRORMSG = "Error TIMEOUT invalido en archivo de Configuracion.";
      throw new conException( "MQ", ERRORCODE , ERRORMSG );
    }
    QUEUEREQ = chtable.get("QUEUEREQ").toString();
    QUEUERESPONSE = chtable.get("QUEUERESPONSE").toString();
  }


  /**
   * Returns false instead of throwing; the reason code and a text naming the endpoint are left for
   * getErrorCode and getErrorMsg.
   */
  public boolean connectQManager(){
    try {
      // MQEnvironment fields are static, so these settings apply to every queue manager connection
      // made later in the same JVM, not just this instance.
      MQEnvironment.hostname = HOST;
      MQEnvironment.channel = CHANNEL;
      MQEnvironment.port = PORT;
      try {
        MQEnvironment.userID = USERMQ;
      }catch( NullPointerException ex ) {
        MQEnvironment.userID = "";
      }
      try {
        MQEnvironment.password = PASSMQ;
      }catch( NullPointerException ex ) {
        MQEnvironment.password = "";
      }
      QMConn = new MQQueueManager(QMGR);
      // Resets priority to the queue default, dropping any priority copied from an earlier reply.
      setPriority( MQPRI_PRIORITY_AS_Q_DEF );
      ERRORCODE = 0;
      ERRORMSG = " ";
      return true;
    } catch (MQException ex) {
      ERRORCODE = ex.reasonCode;
      ERRORMSG = new StringBuffer("Error al intentar conección al QM QMGR=").append( QMGR ).append( " " ).append( "HOST=" ).append( MQEnvironment.hostname ).append( " " ).append( "CHANNEL=" ).append( MQEnvironment.channel ).append( " " ).append( "PORT=" ).append( MQEnvironment.port ).toString();
      return false;
    }
  }



  /**
   * Opens the request queue for output, puts one message and closes the queue; the ID the queue
   * manager assigns is stored for receive to match.
   */
  private boolean send( String Msg, String QueueReq, String QueueResp ){
    int OpOpts = MQOO_OUTPUT | MQOO_FAIL_IF_QUIESCING;
    boolean flag = false;
    MQMessage msgin;
    MQPutMessageOptions pmo;
    MQQueue QReq;
    try {
      msgin = new MQMessage();
      pmo = new MQPutMessageOptions();
      QReq = QMConn.accessQueue(QueueReq, OpOpts, null, null, null);
      msgin.format = getFormat();
      if (getPersistence())
        msgin.persistence = MQC.MQPER_PERSISTENT;
      else
        msgin.persistence = MQC.MQPER_NOT_PERSISTENT;
      // With a null QueueResp no reply-to queue is set and QUEUERESPONSE keeps its value.
      if (QueueResp != null) {
        msgin.replyToQueueName = QueueResp;
        setQueueResponse( QueueResp );
      }
      msgin.expiry = EXPIRY;
      msgin.priority = getPriority();
      msgin.writeString( Msg );
      msgin.messageId = MQMI_NONE;
      msgin.correlationId = getCorrelId();
      QReq.put(msgin, pmo);
      // After put, msgin.messageId holds the ID the queue manager generated in place of MQMI_NONE;
      // receive later matches on it.
      setMsgId( msgin.messageId );
      setCorrelId( msgin.correlationId );
      ERRORCODE = 0;
      ERRORMSG = "";
      QReq.close();
      flag =  true;
    } catch (MQException ex) {
      ERRORCODE = ex.reasonCode;
      ERRORMSG = new StringBuffer("Error en cola de Requerimiento ").append( QueueReq ).toString();
      flag = false;
    } catch (IOException ex) {
      ERRORCODE = -1;
      ERRORMSG = ex.toString();
      flag = false;

    }
    return flag;
  }

  /**
   * Blocks up to TIMEOUT ms for one message on QueueResp whose message ID (getByMsgId true) or
   * correlation ID (false) equals the stored one; a timeout arrives as an MQException reason code.
   */
  private boolean receive( String QueueResp ){
    int OpOpts =  MQOO_INPUT_AS_Q_DEF | MQOO_FAIL_IF_QUIESCING;
    boolean flag = false;
    MQMessage msgOut = new MQMessage();
    MQGetMessageOptions gmo = new MQGetMessageOptions();

    try {
      MQQueue QResp = QMConn.accessQueue( QueueResp,  OpOpts, null, null, null);
      gmo.options = MQGMO_WAIT;
      gmo.waitInterval = TIMEOUT;
      msgOut.messageId = getMsgId();
      msgOut.correlationId = getCorrelId();
      if (getByMsgId)
        gmo.matchOptions = MQC.MQMO_MATCH_MSG_ID;
      else
        gmo.matchOptions = MQC.MQMO_MATCH_CORREL_ID;
      QResp.get(msgOut, gmo);
      // getDataLength gives the unread body length, so the whole reply is read as one string.
      BUFFEROUT = new StringBuffer( msgOut.readString( msgOut.getDataLength() ) );
      // The reply's attributes overwrite this client's state, so the next call on the same
      // instance sends with the reply's priority, correlation ID, format, persistence and, when the
      // reply names one, response queue.
      if (msgOut.replyToQueueName.trim().length() > 0)
        setQueueResponse( msgOut.replyToQueueName );
      setQManagerResponse( msgOut.replyToQueueManagerName );
      EXPIRY = msgOut.expiry;
      setPriority( msgOut.priority );
      setCorrelId( msgOut.correlationId );
      setFormat( msgOut.format );
      if (msgOut.persistence == MQC.MQPER_PERSISTENT)
        setPersistence( true );
      else
        setPersistence( false );
      QResp.close();
      msgOut = null;
      flag = true;
    } catch (MQException ex) {
      ERRORCODE = ex.reasonCode;
      ERRORMSG = new StringBuffer("Error en cola de Respuesta ").append(QueueResp).toString();
      flag = false;
    } catch (IOException ex) {
      ERRORCODE = -1;
      ERRORMSG = ex.toString();
      flag = false;
    }
    return flag;
  }

  /**
   * Returns true only when both put and get succeed; receive runs only after a successful send.
   */
  private boolean execute( String MsgIn, String QueueReq, String QueueResp ){
    boolean flag = false;
    Date d1 = new Date();
    long ini = d1.getTime();
    if( send( MsgIn, QueueReq, QueueResp ) ){
      if(  receive( QueueResp ) )
        flag = true;
      else
        flag = false;
    }
    else
      flag = false;

    Date d2 = new Date();
    // Measured even when a step fails; for example, start 1000 and end 2500 give 1500 ms, which
    // getTimeEnd reports as 1.5.
    TIMEEND = d2.getTime() - ini;
    return flag;
  }

  /**
   * On failure it throws a conException named after serv with the stored MQ code and text, after
   * disconnecting, so connectQManager must run again before the next call.
   */
  public String execute( String serv, String data ) throws conException {
    StringBuffer msg = new StringBuffer();
    Document doc;
    String respuesta = "";
    // For example, serv "S1" and data "<a/>" give
    // <MWAS><Hdr><Servicio>S1</Servicio></Hdr><Datos><a/></Datos></MWAS>; data is inserted as
    // given, without escaping.
    msg.append("<MWAS><Hdr><Servicio>").append( serv ).append("</Servicio></Hdr><Datos>").append( data ).append("</Datos></MWAS>");
    if (! execute( msg.toString(), QUEUEREQ, QUEUERESPONSE ) ){
      disconnect();
      throw new conException( serv, ERRORCODE, ERRORMSG );
    }

    try
    {
      // BUFFEROUT was set by the receive that just succeeded, so it is not null here.
      doc = XP.LoadXML( BUFFEROUT.toString() );
      respuesta = XP.getValue( doc, "Datos" );
      return respuesta;
    }
    catch( XMLParserException e )
    {
      throw new conException( serv, e.Code, e.getMessage() );
    }
  }


  /**
   * Does nothing when no connection was made; returns false and records the reason code if
   * disconnecting fails.
   */
  public boolean disconnect(){
    boolean flag = true;
    try{
      if (QMConn != null)
        QMConn.disconnect();
    }catch(MQException ex){
      ERRORCODE = ex.reasonCode;
      ERRORMSG = new StringBuffer("Error al cerrar conección al QueueManager ").append(QMGR).toString();
      flag = false;
    }
    return flag;
  }

  public String getQueueManager(){
    return QMGR;
  }
  public int getPort(){
    return PORT;
  }
  public String getChannel(){
    return CHANNEL;
  }
  public String getHost(){
    return HOST;
  }

  public void setPersistence( boolean persistence ){
    PERSISTENCE = persistence;
  }
  public boolean getPersistence(){
    return PERSISTENCE;
  }
  public void setQManagerResponse( String qmanagerresponse ){
    QMANAGERRESPONSE = qmanagerresponse;
  }
  public String getQManagerResponse(){
    return QMANAGERRESPONSE;
  }

  public void setTimeOut( int tOut ){
    // For example, 30 seconds is stored as 30000 ms, and getTimeOut divides it back to 30.
    TIMEOUT = tOut * 1000;
  }
  public int getTimeOut(){
    return TIMEOUT/1000;
  }

  public void setMsgId( byte[] msgid ){
    MSGID = msgid;
  }
  public byte[] getMsgId(){
    return MSGID;
  }

  public void setCorrelId( byte[] correlid ){
    CORRELID = correlid;
  }
  public byte[] getCorrelId(){
    return CORRELID;
  }

  public void setPriority( int priority ){
    PRIORITY = priority;
  }
  public int getPriority(){
    return PRIORITY;
  }

  public void setExpiry( int expiry ){
    // MQ expiry counts tenths of a second, so 5 seconds becomes 50; MQEI_UNLIMITED passes through
    // unscaled.
    if (expiry == MQEI_UNLIMITED)
      EXPIRY = expiry;
    else
      EXPIRY = expiry*10;
  }
  public int getExpiry(){
    return EXPIRY/10;
  }

  private void setErrorCode( int errorcode ){
    ERRORCODE = errorcode;
  }
  public int getErrorCode(){
    return ERRORCODE;
  }

  private void setErrorMsg( String errormsg ){
    ERRORMSG = errormsg;
  }
  public String getErrorMsg(){
    return ERRORMSG;
  }

  public double getTimeEnd(){
    // Converts milliseconds to seconds as a double; for example, 1500 gives 1.5.
    return TIMEEND/1000;
  }

  public StringBuffer getBufferOut(){
    return BUFFEROUT;
  }
  public String getQueueResponse(){
    return QUEUERESPONSE;
  }
  public void setQueueResponse( String qresp ){
    QUEUERESPONSE = new String( qresp );
  }

  public String getMsgIdHexa(){
    // ISO-8859-1 maps each byte to one char from 0 to 255, so getToHex yields two hex digits per
    // byte.
    return getToHex( new String( getMsgId(), StandardCharsets.ISO_8859_1 ) );
  }
  public String getCorrelIdHexa(){
    return getToHex( new String( getCorrelId(), StandardCharsets.ISO_8859_1 ) );
  }


  public void setFormat( String format ){
    // Eight characters is the width of the MQ format field; for example, "MQSTRINGX" is cut to
    // "MQSTRING", and shorter names are kept as given.
    if (format.length() > 8)
      FORMAT = new String( format.substring(0, 8));
    else
      FORMAT = new String( format );
  }
  public String getFormat(){
    return FORMAT;
  }

  /**
   * Builds an uppercase hex string, padding values below 16 with a leading zero; for example, char
   * 10 gives "a", which becomes "0A". An empty input returns an empty string.
   */
  private String getToHex(String tohex){
    int token;
    String paso=new String();
    String hexa = new String();
    for (int cont=0;cont<tohex.length();cont++){
      token= tohex.charAt( cont );
      paso = Integer.toHexString( token );
      if (paso.length() < 2) paso = new StringBuffer("0").append( paso ).toString();
      hexa = new StringBuffer(hexa).append(paso.toUpperCase()).toString();
    }
    return hexa;
  }

}
