package nz.co.meldavia.android.util;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Utility class containing functions for serializing objects
 * 
 */
public class JSASerializationUtil
{
	/**
	 * Saves the object to a private application file using java serialization.
	 * 
	 * Filename is just the filename (not full path).
	 * ** Filename should NOT contain path separators.
	 */
	public static void saveSerializableToFile(Serializable obj, Context context, String filename)
			throws IOException
	{
		saveSerializableToFile(obj, context, filename, false);
	}

	/**
	 * Saves the object to a private application file using java serialization,
	 * optionally deleting an existing file first.
	 * 
	 * Filename is just the filename (not full path).
	 * ** Filename should NOT contain path separators.
	 */
	public static void saveSerializableToFile(Serializable obj, Context context, String filename, boolean deleteExisting)
			throws IOException
	{
		if(obj == null || context == null || filename == null)
			throw new IllegalArgumentException();

		// Removing the file first makes the file hold only the new object.
		if(deleteExisting)
			context.deleteFile(filename);

		FileOutputStream fileOut = context.openFileOutput(filename, Context.MODE_PRIVATE);
		// If writeObject throws, neither stream is closed.
		ObjectOutputStream out = new ObjectOutputStream(fileOut);
		out.writeObject(obj);
		// Flushes the file stream only; the object stream's buffer is written when out.close()
		// runs.
		fileOut.flush();
		out.close();
		fileOut.close();
	}

	/**
	 * Loads a previously saved object from a private application file.
	 * 
	 * Filename is just the filename (not full path).
	 * ** Filename should NOT contain path separators.
	 */
	public static Serializable loadSerializableFromFile(Context context, String filename)
			throws IOException, ClassNotFoundException
	{
		if(context == null || filename == null)
			throw new IllegalArgumentException();

		FileInputStream fileIn = context.openFileInput(filename);
		ObjectInputStream in = new ObjectInputStream(fileIn);
		// The cast throws ClassCastException if the stored object is not Serializable.
		Serializable obj = (Serializable) in.readObject();
		in.close();
		fileIn.close();

		return obj;
	}

	/**
	 * Saves the object as a base 64 string.  The value returned
	 * can be reloaded using fromString.
	 * 
	 * @param object - the object to convert to a string
	 * @return the string representation of the object
	 * @throws IOException
	 */
	public static String toString(Serializable object)
			throws IOException
	{
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
		objectOutputStream.writeObject(object);
		// The object stream must be closed before toByteArray so its buffered bytes reach the
		// array.
		objectOutputStream.close();
		return new String(android.util.Base64.encode(byteArrayOutputStream.toByteArray(), android.util.Base64.DEFAULT));
	}

	/**
	 * From a base-64 representation, returns the corresponding Object.
	 * 
	 * @param value - the string which was previously generated with toString(Serializable)
	 * @return an Object reconstructed from the string
	 * @throws IOException
	 * @throws ClassNotFoundException if the class of the serialized object cannot be found
	 */
	public static Serializable fromString(String value)
			throws IOException, ClassNotFoundException
	{
		// Base64.decode throws IllegalArgumentException on badly formed input, not IOException.
		byte[] serialized = android.util.Base64.decode(value, android.util.Base64.DEFAULT);

		// create the Object
		ObjectInputStream objectInputStream = new ObjectInputStream(
				new ByteArrayInputStream(
						serialized));
		Serializable serial = (Serializable) objectInputStream.readObject();
		objectInputStream.close();
		return serial;
	}
}
