package com.soldarex.jndi;

import static org.junit.Assert.*;

import com.soldarex.BootstrapFactory;
import com.soldarex.Tobj.InvalidDomain;
import com.soldarex.Tobj.TP;
import com.soldarex.Tobj_Bootstrap;
import com.soldarex.stub.DomainServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 1 to 4 and 8, against stand-in domains at authentication types 0, 1 and 2. */
public class RemoteContextTest
{
   static final String SYS = "com.soldarex.system.password", CLIENT = "com.soldarex.client.name";
   static final List<Process> domains = new ArrayList<>();
   static String url0, url1, url2;

   @BeforeClass
   public static void startDomains() throws Exception
   {
      url0 = startDomain("0");
      url1 = startDomain("1");
      url2 = startDomain("2");
      BootstrapFactory.putClientContext("pool", new Tobj_Bootstrap(TP.orb(), url2));
   }

   @AfterClass
   public static void stopDomains()
   {
      domains.forEach(Process::destroy);
   }

   static int freePort() throws Exception
   {
      // Port 0 makes the system choose an unused port; the socket closes on return so that the
      // domain can bind that number.
      try (ServerSocket s = new ServerSocket(0))
      {
         return s.getLocalPort();
      }
   }

   static String startDomain(String level) throws Exception
   {
      int port = freePort();
      // Runs DomainServer in a new JVM with this test's class path. Its error output goes to the
      // test's own, and its standard output is piped back.
      Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), DomainServer.class.getName(), "" + port, level, "sys",
            "alice", "secret", "Bank").redirectError(ProcessBuilder.Redirect.INHERIT).start();
      domains.add(p);
      // Blocks until the child's first line, which DomainServer prints only after start has
      // registered its objects.
      new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
      return "//127.0.0.1:" + port;
   }

   /** The environment with the URL, if any, and the pairs given; user(...) adds all of type 2's values. */
   static Hashtable<String, Object> env(String url, Object... pairs)
   {
      Hashtable<String, Object> env = new Hashtable<>();
      env.put(Context.INITIAL_CONTEXT_FACTORY, WLEInitialContextFactory.class.getName());
      if (url != null)
         env.put(Context.PROVIDER_URL, url);
      // Pairs alternate key and value: env(url, SYS, "sys") puts SYS mapped to "sys". Keys must be
      // Strings.
      for (int i = 0; i < pairs.length; i += 2)
         env.put((String) pairs[i], pairs[i + 1]);
      return env;
   }

   static Hashtable<String, Object> user(String url, Object credentials)
   {
      // Type 2 needs the system password, principal, client name and credentials. The credentials
      // stay an Object so that tests can pass a String, bytes or an invalid value such as 7.
      return env(url, SYS, "sys", Context.SECURITY_PRINCIPAL, "alice", CLIENT, "app",
            Context.SECURITY_CREDENTIALS, credentials);
   }

   /** Expects no context; a logon stopped before it is sent leaves the bootstrap, so it is released. */
   static NamingException refused(Hashtable<String, Object> env)
   {
      try
      {
         new InitialContext(env).close();
      }
      catch (NamingException ex)
      {
         // Copying env leaves the caller's table intact. The none context reaches the same
         // bootstrap without a logon, and closing it gives that bootstrap back. Its own failure,
         // as for a bad URL, is ignored.
         Hashtable<String, Object> none = new Hashtable<>(env);
         none.put(Context.SECURITY_AUTHENTICATION, "none");
         try
         {
            new InitialContext(none).close();
         }
         catch (NamingException ignored)
         {
         }
         return ex;
      }
      throw new AssertionError("a context was given");
   }

   static void assertRefused(String message, Hashtable<String, Object> env)
   {
      NamingException ex = refused(env);
      assertTrue(ex instanceof AuthenticationException);
      assertEquals(message, ex.getMessage());
   }

   @Test
   public void remoteLookupFindsFactoriesByName() throws Exception
   {
      Context ctx = new InitialContext(env(url0));
      try
      {
         assertTrue(ctx.lookup("Bank").toString().contains("IDL:factory/Bank:1.0"));
         assertThrows(NameNotFoundException.class, () -> ctx.lookup("Nope"));
      }
      finally
      {
         ctx.close();
      }
      assertTrue(refused(env("127.0.0.1")).getRootCause() instanceof InvalidDomain);
   }

   @Test
   public void simpleLogonNeedsTheValuesOfTheDomainsType() throws Exception
   {
      Hashtable<String, Object> good = env(url1, SYS, "sys", Context.SECURITY_PRINCIPAL, "alice", CLIENT, "app");
      new InitialContext(good).close();
      // Each row pairs a key removed from the valid type-1 environment with the name that the
      // refusal message must show.
      String[][] missing = {{SYS, "WLEContext.SYSTEM_PASSWORD"}, {Context.SECURITY_PRINCIPAL,
            "Context.SECURITY_PRINCIPAL"}, {CLIENT, "WLEContext.CLIENT_NAME"}};
      for (String[] m : missing)
      {
         Hashtable<String, Object> env = new Hashtable<>(good);
         env.remove(m[0]);
         assertRefused("ERROR: Missing required value for " + m[1], env);
      }
      // A principal that is not a String is refused as invalid rather than as missing.
      good.put(Context.SECURITY_PRINCIPAL, 7);
      assertRefused("ERROR: Invalid value specified for Context.SECURITY_PRINCIPAL", good);

      new InitialContext(user(url2, "secret".getBytes())).close();
      assertRefused("ERROR: Missing required value for Context.SECURITY_CREDENTIALS",
            env(url2, SYS, "sys", Context.SECURITY_PRINCIPAL, "alice", CLIENT, "app"));
      assertRefused("ERROR: Invalid value specified for Context.SECURITY_CREDENTIALS", user(url2, 7));
      assertRefused("ERROR: Authentication failure, status code = 1", user(url2, "wrong"));
   }

   @Test
   public void strongLogonAuthenticatesTheCredentials() throws Exception
   {
      // Strong logon here gives only the principal and credentials, with no system password or
      // client name.
      Object[] strong = {Context.SECURITY_AUTHENTICATION, "strong", Context.SECURITY_PRINCIPAL, "alice"};
      Hashtable<String, Object> env = env(url2, strong);
      env.put(Context.SECURITY_CREDENTIALS, "secret");
      new InitialContext(env).close();
      env.put(Context.SECURITY_CREDENTIALS, "wrong".getBytes());
      assertRefused("ERROR: Authentication failure, status code = 1", env);
   }

   @Test
   public void noneSkipsLogonAndOtherTypesAreRefused() throws Exception
   {
      Context ctx = new InitialContext(env(url2, Context.SECURITY_AUTHENTICATION, "none"));
      try
      {
         assertNotNull(ctx.lookup("Bank"));
         // a pool context leaves the logon of the shared bootstrap to the next remote context
         new InitialContext(env("wlepool://pool")).close();
         // The wrong password is refused although a bootstrap is open, so the none and pool
         // contexts left no logon to reuse.
         assertRefused("ERROR: Authentication failure, status code = 1", user(url2, "wrong"));
      }
      finally
      {
         ctx.close();
      }
      // "digest" is not an accepted authentication type and is refused as an invalid value.
      assertRefused("ERROR: Invalid value specified for Context.SECURITY_AUTHENTICATION",
            env(url2, Context.SECURITY_AUTHENTICATION, "digest"));
   }

   @Test
   public void lastCloseDestroysTheBootstrapAndTheNextContextLogsOnAgain() throws Exception
   {
      // a pool context closed before the remote ones keeps no claim on their bootstrap
      new InitialContext(env("wlepool://pool")).close();
      WLEInitialContextFactory factory = new WLEInitialContextFactory();
      Context first = factory.getInitialContext(user(url2, "secret"));
      Context second = factory.getInitialContext(user(url2, "secret"));
      first.close();
      // Closing first twice gives back one claim, so second's claim keeps the bootstrap alive.
      first.close();
      // second still holds the bootstrap, so its logon is reused and a wrong password is not checked
      Context third = new InitialContext(user(url2, "wrong"));
      second.close();
      third.close();
      // With second and third closed, no claim is left, so the next context logs on afresh and the
      // wrong password is checked.
      assertRefused("ERROR: Authentication failure, status code = 1", user(url2, "wrong"));
   }
}
