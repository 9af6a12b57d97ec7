/*
 * Gives a client a domain's initial references, either from its own ORB or from the server at a
 * parsed domain address. The constructor turns "//host:port" into a corbaloc prefix, or leaves it
 * null for in-process use. resolve_initial_references resolves each id once and caches it;
 * destroy_current releases every cached object, and later resolves then fail.
 */
package com.soldarex;

import com.soldarex.Tobj.InvalidDomain;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;
import org.omg.CORBA.ORBPackage.InvalidName;

/**
 * Entry to a domain: remote at a domain address "//host:port", or in-process when the URL is null or
 * empty.
 */
public class Tobj_Bootstrap
{
   /**
    * Host is any text without ':' or '/' and port is digits only; matches() needs the whole URL to
    * fit, so a trailing path or a missing "//" is rejected.
    */
   private static final Pattern ADDRESS = Pattern.compile("//([^:/]+):(\\d+)");
   private final ORB orb;
   private final String corbaloc;
   private Map<String, org.omg.CORBA.Object> resolved = new HashMap<>();

   public Tobj_Bootstrap(ORB orb, String url) throws InvalidDomain
   {
      this.orb = orb;
      if ((url == null) || (url.length() == 0))
         corbaloc = null;
      else
      {
         Matcher m = ADDRESS.matcher(url);
         if (!m.matches())
            throw new InvalidDomain(url);
         corbaloc = "corbaloc:iiop:" + m.group(1) + ":" + m.group(2) + "/";
      }
   }

   /** The ORB properties that a remote client needs; none beyond the ORB classes. */
   public static Properties getRemoteProperties()
   {
      return null;
   }

   public synchronized org.omg.CORBA.Object resolve_initial_references(String id) throws InvalidName
   {
      if (resolved == null)
         throw new BAD_INV_ORDER("bootstrap destroyed");
      org.omg.CORBA.Object obj = resolved.get(id);
      if (obj == null)
      {
         if (corbaloc == null)
            obj = orb.resolve_initial_references(id);
         else
         {
            obj = orb.string_to_object(corbaloc + id);
            try
            {
               // Checking existence here means an id the server does not serve fails at resolve
               // time as InvalidName, not at first use.
               if (obj._non_existent())
                  throw new OBJECT_NOT_EXIST();
            }
            catch (OBJECT_NOT_EXIST ex)
            {
               throw new InvalidName(id);
            }
         }
         resolved.put(id, obj);
      }
      return obj;
   }

   public synchronized void destroy_current()
   {
      if (resolved != null)
         for (org.omg.CORBA.Object obj : resolved.values())
            obj._release();
      // A null map marks the bootstrap destroyed; a second call releases nothing more.
      resolved = null;
   }
}
