/*
 * Reads a Java-serialized Map from the file named by the first argument and writes it through
 * TextMapFile to that path with ".txt" appended.
 */
package app;

import app.io.TextMapFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Map;

public class MapConverter {
   public static void main(String[] args) throws IOException, ClassNotFoundException {
      File file = new File(args[0]);
      ObjectInputStream stream = new ObjectInputStream(new FileInputStream(file));
      Map map = (Map)stream.readObject();
      stream.close();

      TextMapFile.writeFile(new File(args[0] + ".txt"), map);
   }
}
