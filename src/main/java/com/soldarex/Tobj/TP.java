package com.soldarex.Tobj;

import com.soldarex.Tobj_Bootstrap;

import org.omg.CORBA.ORB;

/**
 * The ORB and in-process bootstrap of a server process of the domain, made on first use.
 */
public class TP
{
   private static ORB orb;
   private static Tobj_Bootstrap bs;

   /**
    * Synchronized so concurrent first callers share one ORB and one bootstrap.
    */
   public static synchronized ORB orb()
   {
      if (orb == null)
         orb = ORB.init(new String[0], null);
      return orb;
   }

   public static synchronized Tobj_Bootstrap bootstrap() throws InvalidDomain
   {
      // A null URL makes the in-process bootstrap, which resolves references from this ORB.
      if (bs == null)
         bs = new Tobj_Bootstrap(orb(), null);
      return bs;
   }
}
