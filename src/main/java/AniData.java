/*
 * Loads a binary animation resource into arrays of frame rectangles, per-action part layouts and
 * per-animation timing entries, and keeps one instance per resource path in a shared table. get
 * normalizes the path and builds the instance on first request. The constructor reads every
 * section in a fixed order, so the file layout must match the read sequence exactly. A read
 * failure is printed and leaves the remaining fields unset or partly filled.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

public class AniData {
   public String path;
   public String name;
   public SpriteImage image;
   public short[][] frames;
   public byte[] partCounts;
   public byte[][][] partOffsets;
   public byte[][][] partModules;
   public byte[] animLengths;
   public byte[][][] animFrames;
   /**
    * Keyed by the path with its leading slash, so "a.ani" and "/a.ani" share one entry. An
    * instance whose load failed is still stored and is returned on later calls.
    */
   public static Hashtable cache = new Hashtable();

   public static AniData get(String resourcePath) {
      if(cache == null) {
         cache = new Hashtable();
      }

      if(!resourcePath.startsWith("/")) {
         resourcePath = new StringBuffer().append("/").append(resourcePath).toString();
      }

      AniData data = (AniData)cache.get(resourcePath);
      if(data == null) {
         cache.put(resourcePath, new AniData(resourcePath));
         data = (AniData)cache.get(resourcePath);
      }

      return data;
   }

   private AniData(String resourcePath) {
      this.load(resourcePath);
   }

   private void load(String resourcePath) {
      if(!resourcePath.startsWith("/")) {
         resourcePath = new StringBuffer().append("/").append(resourcePath).toString();
      }

      this.path = resourcePath;
      InputStream input = this.getClass().getResourceAsStream(resourcePath);
      DataInputStream stream = new DataInputStream(input);

      try {
         // Counts in the file are single signed bytes, so each section can hold at most 127
         // entries. A byte above that reads as negative, the array allocation throws, and the load
         // ends in the catch below.
         byte nameLength = stream.readByte();
         this.name = "";

         // The name is stored as nameLength two-byte characters read with readChar; the literal
         // name "null" means the resource has no image.
         for(int i = 0; i < nameLength; ++i) {
            this.name = new StringBuffer().append(this.name).append(stream.readChar()).toString();
         }

         if(this.name.equals("null")) {
            this.image = null;
         } else {
            this.image = SpriteImage.load(this.name);
         }

         byte frameCount = stream.readByte();
         this.frames = new short[frameCount][4];

         for(int i = 0; i < frameCount; ++i) {
            for(int j = 0; j < 4; ++j) {
               // Each frame holds four ints, and the short cast keeps only the low 16 bits of
               // each.
               this.frames[i][j] = (short)stream.readInt();
            }
         }

         byte actionCount = stream.readByte();

         // eight values per action are stored in the file but not used
         for(int i = 0; i < actionCount; ++i) {
            for(int j = 0; j < 8; ++j) {
               stream.readInt();
            }
         }

         this.partCounts = new byte[actionCount];

         for(int i = 0; i < actionCount; ++i) {
            this.partCounts[i] = stream.readByte();
         }

         // Offset arrays are padded to maxFrames; only the first partCounts[i] entries per action
         // are read, and the rest stay 0.
         byte maxFrames = stream.readByte();
         this.partOffsets = new byte[actionCount][maxFrames][2];
         this.partModules = new byte[actionCount][maxFrames][2];

         for(int i = 0; i < actionCount; ++i) {
            for(int j = 0; j < maxFrames; ++j) {
               // Module indices and transforms are read as bytes before the offsets, which are read
               // as ints; the order must match the file.
               for(int k = 0; k < this.partModules[i][j].length; ++k) {
                  if(j < this.partCounts[i]) {
                     this.partModules[i][j][k] = stream.readByte();
                  }
               }

               for(int k = 0; k < this.partOffsets[i][j].length; ++k) {
                  if(j < this.partCounts[i]) {
                     this.partOffsets[i][j][k] = (byte)stream.readInt();
                  }
               }
            }
         }

         byte timingCount = stream.readByte();
         this.animLengths = new byte[timingCount];

         for(int i = 0; i < timingCount; ++i) {
            this.animLengths[i] = stream.readByte();
         }

         byte maxTimings = stream.readByte();
         // Each entry has room for three bytes, but the third is never read and stays 0.
         this.animFrames = new byte[timingCount][maxTimings][3];

         for(int i = 0; i < timingCount; ++i) {
            for(int j = 0; j < maxTimings; ++j) {
               for(int k = 0; k < 2; ++k) {
                  if(j < this.animLengths[i]) {
                     // Only two ints per entry are read, and only for the first animLengths[i]
                     // entries.
                     this.animFrames[i][j][k] = (byte)stream.readInt();
                  }
               }
            }
         }
      } catch (Exception e) {
         // Fields assigned before the failure keep their values and later ones stay null, so
         // callers must cope with a partly loaded object.
         System.out.println(new StringBuffer().append("loadANI error: ").append(this.path).toString());
         System.out.println(e);
      } finally {
         try {
            stream.close();
         } catch (Exception e) {
         }
      }

   }
}
