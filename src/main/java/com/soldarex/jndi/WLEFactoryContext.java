/*
 * A JNDI context whose only real operation is lookup: each lookup asks the FactoryFinder for the
 * named factory and turns a not-found or CORBA system exception into a NamingException. The
 * environment is a private copy that the add and remove methods change and getEnvironment copies
 * again. close hands back the context's claim on the bootstrap shared through
 * WLEInitialContextFactory. Every other Context method throws OperationNotSupportedException.
 */
package com.soldarex.jndi;

import com.soldarex.Tobj.FactoryFinder;
import com.soldarex.Tobj.FactoryNotFound;
import com.soldarex.Tobj_Bootstrap;

import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

import org.omg.CORBA.SystemException;

/**
 * The context that WLEInitialContextFactory returns: looks factories up through the domain's
 * FactoryFinder. Naming operations other than lookup are not supported.
 */
public class WLEFactoryContext implements Context
{
   private final Hashtable env;
   private final FactoryFinder ff;
   private final boolean is_remote;
   private boolean closed = false;

   public WLEFactoryContext(Hashtable env, FactoryFinder ff, Tobj_Bootstrap bs, boolean is_remote)
   {
      // Cloning the caller's table keeps later changes on either side apart; a null table starts
      // an empty one.
      this.env = (env == null) ? new Hashtable() : (Hashtable) env.clone();
      this.ff = ff;
      this.is_remote = is_remote;
   }

   public Object lookup(String name) throws NamingException
   {
      try
      {
         // Each call asks the FactoryFinder again; nothing is cached here.
         return ff.find_factory(name);
      }
      catch (FactoryNotFound ex)
      {
         // FactoryNotFound becomes a NameNotFoundException carrying the name, so callers see the
         // standard JNDI not-found.
         throw Exceptions.corba2NamingException(ex, name, is_remote);
      }
      catch (SystemException ex)
      {
         // System exceptions are mapped by type in Exceptions. Runtime exceptions that are not
         // CORBA system exceptions pass through unchanged.
         throw Exceptions.corba2NamingException(ex, name, is_remote);
      }
   }

   public Object lookup(Name name) throws NamingException
   {
      // The Name is passed on as its string form, so a multi-part name reaches the FactoryFinder
      // as one string.
      return lookup(name.toString());
   }

   /**
    * Synchronized so that checking and setting closed happen together between threads. A repeated
    * close does nothing, which the tests rely on when they close the same context twice.
    */
   public synchronized void close() throws NamingException
   {
      // A context gives back its claim on the bootstrap once.
      if (!closed)
      {
         closed = true;
         WLEInitialContextFactory.releaseBootstrap();
      }
   }

   public Hashtable getEnvironment()
   {
      // Returns a copy, so changing the result does not touch this context's environment.
      return (Hashtable) env.clone();
   }

   public Object addToEnvironment(String name, Object value)
   {
      return env.put(name, value);
   }

   public Object removeFromEnvironment(String name)
   {
      return env.remove(name);
   }

   public String getNameInNamespace()
   {
      // An empty name: the context acts as the root of a flat namespace of factory names.
      return "";
   }

   private static NamingException unsupported()
   {
      return new OperationNotSupportedException();
   }

   public void bind(Name n, Object o) throws NamingException { throw unsupported(); }
   public void bind(String n, Object o) throws NamingException { throw unsupported(); }
   public void rebind(Name n, Object o) throws NamingException { throw unsupported(); }
   public void rebind(String n, Object o) throws NamingException { throw unsupported(); }
   public void unbind(Name n) throws NamingException { throw unsupported(); }
   public void unbind(String n) throws NamingException { throw unsupported(); }
   public void rename(Name o, Name n) throws NamingException { throw unsupported(); }
   public void rename(String o, String n) throws NamingException { throw unsupported(); }
   public NamingEnumeration<NameClassPair> list(Name n) throws NamingException { throw unsupported(); }
   public NamingEnumeration<NameClassPair> list(String n) throws NamingException { throw unsupported(); }
   public NamingEnumeration<Binding> listBindings(Name n) throws NamingException { throw unsupported(); }
   public NamingEnumeration<Binding> listBindings(String n) throws NamingException { throw unsupported(); }
   public void destroySubcontext(Name n) throws NamingException { throw unsupported(); }
   public void destroySubcontext(String n) throws NamingException { throw unsupported(); }
   public Context createSubcontext(Name n) throws NamingException { throw unsupported(); }
   public Context createSubcontext(String n) throws NamingException { throw unsupported(); }
   public Object lookupLink(Name n) throws NamingException { throw unsupported(); }
   public Object lookupLink(String n) throws NamingException { throw unsupported(); }
   public NameParser getNameParser(Name n) throws NamingException { throw unsupported(); }
   public NameParser getNameParser(String n) throws NamingException { throw unsupported(); }
   public Name composeName(Name n, Name p) throws NamingException { throw unsupported(); }
   public String composeName(String n, String p) throws NamingException { throw unsupported(); }
}
