package com.soldarex.util;

import java.text.MessageFormat;

/**
 * Formats catalogue messages. No catalogues ship, so the given default text is used.
 */
public class Messages
{
   /**
    * The catalog and number do not choose the text. The text is a MessageFormat pattern, so a
    * literal apostrophe must be doubled.
    */
   public static String format(int catalog, int number, String text, Object... args)
   {
      return MessageFormat.format(text, args);
   }
}
