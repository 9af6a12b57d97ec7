/*
 * Command-line JNDI client: it builds an environment naming the provider's initial context factory
 * and the URL from the first argument, maps optional arguments onto logon keys, looks up one name,
 * prints the result and closes the context. A NamingException is printed as class and message
 * rather than thrown.
 */
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Looks a factory up through JNDI and prints it.
 * Usage: Lookup URL NAME [PRINCIPAL PASSWORD SYSTEM_PASSWORD CLIENT_NAME]
 */
public class Lookup
{
   public static void main(String[] args)
   {
      Hashtable<String, Object> env = new Hashtable<>();
      env.put(Context.INITIAL_CONTEXT_FACTORY, "com.soldarex.jndi.WLEInitialContextFactory");
      env.put(Context.PROVIDER_URL, args[0]);
      String[] keys = {Context.SECURITY_PRINCIPAL, Context.SECURITY_CREDENTIALS,
            "com.soldarex.system.password", "com.soldarex.client.name"};
      // Arguments from the third onward fill the keys in order, so giving only PRINCIPAL and
      // PASSWORD sets just the first two keys.
      for (int i = 2; i < args.length; i++)
         env.put(keys[i - 2], args[i]);
      try
      {
         Context ctx = new InitialContext(env);
         try
         {
            System.out.println(args[1] + " = " + ctx.lookup(args[1]));
         }
         finally
         {
            ctx.close();
         }
      }
      catch (NamingException ex)
      {
         System.out.println(ex.getClass().getName() + ": " + ex.getMessage());
      }
   }
}
