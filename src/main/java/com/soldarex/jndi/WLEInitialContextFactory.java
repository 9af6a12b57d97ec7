package com.soldarex.jndi;

import com.soldarex.BootstrapFactory;
import com.soldarex.Tobj.FactoryFinder;
import com.soldarex.Tobj.FactoryFinderHelper;
import com.soldarex.Tobj.InvalidDomain;
import com.soldarex.Tobj.PrincipalAuthenticator;
import com.soldarex.Tobj.PrincipalAuthenticatorHelper;
import com.soldarex.Tobj.TP;
import com.soldarex.Tobj_Bootstrap;
import com.soldarex.util.Messages;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UserException;
import org.omg.Security.AuthenticationStatus;
import org.omg.Security.OpaqueHolder;
import org.omg.Security.SecAttribute;
import org.omg.SecurityLevel2.CredentialsHolder;
import org.omg.SecurityLevel2.CurrentHelper;

public class WLEInitialContextFactory implements InitialContextFactory
{
	public static final String WLEPOOL = "wlepool://";
   /**
    * Lazily created singleton; getLoader forces its creation before returning the shared loader.
    */
   private static WLEInitialContextFactory THE_ONE = null;
   /**
    * ORB behind the shared bootstrap, set by getBootstrap and returned by orb().
    */
   private static org.omg.CORBA.ORB orb = null;
   /**
    * Shared non-pooled bootstrap, created on the first getBootstrap call and cleared by
    * releaseBootstrap once the last remote context is released.
    */
   private static Tobj_Bootstrap bs = null;
   // # of open WLEContext instances
   private static int contextUsecount = 0;
   /**
    * doAuth stays true until a successful logon on the remote bootstrap, so later contexts skip
    * authentication; is_remote records whether the shared bootstrap was built from a URL.
    */
   private static boolean doAuth = true, is_remote = false;
   /**
    * Starts with no URLs and accumulates code bases; getLoader hands it out.
    */
   private static Loader loader = new Loader();
   /**
    * URLs already given to loader, so each code base is added only once.
    */
   private static Set codeBases = new HashSet();

   /**
    * Overrides addURL so the enclosing factory in the same package can call what URLClassLoader
    * keeps protected.
    */
   static class Loader extends URLClassLoader
   {
      Loader()
      {
         super(new URL[0]);
      }

      protected void addURL(URL url)
      {
         super.addURL(url);
      }
   }

   /**
    * Adds the URL to the shared loader unless already present; two contexts naming the same code
    * base add it once.
    */
   private synchronized void addCodeBase(URL url)
   {
      if (!codeBases.contains(url))
      {
         loader.addURL(url);
         codeBases.add(url);
      }
   }

   /**
    * Synchronized so concurrent first calls from getIt create a single instance.
    */
   private synchronized static WLEInitialContextFactory createIt()
   {
      if (THE_ONE == null)
         THE_ONE = new WLEInitialContextFactory();
      return THE_ONE;
   }

   /**
    * Builds the shared bootstrap only on the first call; later calls return it and ignore url,
    * even a different one. A non-empty url gives a remote bootstrap on a new ORB; null or empty
    * uses TP's ORB and bootstrap.
    */
   private synchronized static Tobj_Bootstrap getBootstrap(String url)
         throws InvalidDomain, NamingException
   {
      if (bs == null)
      {
         if ((url != null) && (url.length() > 0))
         {
            is_remote = true;
            Properties props = Tobj_Bootstrap.getRemoteProperties();
            // Only when no ORB class is set system-wide are these ORB classes put into both the
            // ORB properties and the system properties, so later ORB.init calls pick the same
            // classes.
            if (System.getProperty("org.omg.CORBA.ORBClass") == null)
            {
               // getRemoteProperties may return null; a fresh Properties object is used then.
               if (props == null)
                  props = new Properties();
               props.put(
                     "org.omg.CORBA.ORBClass", "com.soldarex.CORBA.iiop.ORB");
               props.put(
                     "org.omg.CORBA.ORBSingletonClass",
                     "com.soldarex.CORBA.idl.ORBSingleton");
               System.setProperty(
                     "org.omg.CORBA.ORBClass",
                     "com.soldarex.CORBA.iiop.ORB");
               System.setProperty(
                     "org.omg.CORBA.ORBSingletonClass",
                     "com.soldarex.CORBA.idl.ORBSingleton");
            }

            try
            {
               orb = org.omg.CORBA.ORB.init(
                     (String[]) null,
                     props);
            }
            catch (SystemException e)
            {
               throw Exceptions.wNamingException(
                     Messages.format(
                           6,
                           1,
                           "ERROR: Could not initialize the ORB"),
                     e);
            }
            bs = new Tobj_Bootstrap(orb, url);
            // A new remote bootstrap needs its own logon, so authentication is re-armed.
            doAuth = true;
         }
         else
         {
            orb = TP.orb();
            bs = TP.bootstrap();
         }
      }

      return bs;
   }

