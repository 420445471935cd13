/*
 * Converts objects to and from Java serialization form, stored either in a file or in a byte
 * array. The file variants check the path first and log failures through UpgLogger with localized
 * texts. The byte-array variants only wrap the standard object streams. Objects written must
 * implement Serializable, and reading needs the written classes on the classpath.
 */
package oracle.upgrade.commons.helpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.logger.UpgLogger;

/**
 * This class is used for (de)serialization of objects to files or byte arrays.
 */
public class ObjectSerializer {

  //No instanciation
  private ObjectSerializer(){}
  
  /**
   * Serializes an object and saves it to a file
   * @param o the object to be saved
   * @param path the absolute file path
   * @param logger UpgLogger
   * @throws IOException if the file cant be read/write/open
   */
  public static void serialize(Object o, String path, UpgLogger logger) throws IOException {
    File file = new File(path);
    // A missing file is created first. If createNewFile reports false, for example because the
    // file appeared after the exists check, the method stops with an unchecked
    // IllegalStateException rather than an IOException.
    if(!file.exists()){
      if(!file.createNewFile()){
        logger.warn(AppContext.lang.txt("OS_M1",file.getAbsolutePath()));
        throw new IllegalStateException(AppContext.lang.txt("OS_M2",file.getAbsolutePath()));
      }
    }
    logger.debug("Serializing object to "+file.getAbsolutePath());
    // FileOutputStream truncates an existing file, so its previous content is replaced, not
    // appended to.
    try(ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file))){
      oos.writeObject(o);
    }
    logger.debug("Object serialization successful to "+file.getAbsolutePath());
  }

  /**
   * deserializes a file and returns the deserialized object
   * @param path absolute file location
   * @param logger UpgLogger
   * @return the deserialized object
   * @throws IOException if there is any IO exception
   */
  public static Object deserialize(String path, UpgLogger logger) throws IOException {
    File file = new File(path);
    // Absent paths and directories are rejected with an unchecked IllegalStateException that
    // carries the same text that is logged.
    if(!file.exists() || !file.isFile()){
      logger.error(AppContext.lang.txt("OS_M3",file.getAbsolutePath()));
      throw new IllegalStateException(AppContext.lang.txt("OS_M3",file.getAbsolutePath()));
    }
    // An empty file would make the ObjectInputStream constructor fail on the missing stream
    // header, so it is rejected earlier with its own message.
    if(file.length()==0){
      logger.error(AppContext.lang.txt("OS_M5",file.getAbsolutePath()));
      throw new IllegalStateException(AppContext.lang.txt("OS_M5",file.getAbsolutePath()));
    }
    try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file))) {
      return ois.readObject();
    } catch (ClassNotFoundException e) {
      logger.error(AppContext.lang.txt("OS_M6",file.getAbsolutePath()),e);
      throw new IOException(AppContext.lang.txt("OS_M6",file.getAbsolutePath()));
    }
  }


  /**
   * Serializes an object
   * @param o the object to be serialized
   * @return byte array
   * @throws IOException if there is any IO exception
   */
  public static byte[] serialize(Object o) throws IOException {
    try(ByteArrayOutputStream bos = new ByteArrayOutputStream(); ObjectOutput out = new ObjectOutputStream(bos)){
      out.writeObject(o);
      // ObjectOutputStream buffers internally, so it must be flushed before toByteArray or the
      // array may lack the object's data.
      out.flush();
      return bos.toByteArray();
    }
  }

  /**
   * Convets a byte array in an
   * Object
   * @param bytes byte [] array
   * @return an Object
   * @throws IOException if there is any IO exception
   * @throws ClassNotFoundException if the class for the desired object does not exist
   */
  public static Object deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
    // Unlike the file variant, this lets ClassNotFoundException propagate unchanged, and an empty
    // array fails in the ObjectInputStream constructor with an EOFException.
    try (ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        ObjectInput in = new ObjectInputStream(bis)) {
      return in.readObject();
    }
  }
}
