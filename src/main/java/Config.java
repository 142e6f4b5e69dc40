/*
 * Reads a bundled resource of "key: value" lines into a shared table when constructed, then serves
 * the values as strings or ints. Lines are either length-prefixed UTF strings or raw bytes ended
 * by CR and one more byte.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

public final class Config {
	public Hashtable values = new Hashtable ();
	
	public Config (String resource, boolean isUtf8) {
			load (resource, isUtf8);
	}
	
	/**
	 * Byte mode returns null only when the stream ends or fails before a line has any byte, so a
	 * last line without CR is still returned.
	 */
	public static final String readLine (DataInputStream inf, boolean isUtf8) throws IOException {
		if (isUtf8) {
			return inf.readUTF ();
		}
		
		StringBuffer v = new StringBuffer ();
		
		try {
			byte b;
			while ((b = inf.readByte ()) != 0x0D) {
				v.append ((char)(b & 0xFF));
			}
			
			// Drops the byte after CR, read as the LF of a CRLF pair.
			inf.readByte ();
			return v.toString ();
		} catch (Exception e) {
		}
		
		return (v.length () > 0) ? v.toString () : null;
	}
	
	private void load (String fn, boolean isUtf8) {
		try {
			DataInputStream inf = new DataInputStream (Main.openResource (fn));
			String line;
			
			try {
				while ((line = readLine (inf, isUtf8)) != null) {
					int index;
					
					if ((index = line.indexOf (':')) > -1) {
						String key = line.substring (0, index);
						// Skips the colon and one more character, so "name: Bob" gives key "name"
						// and value "Bob", and "x:" gives an empty value.
						String val = line.substring (Math.min (index+2, line.length ()), line.length ());
						values.put (key, val);
					}
				}
			} catch (EOFException eof) {
			}
			
			inf.close ();
			System.gc ();
		} catch (Throwable t) {
			throw rethrowUnchecked (t);
		}
	}
	
	public final String getString (String key) {
		if (values.get (key) == null) {
			// A missing key comes back as the key text itself.
			return key;
		} else {
			return (String)values.get (key);
		}
	}
	
	public final int getInt (String key, int defaultVal) {
		if (values.get (key) == null) {
			return defaultVal;
		} else {
			try {
				return Integer.parseInt ((String)values.get (key));
			} catch (Exception e) {
				return defaultVal;
			}
		}
	}
	
	public final static String[] split (String s, char sep) {
		int items = 1;
		int pos;
		
		for (pos = 0; pos < s.length (); pos++) {
			if (s.charAt (pos) == sep) {
				items++;
			}
		}
		
		String[] result = new String[items];
		pos = items;
		
		while (--pos > 0) {
			// Fills slots from the end while trimming s, so "a,b,c" on ',' gives "c", then "b",
			// and leaves "a" for slot 0.
			result[pos] = s.substring (s.lastIndexOf (sep)+1);
			s = s.substring (0, s.lastIndexOf (sep));
		}
		
		result[0] = s;
		return result;
	}
	
	// Passes a checked exception on without declaring it.
	private static <T extends Throwable> RuntimeException rethrowUnchecked (Throwable thrown) throws T {
		throw (T)thrown;
	}
}