   /**
    * Steps run in order: choose a bootstrap, register a code base, authenticate if needed, resolve
    * FactoryFinder, count the context. With a null env no URL or code base is read and the shared
    * bootstrap is used.
    */
   public Context getInitialContext(Hashtable env) throws NamingException
   {
      String url = null;
      Tobj_Bootstrap bs = null;
      FactoryFinder ff = null;
      boolean pooled = false;

      if (env != null)
         url = (String) env.get(Context.PROVIDER_URL);

      // A pooled bootstrap is not stored in the static field, and pooled = true skips
      // authentication below.
      if ((url != null) && (url.startsWith(WLEPOOL)))
      {
         String s = url.substring(WLEPOOL.length());
         bs = BootstrapFactory.getClientContext(s);
         if (bs == null)
            throw Exceptions.wNamingException(
               Messages.format(
                  6,
                  52,
                  "ERROR: Cannot obtain bootstrap object for connection pool: \"{0}\"", s));
         pooled = true;
      }
      else
      {
         try
         {
            bs = getBootstrap(url);
         }
         catch (UserException ex)
         {
            // Checked CORBA errors from bootstrap creation, such as InvalidDomain, are converted
            // together with the URL.
            throw Exceptions.corba2NamingException(ex, url, is_remote);
         }
         catch (SystemException ex)
         {
            throw Exceptions.wNamingException(
               Messages.format(
                  6,
                  2,
                  "ERROR: Could not create the Bootstrap object - check the URL"),
               ex);
         }
      }

      if (env != null)
      {
         // The code base may be a URL or a String; a String is parsed and a malformed one raises a
         // NamingException, while other types are ignored.
         Object codeBase = env.get("com.soldarex.codebase");
         if (codeBase instanceof URL)
            addCodeBase((URL) codeBase);
         else if (codeBase instanceof String)
         {
            try
            {
               addCodeBase(new URL((String) codeBase));
            }
            catch (MalformedURLException ex)
            {
               throw Exceptions.wNamingException(
                  Messages.format(
                     6,
                     3,
                     "ERROR: Malformed code base URL"),
                  ex);
            }
         }
      }

      // Holding the class lock makes the doAuth check and its clearing atomic, so only one
      // concurrent caller logs on.
      synchronized (getClass())
      {
         if ((is_remote) && (doAuth) && (!pooled))
         {
            String authtype = null;
            String principal = null;
            String cname = null;
            String encodedpwd = null;
            String pswd = null;
            Object creds = null;
            byte[] bcreds = null;
            PrincipalAuthenticator pa = null;
            AuthenticationStatus status = null;

            authtype = (String) env.get(Context.SECURITY_AUTHENTICATION);
            // A missing SECURITY_AUTHENTICATION defaults to "simple"; "none" skips authentication,
            // and any value other than simple, strong or none is rejected at the end.
            if (authtype == null)
               authtype = "simple";

            if (authtype.equals("simple") || (authtype.equals("strong")))
            {
               try
               {
                  principal = (String) env.get(Context.SECURITY_PRINCIPAL);
               }
               catch (ClassCastException ex)
               {
                  throw Exceptions.wAuthenticationException(
                     Messages.format(
                        6,
                        4,
                        "ERROR: Invalid value specified for Context.SECURITY_PRINCIPAL"),
                     ex);
               }
               try
               {
                  cname = (String) env.get("com.soldarex.client.name");
               }
               catch (ClassCastException ex)
               {
                  throw Exceptions.wAuthenticationException(
                     Messages.format(
                        6,
                        5,
                        "ERROR: Invalid value specified for WLEContext.CLIENT_NAME"),
                     ex);
               }
               try
               {
                  pswd = (String) env.get("com.soldarex.system.password");
               }
               catch (ClassCastException ex)
               {
                  throw Exceptions.wAuthenticationException(
                     Messages.format(
                        6,
                        6,
                        "ERROR: Invalid value specified for WLEContext.SYSTEM_PASSWORD"),
                     ex);
               }
               try
               {
                  // Credentials may be a String, used as the encoded password, or a byte array;
                  // any other non-null type fails the cast and becomes an authentication
                  // exception, while null leaves both unset.
                  creds = env.get(Context.SECURITY_CREDENTIALS);
                  if (creds instanceof String)
                     encodedpwd = (String) creds;
                  else
                     bcreds = (byte[]) creds;
               }
               catch (ClassCastException ex)
               {
                  throw Exceptions.wAuthenticationException(
                     Messages.format(
                        6,
                        7,
                        "ERROR: Invalid value specified for Context.SECURITY_CREDENTIALS"),
                     ex);
               }

               try
               {
                  org.omg.SecurityLevel2.Current cc =
                     CurrentHelper.narrow(
                        bs.resolve_initial_references("SecurityCurrent"));
                  pa = PrincipalAuthenticatorHelper.narrow(cc.principal_authenticator());

                  // For "simple", the required values depend on the authenticator's type value:
                  // with 2, credentials are required and control falls into case 1, which also
                  // demands system password, principal and client name; other values need none.
                  if (!authtype.equals("strong"))
                  {
                     // other authentication types need no further values
                     switch (pa.get_auth_type().value())
                     {
                        case 2 :
                           if (creds == null)
                              throw Exceptions.wAuthenticationException(
                                 Messages.format(
                                    6,
                                    8,
                                    "ERROR: Missing required value for Context.SECURITY_CREDENTIALS"));
                        case 1 : // fall through

                           if (pswd == null)
                              throw Exceptions.wAuthenticationException(
                                 Messages.format(
                                    6,
                                    9,
                                    "ERROR: Missing required value for WLEContext.SYSTEM_PASSWORD"));
                           if (principal == null)
                              throw Exceptions.wAuthenticationException(
                                 Messages.format(
                                    6,
                                    10,
                                    "ERROR: Missing required value for Context.SECURITY_PRINCIPAL"));
                           if (cname == null)
                              throw Exceptions.wAuthenticationException(
                                 Messages.format(
                                    6,
                                    11,
                                    "ERROR: Missing required value for WLEContext.CLIENT_NAME"));
                     }
                  }

                  if (doAuth)
                  {
                     if (authtype.equals("strong"))
                     {
                        // Mechanism id passed as the first argument of authenticate for "strong"
                        // logons.
                        int csiv2MechID = 0x43455254;
                        if (creds == null)
                           throw Exceptions.wAuthenticationException(
                              Messages.format(
                                 6,
                                 8,
                                 "ERROR: Missing required value for Context.SECURITY_CREDENTIALS"));
                        // String credentials are turned into UTF-8 bytes when no byte array was
                        // supplied.
                        if (bcreds == null)
                           bcreds =
                              encodedpwd.getBytes("UTF8");

                        status =
                           pa.authenticate(
                                 csiv2MechID,
                                 principal,
                                 bcreds,
                                 new SecAttribute[0],
                                 new CredentialsHolder(),
                                 new OpaqueHolder(),
                                 new OpaqueHolder());
                     }
                     else
                        status =
                           pa.logon(
                              principal,
                              cname,
                              pswd,
                              encodedpwd,
                              bcreds);

                     // The count is raised first because releaseBootstrap decrements it; with a
                     // count of 0 the pair leaves it at 0 and, for a remote bootstrap, destroys it
                     // so the next call builds a fresh one.
                     if (status != AuthenticationStatus.SecAuthSuccess)
                     {
                        contextUsecount++; // so we can call releaseBootstrap()
                        releaseBootstrap();
                        throw Exceptions.wAuthenticationException(
                           Messages.format(
                              6,
                              12,
                              "ERROR: Authentication failure, status code = {0}", status.value()));
                     }
                     // Later non-pooled remote contexts reuse this session without logging on
                     // again.
                     doAuth = false;
                  }
               }
               catch (UnsupportedEncodingException ex)
               {
                  throw Exceptions.wAuthenticationException(
                     Messages.format(
                        6,
                        13,
                        "ERROR: Authentication failure, unable to encode SECURITY_CREDENTIALS"),
                     ex);
               }
               catch (UserException ex)
               {
                  throw Exceptions.corba2NamingException(ex, is_remote);
               }
               catch (SystemException ex)
               {
                  throw Exceptions.wAuthenticationException(
                     Messages.format(
                        6,
                        14,
                        "ERROR: Authentication failure"),
                     ex);
               }
            }
            else if (!authtype.equals("none"))
               throw Exceptions.wAuthenticationException(
                  Messages.format(
                     6,
                     15,
                     "ERROR: Invalid value specified for Context.SECURITY_AUTHENTICATION"));
         }
      }

      try
      {
         // Resolved from whichever bootstrap was chosen, pooled or shared; both exception kinds
         // are converted with the name "FactoryFinder".
         ff = FactoryFinderHelper.narrow(bs.resolve_initial_references("FactoryFinder"));
      }
      catch (UserException ex)
      {
         throw Exceptions.corba2NamingException(ex, "FactoryFinder", is_remote);
      }
      catch (SystemException ex)
      {
         throw Exceptions.corba2NamingException(ex, "FactoryFinder", is_remote);
      }

      synchronized (WLEInitialContextFactory.class)
      {
         // Counted under the class lock, which releaseBootstrap also holds as a static
         // synchronized method.
         contextUsecount++;
      }
      return new WLEFactoryContext(env, ff, bs, is_remote);
   }

   public static WLEInitialContextFactory getIt()
   {
      // Skips locking once the instance exists; createIt rechecks under the lock.
      return THE_ONE == null ? createIt() : THE_ONE;
   }

   public static ClassLoader getLoader()
   {
      getIt();
      return loader;
   }

   public ORB orb()
   {
      return orb;
   }

   /**
    * Decrements the count; for a remote bootstrap reaching zero it destroys the current session
    * and clears bs and is_remote so the next getBootstrap builds a new one. A local bootstrap
    * stays in bs at zero, and doAuth is re-armed only by getBootstrap.
    */
   static synchronized void releaseBootstrap()
   {
      contextUsecount--;
      if (is_remote)
      {
         if (contextUsecount == 0)
         {
            bs.destroy_current();
            bs = null;
            is_remote = false;
         }
      }
   }
}
