/*
 * Stand-in for a server process of the CORBA domain, not the domain itself: it serves the
 * FactoryFinder and SecurityCurrent initial references on 127.0.0.1 so that the JNDI provider can
 * run against it.
 * Usage: DomainServer PORT AUTH_TYPE SYSTEM_PASSWORD PRINCIPAL PASSWORD [FACTORY...]
 */
package com.soldarex.stub;

import com.soldarex.Tobj.AuthType;
import com.soldarex.Tobj.FactoryFinderPOA;
import com.soldarex.Tobj.FactoryNotFound;
import com.soldarex.Tobj.PrincipalAuthenticatorPOA;
import com.soldarex.Tobj.TP;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.POAPackage.WrongPolicy;
import org.omg.Security.AuthenticationStatus;
import org.omg.Security.OpaqueHolder;
import org.omg.Security.SecAttribute;
import org.omg.SecurityLevel2.CredentialsHolder;
import org.omg.SecurityLevel2.CurrentPOA;
import org.omg.SecurityLevel2.PrincipalAuthenticator;
import org.omg.SecurityLevel2.PrincipalAuthenticatorHelper;

public class DomainServer
{
   public static void main(String[] args) throws Exception
   {
      start(args);
      System.out.println("domain ready on 127.0.0.1:" + args[0]);
      TP.orb().run();
   }

   /** Makes TP's ORB listen on the port and registers the domain's objects with it. */
   public static void start(String[] args) throws Exception
   {
      System.setProperty("com.sun.corba.ee.ORBServerHost", "127.0.0.1");
      System.setProperty("com.sun.corba.ee.ORBServerPort", args[0]);
      com.sun.corba.ee.spi.orb.ORB orb = (com.sun.corba.ee.spi.orb.ORB) TP.orb();
      POA poa = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
      poa.the_POAManager().activate();
      PrincipalAuthenticator pa = PrincipalAuthenticatorHelper.narrow(poa.servant_to_reference(
            new Authenticator(Integer.parseInt(args[1]), args[2], args[3], args[4])));
      orb.register_initial_reference("SecurityCurrent", poa.servant_to_reference(new CurrentPOA()
      {
         public PrincipalAuthenticator principal_authenticator()
         {
            return pa;
         }
      }));
      List<String> names = Arrays.asList(args).subList(5, args.length);
      orb.register_initial_reference("FactoryFinder", poa.servant_to_reference(new FactoryFinderPOA()
      {
         public org.omg.CORBA.Object find_factory(String name) throws FactoryNotFound
         {
            if (!names.contains(name))
               throw new FactoryNotFound(name);
            try
            {
               return poa.create_reference("IDL:factory/" + name + ":1.0");
            }
            catch (WrongPolicy ex)
            {
               throw new org.omg.CORBA.INTERNAL(ex.toString());
            }
         }
      }));
   }

   static class Authenticator extends PrincipalAuthenticatorPOA
   {
      private final int level;
      private final String systemPassword, principal;
      private final byte[] password;

      Authenticator(int level, String systemPassword, String principal, String password)
      {
         this.level = level;
         this.systemPassword = systemPassword;
         this.principal = principal;
         this.password = password.getBytes(StandardCharsets.UTF_8);
      }

      public AuthType get_auth_type()
      {
         return AuthType.from_int(level);
      }

      public AuthenticationStatus logon(String who, String client, String sysPassword, String userPassword,
            byte[] userData)
      {
         byte[] given = (userPassword != null) ? userPassword.getBytes(StandardCharsets.UTF_8) : userData;
         return answer("logon", who, (level == 0) || (systemPassword.equals(sysPassword)
               && principal.equals(who) && ((level == 1) || Arrays.equals(password, given))));
      }

      public AuthenticationStatus authenticate(int method, String who, byte[] data, SecAttribute[] privileges,
            CredentialsHolder creds, OpaqueHolder continuation, OpaqueHolder specific)
      {
         continuation.value = specific.value = new byte[0];
         return answer("authenticate", who,
               (method == 0x43455254) && principal.equals(who) && Arrays.equals(password, data));
      }

      private AuthenticationStatus answer(String how, String who, boolean ok)
      {
         AuthenticationStatus status = ok ? AuthenticationStatus.SecAuthSuccess : AuthenticationStatus.SecAuthFailure;
         System.out.println(how + " " + who + ": " + (ok ? "success" : "failure"));
         return status;
      }
   }
}
