package com.soldarex;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Named connection pools: each name keeps one bootstrap that clients share.
 */
public class BootstrapFactory
{
   /**
    * A concurrent map, so pools can be registered and read from different threads. A later put
    * under the same name replaces the earlier bootstrap.
    */
   private static final Map<String, Tobj_Bootstrap> pools = new ConcurrentHashMap<>();

   public static void putClientContext(String pool, Tobj_Bootstrap bs)
   {
      pools.put(pool, bs);
   }

   /**
    * Gives null for a name never put.
    */
   public static Tobj_Bootstrap getClientContext(String pool)
   {
      return pools.get(pool);
   }
}
