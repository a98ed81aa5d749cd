/*
 * Reads a resource of key=value lines whose bytes are decoded two at a time into characters,
 * stores the pairs under lower-cased keys, and answers typed lookups from that table. Every getter
 * lower-cases its key and goes through lookup, which reloads the file if the table is gone.
 * Missing keys give defaults rather than errors: null from getString, -1 from getInt and {"-1"}
 * from getStringArray, so the numeric array getters return {-1}.
 */
import java.io.InputStream;
import java.util.Hashtable;

public class PropertyFile {
   private Hashtable values;
   private String path;

   public PropertyFile(String path) {
      this.path = path;
      this.load(path);
   }

   public String getString(String key) {
      String value = this.lookup(key.toLowerCase());
      return value != null?value:null;
   }

   public short[] getShortArray(String key) {
      int[] ints = this.getIntArray(key);
      short[] shorts = new short[ints.length];

      for(int i = 0; i < ints.length; ++i) {
         shorts[i] = (short)ints[i];
      }

      return shorts;
   }

   public int[] getIntArray(String key) {
      String[] parts = this.getStringArray(key);
      int[] ints = new int[parts.length];

      for(int i = 0; i < parts.length; ++i) {
         // Parts are not trimmed, so "1, 2" throws NumberFormatException on " 2"; numbers must be
         // separated by bare commas.
         ints[i] = Integer.parseInt(parts[i]);
      }

      return ints;
   }

   public byte[] getByteArray(String key) {
      String[] parts = this.getStringArray(key);
      byte[] bytes = new byte[parts.length];

      for(int i = 0; i < parts.length; ++i) {
         bytes[i] = Byte.parseByte(parts[i]);
      }

      return bytes;
   }

   public String[] getStringArray(String key) {
      String value = this.lookup(key.toLowerCase());
      if(value != null) {
         char[] chars = value.toCharArray();
         // There is one part per comma plus one, so "3,4,5" gives three.
         int count = 1;

         for(int i = 0; i < chars.length; ++i) {
            if(chars[i] == 44) {
               ++count;
            }
         }

         String[] parts = new String[count];
         int partIndex = 0;
         int start = 0;

         for(int i = 0; i < value.length(); ++i) {
            if(value.charAt(i) == 44) {
               parts[partIndex] = value.substring(start, i);
               ++partIndex;
               start = i + 1;
            } else if(partIndex == count - 1) {
               parts[partIndex] = value.substring(start, value.length());
               return parts;
            }
         }

         return parts;
      } else {
         return new String[]{"-1"};
      }
   }

   private String lookup(String key) {
      if(this.values == null) {
         this.load(this.path);
      }

      return (String)this.values.get(key.toLowerCase());
   }

   public int getInt(String key) {
      String value = this.lookup(key.toLowerCase());
      return value != null?Integer.parseInt(value):-1;
   }

   public void load(String resourcePath) {
      this.values = new Hashtable();
      InputStream input = null;

      try {
         // A missing resource makes the read throw. The error is printed and the table stays
         // empty, so every lookup returns its default.
         input = this.getClass().getResourceAsStream(resourcePath);
         boolean finished = false;
         byte[] single = new byte[1];
         StringBuffer line = new StringBuffer();

         while(!finished) {
            int read = input.read(single);
            if(read == -1 && line.length() > 0) {
               // A last line with no line feed ends at the end of the stream.
               single[0] = 10;
               read = 1;
            }

            if(read != -1) {
               if(single[0] == 10) {
                  // trim drops leading and trailing bytes at or below a space, such as the zero
                  // byte that follows a line feed in two-byte text, so pairing begins on a
                  // character boundary.
                  String text = line.toString().trim();
                  StringBuffer decoded = new StringBuffer("");
                  char[] chars = new char[text.length()];
                  byte[] bytes = new byte[text.length()];
                  text.getChars(0, text.length(), chars, 0);

                  for(int i = 0; i < chars.length; ++i) {
                     // Each byte was stored as one char, and this cast back recovers the original
                     // byte value.
                     bytes[i] = (byte)chars[i];
                  }

                  // every two bytes form one little-endian character
                  try {
                     int pos = 0;
                     while(pos < bytes.length) {
                        int low = bytes[pos++];
                        if(low < 0) {
                           low += 256;
                        }

                        int high;
                        if(pos < bytes.length) {
                           high = bytes[pos++];
                           if(high < 0) {
                              high += 256;
                           }
                        } else {
                           high = 0;
                        }

                        // The low byte comes first: 0x41 then 0x00 gives 'A'. An odd trailing byte
                        // gets a high byte of 0.
                        decoded.append((char)(low + (high << 8)));
                     }

                     text = decoded.toString();
                  } catch (Exception e) {
                     System.out.println(e);
                  }

                  // Lines starting with '#', lines of two or fewer characters and lines without
                  // '=' are skipped. The key is cut at the first '=', and a repeated key replaces
                  // the earlier value.
                  if(!text.startsWith("#") && decoded.length() > 2 && text.indexOf(61) != -1) {
                     String name = text.substring(0, text.indexOf(61)).trim().toLowerCase();
                     String value = text.substring(text.indexOf(61) + 1).trim();
                     this.values.put(name, value);
                  }

                  line.setLength(0);
               } else {
                  line.append((char)single[0]);
               }
            } else {
               finished = true;
            }
         }
      } catch (Exception e) {
         System.out.println(new StringBuffer().append("Error loading ").append(resourcePath).append(e).toString());
      } finally {
         try {
            input.close();
         } catch (Exception e) {
            System.out.println(new StringBuffer().append("Error closing ").append(resourcePath).append(e).toString());
         }
      }
   }
}
