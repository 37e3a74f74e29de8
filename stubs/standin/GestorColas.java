/*
 * Stand-in, not IBM MQ: a small queue manager for tests and tries on this machine, with the
 * back end behind its request queue. It listens on loopback, keeps named queues in memory, first
 * in, first out, and serves the stand-in MQQueueManager and MQQueue of stubs/com/ibm/mq. Its back
 * end only echoes: each message put on the request queue is put on its reply-to queue, with the
 * same data and IDs and a blank reply-to.
 * Start: GestorColas <port> <queue manager name> <request queue>.
 */
package standin;

import com.ibm.mq.constants.CMQC;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

public class GestorColas implements Runnable {

  /** A message on a queue: its data and the descriptor fields that ClienteMQ sets or reads. */
  public static class Mensaje implements Serializable {
    public byte[] datos;
    public byte[] messageId;
    public byte[] correlationId;
    public String format;
    public int persistence;
    public int priority;
    public int expiry;
    public String replyToQueueName;
    public String replyToQueueManagerName;
    public int characterSet;
  }

  private final String nombre;
  private final String colaServicio;
  private final ServerSocket servidor;
  private final Hashtable colas = new Hashtable();
  private long secuencia = 0;
  private volatile Thread aceptador;

  public GestorColas(int puerto, String nombre, String colaServicio) throws IOException {
    this.nombre = nombre;
    this.colaServicio = colaServicio;
    servidor = new ServerSocket();
    servidor.setReuseAddress(true);
    servidor.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto));
  }

  public static void main(String[] args) throws IOException {
    GestorColas gestor = new GestorColas(Integer.parseInt(args[0]), args[1], args[2]);
    System.out.println("Gestor de colas " + args[1] + " escuchando en el puerto " + args[0]);
    gestor.run();
  }

  /** Accepts connections until close(); each one is served by a thread of its own. */
  public void run() {
    aceptador = Thread.currentThread();
    try {
      while (true) {
        final Socket socket = servidor.accept();
        Thread t = new Thread(new Runnable() {
          public void run() {
            atender(socket);
          }
        });
        t.setDaemon(true);
        t.start();
      }
    } catch (IOException ex) {
      // cerrado
    }
  }

  /** The port is free again only once the accepting thread has left accept(), so this waits for it. */
  public void close() throws IOException {
    servidor.close();
    try {
      if (aceptador != null)
        aceptador.join();
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Each request is an Object[] whose first item names the operation; the answer is its result,
   * or an Integer with the MQ reason code when it fails.
   */
  private void atender(Socket socket) {
    try {
      ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
      out.flush();
      ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
      while (true) {
        Object[] pedido = (Object[]) in.readObject();
        Object respuesta;
        if (pedido[0].equals("CONNECT"))
          respuesta = pedido[1].equals(nombre) ? nombre : CMQC.MQRC_Q_MGR_NOT_AVAILABLE;
        else if (pedido[0].equals("PUT"))
          respuesta = poner((String) pedido[1], (Mensaje) pedido[2]);
        else
          respuesta = tomar((String) pedido[1], (Integer) pedido[2], (byte[]) pedido[3], (byte[]) pedido[4], (Integer) pedido[5]);
        out.writeObject(respuesta == null ? CMQC.MQRC_NO_MSG_AVAILABLE : respuesta);
        out.flush();
        out.reset();
      }
    } catch (EOFException ex) {
      // the client disconnected
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      try {
        socket.close();
      } catch (IOException ex) {
      }
    }
  }

  private LinkedList cola(String nombreCola) {
    LinkedList cola = (LinkedList) colas.get(nombreCola);
    if (cola == null) {
      cola = new LinkedList();
      colas.put(nombreCola, cola);
    }
    return cola;
  }

  /** Stores the message, first giving it a new unique ID when it has MQMI_NONE, and returns its ID. */
  private synchronized byte[] poner(String nombreCola, Mensaje m) {
    if (Arrays.equals(m.messageId, CMQC.MQMI_NONE))
      m.messageId = ByteBuffer.allocate(24).putLong(System.currentTimeMillis()).putLong(System.nanoTime()).putLong(++secuencia).array();
    // The stand-in back end answers a request at once: it goes to its reply-to queue, and as a
    // reply it names no reply-to queue of its own.
    if (nombreCola.equals(colaServicio)) {
      nombreCola = m.replyToQueueName;
      m.replyToQueueName = "";
    }
    cola(nombreCola).add(m);
    notifyAll();
    return m.messageId;
  }

  /**
   * Waits up to espera milliseconds (MQWI_UNLIMITED: with no end) for the first message whose IDs
   * match as the options say, and takes it off the queue; null when none comes in time.
   */
  private synchronized Mensaje tomar(String nombreCola, int match, byte[] msgId, byte[] correlId, int espera) throws InterruptedException {
    long fin = System.currentTimeMillis() + espera;
    while (true) {
      for (Iterator it = cola(nombreCola).iterator(); it.hasNext();) {
        Mensaje m = (Mensaje) it.next();
        if (((match & CMQC.MQMO_MATCH_MSG_ID) == 0 || Arrays.equals(m.messageId, msgId))
            && ((match & CMQC.MQMO_MATCH_CORREL_ID) == 0 || Arrays.equals(m.correlationId, correlId))) {
          it.remove();
          return m;
        }
      }
      long resto = fin - System.currentTimeMillis();
      if (espera != CMQC.MQWI_UNLIMITED && resto <= 0)
        return null;
      wait(espera == CMQC.MQWI_UNLIMITED ? 0 : resto);
    }
  }
}
