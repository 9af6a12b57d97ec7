/*
 * Checks that narrow returns the object itself when it is an instance of the target type and
 * otherwise throws ClassCastException naming the object's class, and that toStub is unsupported.
 */
package javax.rmi;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 9. */
public class PortableRemoteObjectTest
{
   @Test
   public void narrowCastsOnlyAndTheRestIsUnsupported()
   {
      String s = "factory";
      assertSame(s, PortableRemoteObject.narrow(s, CharSequence.class));
      ClassCastException ex = assertThrows(ClassCastException.class, () -> PortableRemoteObject.narrow(s, Integer.class));
      assertEquals("java.lang.String", ex.getMessage());
      assertThrows(UnsupportedOperationException.class, () -> PortableRemoteObject.toStub(null));
   }
}
