package cl.solnoria.conector.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cl.solnoria.conector.ClienteMQTest;
import cl.solnoria.conector.conException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import standin.GestorColas;

public class DAOTest {

  @Test
  public void fabricaCargaPorNombre() {
    assertTrue(DAOFactory.singlton().newInstance() instanceof DAOImpl);
    // An unknown class name gives null rather than an exception.
    assertNull(DAOFactory.singlton().newInstance("cl.solnoria.conector.dao.NoExiste"));
  }

  @Test
  public void testDAOImprimeLaRespuesta() throws Exception {
    GestorColas gestor = ClienteMQTest.iniciarGestor("CONECTOR.REQ");
    PrintStream antes = System.out;
    ByteArrayOutputStream salida = new ByteArrayOutputStream();
    // TestDAO prints its answer, so System.out is captured here and restored in finally.
    System.setOut(new PrintStream(salida, true));
    try {
      TestDAO.main(new String[0]);
    } finally {
      System.setOut(antes);
      gestor.close();
    }
    assertEquals("respuesta CRC400 : 20041123", salida.toString().trim());
  }

  @Test
  public void sinGestorDeColasDaError2538() {
    try {
      DAOFactory.singlton().newInstance().getService("CRC400", "20041123");
      fail();
    } catch (conException e) {
      assertEquals(2538, e.ErrorCode);
      assertTrue(e.toString(), e.toString().contains("Servicio name = [CRC400] - Error code = [2538] - Mensaje = [Error al intentar conección al QM QMGR=QM1 HOST=localhost"));
    }
  }
}
