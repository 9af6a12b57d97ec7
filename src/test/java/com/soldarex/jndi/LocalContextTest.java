package com.soldarex.jndi;

import static com.soldarex.jndi.RemoteContextTest.env;
import static org.junit.Assert.*;

import com.soldarex.BootstrapFactory;
import com.soldarex.Tobj.TP;
import com.soldarex.Tobj_Bootstrap;
import com.soldarex.stub.DomainServer;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 5, 6, 7 and 10, inside the process of a stand-in domain whose logon needs every value. */
public class LocalContextTest
{
   static String url;

   @BeforeClass
   public static void startDomain() throws Exception
   {
      int port = RemoteContextTest.freePort();
      // Arguments follow DomainServer's usage: port, type 2, system password, principal, password,
      // then the one factory Bank.
      DomainServer.start(new String[] {"" + port, "2", "sys", "alice", "secret", "Bank"});
      // the remote bootstraps' ORBs in this process must not take the server's port
      System.clearProperty("com.sun.corba.ee.ORBServerPort");
      url = "//127.0.0.1:" + port;
   }

   static void assertFinds(Hashtable<String, Object> env) throws NamingException
   {
      Context ctx = new InitialContext(env);
      try
      {
         assertTrue(ctx.lookup("Bank").toString().contains("IDL:factory/Bank:1.0"));
      }
      finally
      {
         ctx.close();
      }
   }

   @Test
   public void inProcessContextUsesTheServersOrbAndKeepsItsBootstrap() throws Exception
   {
      // a remote bootstrap released first leaves the in-process one unauthenticated and undestroyed
      new InitialContext(RemoteContextTest.user(url, "secret")).close();
      // env(null) sets no provider URL, which selects the in-process bootstrap.
      assertFinds(env(null));
      assertSame(TP.orb(), WLEInitialContextFactory.getIt().orb());
      // The kept bootstrap still resolves, showing that closing the in-process context did not
      // destroy it.
      assertNotNull(TP.bootstrap().resolve_initial_references("FactoryFinder"));
   }

   @Test
   public void poolContextUsesTheBootstrapKeptUnderItsName() throws Exception
   {
      BootstrapFactory.putClientContext("pool", new Tobj_Bootstrap(TP.orb(), url));
      assertFinds(env("wlepool://pool"));
      try
      {
         new InitialContext(env("wlepool://other"));
         fail();
      }
      catch (NamingException ex)
      {
         assertEquals("ERROR: Cannot obtain bootstrap object for connection pool: \"other\"", ex.getMessage());
      }
   }

   @Test
   public void codeBaseIsAddedOnceAndLoadsClasses() throws Exception
   {
      Path dir = Files.createTempDirectory("codebase");
      Path source = Files.writeString(dir.resolve("Plugin.java"), "public class Plugin {}");
      // Compiles Plugin into the temporary directory so that the code base has a class to load; 0
      // is the compiler's success code.
      assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-proc:none", source.toString()));
      URL codeBase = dir.toUri().toURL();
      // remote, so that no in-process bootstrap is kept before the in-process test
      String auth = Context.SECURITY_AUTHENTICATION;
      new InitialContext(env(url, auth, "none", "com.soldarex.codebase", codeBase.toString())).close();
      // The same code base given as a URL object rather than a string must not add a second entry,
      // as the URL array check shows.
      new InitialContext(env(url, auth, "none", "com.soldarex.codebase", codeBase)).close();
      URLClassLoader loader = (URLClassLoader) WLEInitialContextFactory.getLoader();
      assertArrayEquals(new URL[] {codeBase}, loader.getURLs());
      // The class must come from the code-base loader itself, not from a parent loader.
      assertEquals(loader, loader.loadClass("Plugin").getClassLoader());
      try
      {
         new InitialContext(env(url, auth, "none", "com.soldarex.codebase", "no url"));
         fail();
      }
      catch (NamingException ex)
      {
         assertEquals("ERROR: Malformed code base URL", ex.getMessage());
      }
   }
}
