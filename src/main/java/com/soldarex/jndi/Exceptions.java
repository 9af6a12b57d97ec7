/*
 * Builds javax.naming exceptions for the JNDI provider. The overloads that take a CORBA exception
 * choose the closest naming subclass by the exception's type, use the looked-up name as the
 * message and attach the CORBA exception as root cause, so callers can still inspect it.
 */
package com.soldarex.jndi;

import com.soldarex.Tobj.FactoryNotFound;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.UserException;
import org.omg.CORBA.ORBPackage.InvalidName;

/**
 * Makes javax.naming exceptions, with the CORBA exception that caused them as root cause.
 */
class Exceptions
{
   static NamingException wNamingException(String msg)
   {
      return new NamingException(msg);
   }

   static NamingException wNamingException(String msg, Throwable cause)
   {
      return withCause(new NamingException(msg), cause);
   }

   static AuthenticationException wAuthenticationException(String msg)
   {
      return new AuthenticationException(msg);
   }

   static AuthenticationException wAuthenticationException(String msg, Throwable cause)
   {
      return withCause(new AuthenticationException(msg), cause);
   }

   static NamingException corba2NamingException(UserException ex, boolean remote)
   {
      // Passes a null name, so the resulting exception has a null message.
      return corba2NamingException(ex, null, remote);
   }

   static NamingException corba2NamingException(UserException ex, String name, boolean remote)
   {
      // A factory the FactoryFinder does not know and an initial reference id the bootstrap cannot
      // resolve both read as a missing name.
      if ((ex instanceof FactoryNotFound) || (ex instanceof InvalidName))
         return withCause(new NameNotFoundException(name), ex);
      return withCause(new NamingException(name), ex);
   }

   static NamingException corba2NamingException(SystemException ex, String name, boolean remote)
   {
      NamingException ne;
      // Example: OBJECT_NOT_EXIST for "Nope" gives NameNotFoundException("Nope"). COMM_FAILURE and
      // TRANSIENT become CommunicationException, and any other system exception falls back to a
      // plain NamingException.
      if (ex instanceof OBJECT_NOT_EXIST)
         ne = new NameNotFoundException(name);
      else if ((ex instanceof COMM_FAILURE) || (ex instanceof TRANSIENT))
         ne = new CommunicationException(name);
      else if (ex instanceof NO_PERMISSION)
         ne = new NoPermissionException(name);
      else
         ne = new NamingException(name);
      return withCause(ne, ex);
   }

   private static <T extends NamingException> T withCause(T ne, Throwable cause)
   {
      ne.setRootCause(cause);
      return ne;
   }
}
