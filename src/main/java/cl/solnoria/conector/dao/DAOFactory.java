package cl.solnoria.conector.dao;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * DAOFactory implementation for building Data Access Object.
 */
public class DAOFactory {

  // static reference to itself
  static DAOFactory factory = null;

  /**
   * Must name a class with a public no-argument constructor that implements MQDaoInterface.
   */
  private static String defaultClassName =  "cl.solnoria.conector.dao.DAOImpl";

  /**
   * Return the single instance of the factory
   * 
   * @return the single instance of this factory
   */
  public static DAOFactory singlton() {
      // The first call creates the instance and stores it in the static field, so later calls
      // return the same object.
      if (factory == null) {
        factory = new DAOFactory();
      }
    return factory;
  }

  /**
   * Return a new instance of the specified class, performing class lookup using
   * the appropriate class loader. Returns null if the class cannot be loaded or
   * instantiated.
   * 
   * @param className
   *          The fully qualified class name to be loaded
   */
  public MQDaoInterface newInstance(String className) {

    Class ccClass = null;
    ClassLoader classLoader = null;
    Object o = null;
    try {
      // Uses the thread context class loader when there is one, otherwise Class.forName. Any
      // failure, such as an unknown class or no public no-argument constructor, is printed, and
      // the method returns null.
      classLoader = findClassLoader();
      if (classLoader == null) {
        ccClass = Class.forName(className);
      } else {
        ccClass = classLoader.loadClass(className);
      }
      o = ccClass.newInstance();
    } catch (Exception e) {
      e.printStackTrace();
    }

    // The cast is outside the try, so a loaded class that does not implement MQDaoInterface throws
    // ClassCastException to the caller.
    return (MQDaoInterface) o;
  }

  public MQDaoInterface newInstance() {
    return newInstance(defaultClassName);
  }

  private static final boolean debug = false;

  private static void debugPrintln(String msg) {
    if (debug) {
      System.out.println("[DAOFactory.DEBUG] " + msg);
    }
  }

  static Class threadClass;

  static Class daoFactoryClass;

  /**
   * Finds Thread.getContextClassLoader by reflection. If that method does not exist, it returns
   * the loader of DAOFactory. The Class objects are cached in static fields after the first
   * lookup.
   */
  private static ClassLoader findClassLoader() throws Exception {

    Method m = null;

    try {
      Class c = threadClass;
      if (c == null) {
        try {
          c = Class.forName("java.lang.Thread");
        } catch (ClassNotFoundException e) {
          // Impossible
          throw new NoClassDefFoundError(e.getMessage());
        }
        threadClass = c;
      }
      m = c.getMethod("getContextClassLoader", null);
    } catch (NoSuchMethodException e) {
      // Assume we are running on JDK 1.1
      debugPrintln("assuming JDK 1.1");
      Class c = daoFactoryClass;
      if (c == null) {
        try {
          c = Class.forName("cl.solnoria.conector.dao.DAOFactory");
        } catch (ClassNotFoundException e1) {
          throw new NoClassDefFoundError(e1.getMessage());
        }
        daoFactoryClass = c;
      }
      return(c.getClassLoader());
    }

    // Get the thread context class loader (if there is one)
    ClassLoader classLoader = null;
    try {
      classLoader = (ClassLoader)m.invoke(Thread.currentThread(), null);
    } catch (IllegalAccessException e) {
      throw e;
    } catch (InvocationTargetException e) {
      throw e;
    }

    return(classLoader);

  }

  public DAOFactory() {
  }

}
