package cl.solnoria.conector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.mq.MQC;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

import standin.GestorColas;

public class ClienteMQTest {

  /** Starts the stand-in queue manager on ConfigMQ.xml's port, its back end serving colaServicio. */
  public static GestorColas iniciarGestor(String colaServicio) throws Exception {
    ClienteMQ config = new ClienteMQ();
    GestorColas gestor = new GestorColas(config.getPort(), config.getQueueManager(), colaServicio);
    // run() blocks in accept(), so it runs on its own thread; close() joins that thread.
    new Thread(gestor).start();
    return gestor;
  }

  @Test
  public void variasLlamadasEnUnaConexion() throws Exception {
    GestorColas gestor = iniciarGestor("CONECTOR.REQ");
    try {
      ClienteMQ cliente = new ClienteMQ();
      assertTrue(cliente.connectQManager());
      assertEquals("uno", cliente.execute("CRC400", "uno"));
      assertEquals("<MWAS><Hdr><Servicio>CRC400</Servicio></Hdr><Datos>uno</Datos></MWAS>", cliente.getBufferOut().toString());
      String primerId = cliente.getMsgIdHexa();
      assertEquals(48, primerId.length());
      assertEquals("dos", cliente.execute("CRC400", "dos"));
      assertNotEquals(primerId, cliente.getMsgIdHexa());
      // With getByMsgId turned off, a call must still get its own echo.
      cliente.getByMsgId = false;
      assertEquals("tres", cliente.execute("CRC400", "tres"));
      assertEquals("CONECTOR.RESP", cliente.getQueueResponse());
      assertEquals("MQSTR   ", cliente.getFormat());
      cliente.disconnect();
    } finally {
      gestor.close();
    }
  }

  @Test
  public void sinRespuestaDaError2033() throws Exception {
    GestorColas gestor = iniciarGestor("OTRA.COLA");
    try {
      ClienteMQ cliente = new ClienteMQ();
      assertTrue(cliente.connectQManager());
      cliente.execute("CRC400", "uno");
      fail();
    } catch (conException e) {
      assertEquals(2033, e.ErrorCode);
    } finally {
      gestor.close();
    }
  }

  @Test
  public void formatoDeOchoYIdsEnHexa() throws Exception {
    ClienteMQ cliente = new ClienteMQ();
    // setFormat keeps only the first eight characters: "MQSTR   X" becomes "MQSTR   ".
    cliente.setFormat("MQSTR   X");
    assertEquals("MQSTR   ", cliente.getFormat());
    cliente.setMsgId(new byte[] {0x41, (byte) 0xE9});
    cliente.setCorrelId(new byte[] {0x0A, (byte) 0xFF});
    // Each byte becomes two upper-case hex digits and keeps its leading zero: 0x0A gives "0A",
    // 0xE9 gives "E9".
    assertEquals("41E9", cliente.getMsgIdHexa());
    assertEquals("0AFF", cliente.getCorrelIdHexa());
  }

  @Test
  public void configuracionInvalida() throws Exception {
    // A non-numeric PORT fails with code 100, a non-numeric TIMEOUT with 200.
    assertEquals(100, errorDeConfiguracion("<MQ><PORT>x</PORT><TIMEOUT>5</TIMEOUT></MQ>"));
    assertEquals(200, errorDeConfiguracion("<MQ><PORT>1414</PORT><TIMEOUT>x</TIMEOUT></MQ>"));
  }

  /**
   * Builds ClienteMQ in a class loader that finds the given ConfigMQ.xml first, in a folder whose
   * name has a space; gives the error code.
   */
  private int errorDeConfiguracion(String xml) throws Exception {
    // createTempFile only reserves a unique name; that file is deleted and a directory made in its
    // place, so the configuration sits under a path with a space.
    File dir = File.createTempFile("config mq", "");
    dir.delete();
    dir.mkdir();
    File archivo = new File(dir, "ConfigMQ.xml");
    FileWriter w = new FileWriter(archivo);
    // The other MQ tags are added empty so the file carries every tag and only PORT and TIMEOUT
    // vary.
    w.write(xml.replace("<MQ>", "<MQ><QUEUEMANAGER/><HOST/><CHANNELCLIENT/><USERMQ/><PASSMQ/>"));
    w.close();
    URL[] urls = {dir.toURI().toURL(), ClienteMQ.class.getProtectionDomain().getCodeSource().getLocation(),
        MQC.class.getProtectionDomain().getCodeSource().getLocation()};
    // A null parent keeps the already loaded ClienteMQ out, so the class is loaded and initialised
    // anew and finds this ConfigMQ.xml first.
    try (URLClassLoader loader = new URLClassLoader(urls, null)) {
      loader.loadClass(ClienteMQ.class.getName()).getConstructor().newInstance();
      return 0;
    } catch (InvocationTargetException e) {
      // newInstance wraps the constructor's exception, and that exception's class comes from the
      // new loader rather than being the test's conException, so its ErrorCode is read by
      // reflection.
      return e.getTargetException().getClass().getField("ErrorCode").getInt(e.getTargetException());
    } finally {
      archivo.delete();
      dir.delete();
    }
  }
}
