/*
 * Loads one language's strings from a bundled text file into a static table and serves them by
 * index. selectLanguage or loadLanguage picks one of five files, loadFile opens it as a class
 * resource and loadStrings parses it: the first line gives the count and each later line one
 * trimmed string. getString returns a placeholder for an index outside that count.
 */
import java.io.InputStream;
import java.io.InputStreamReader;

public final class LanguageStrings {

   public static String[] languageFiles = new String[] {"/lngEN.txt", "/lngFR.txt", "/lngDE.txt", "/lngES.txt", "/lngIT.txt"};
   private static String[] strings;
   /**
    * Header count from the last parsed file; getString bounds-checks against it.
    */
   private static int stringCount;

   /**
    * Returns 0 for null or for text that Integer.parseInt rejects.
    */
   public static int parseIntOrZero(String s) {
      if(s != null) {
         try {
            return Integer.parseInt(s);
         } catch (Throwable e) {
            return 0;
         }
      }

      return 0;
   }

   private static void loadFile(String path) {
      try {
         Object owner = new Object();
         InputStream stream = owner.getClass().getResourceAsStream(path);
         loadStrings(stream);
         stream.close();
         return;
      } catch (Exception e) {
         return;
      }
   }

   private static void loadStrings(InputStream stream) {
      String[] loaded = null;
      int count = 0;

      try {
         StringBuffer buffer = new StringBuffer();
         // Each byte becomes one char under ISO-8859-1.
         InputStreamReader reader = new InputStreamReader(stream, "ISO8859_1");

         int read;
         while((read = reader.read()) != -1) {
            if(read == '\n') {
               // Lines end at '\n', and trim also strips a preceding '\r'.
               String line = buffer.toString().trim();
               // the first line holds the number of strings
               if(loaded == null) {
                  stringCount = Integer.parseInt(line);
                  loaded = new String[stringCount];
               } else {
                  loaded[count++] = line;
               }

               buffer = new StringBuffer();
               continue;
            }

            buffer.append((char)read);
         }

         // The final line needs no newline and lands in slot count. Any exception, such as more
         // lines than the header count, is swallowed, and the strings parsed so far still replace
         // the table because the assignment follows the catch.
         loaded[count] = buffer.toString().trim();
         reader.close();
      } catch (Exception e) {
      }

      strings = loaded;
   }

   public static void loadLanguage(int index) {
      loadFile(languageFiles[index]);
   }

   /**
    * Loads the languageFiles entry whose name carries the code ("en" gives /lngEN.txt) and returns
    * its index; an unknown code loads and returns 0.
    */
   public static int selectLanguage(String code) {
      int index = languageFiles.length - 1;
      // Only indexes from the end down to 1 are tested, with 0 as the fallback; "de" matches
      // /lngDE.txt at index 2.
      while(index > 0 && languageFiles[index].indexOf(code.toUpperCase()) < 0) {
         --index;
      }

      loadLanguage(index);
      return index;
   }

   public static String getString(int index) {
      return index >= 0 && index < stringCount?strings[index]:"TRANS:UNKNOWN " + index;
   }

   public static String passThrough(String text) {
      return text;
   }
}
