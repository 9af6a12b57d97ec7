package javax.rmi;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Minimal stand-in for the portable remote object API; only narrow is
 * implemented, every other operation is unsupported.
 */
public abstract class PortableRemoteObject {
  /**
   *
   * @throws UnsupportedOperationException Constructor not implimented
   */
  protected PortableRemoteObject() throws RemoteException {
    // No subclass can be constructed.
    throw new UnsupportedOperationException();
  }

  /**
   *
   * @param serverObject Server object
   * @param clientObject Client object
   * @throws UnsupportedOperationException Not implimented
   */
  public static void connect(Remote serverObject, Remote clientObject) throws
      RemoteException {
    throw new UnsupportedOperationException();
  }
  /**
   *
   * @param object Server Object
   * @throws UnsupportedOperationException Not implimented
   */
  public static void exportObject(Remote object) throws RemoteException {
    throw new UnsupportedOperationException();
  }
  /**
   *
   * @param narrowFrom Object to narrow
   * @param narrowTo Class to narrow to
   * @return Returns if cast is possible, otherwize ClassCastException
   * @throws ClassCastException if the object is not an instance of the class
   */
  public static java.lang.Object narrow(java.lang.Object narrowFrom,
                                        java.lang.Class narrowTo) throws
      ClassCastException {
          // Returns the same reference when it is already an instance of narrowTo; no conversion
          // or stub lookup is done. A null narrowFrom or narrowTo raises NullPointerException.
          if(narrowTo.isAssignableFrom(narrowFrom.getClass())) return narrowFrom;
          // The message names the class of the object that failed to narrow.
          throw new ClassCastException (narrowFrom.getClass().getName());
  }
  /**
   *
   * @param object Server Object
   * @return Error: Not implimented
   * @throws UnsupportedOperationException Not implimented
   */
  public static Remote toStub(Remote object) throws NoSuchObjectException {
    throw new UnsupportedOperationException();
  }
  /**
   *
   * @param object Server Object
   * @throws UnsupportedOperationException Not implimented
   */
  public static void unexportObject(Remote object)
      throws NoSuchObjectException {
    throw new UnsupportedOperationException();
  }
}
