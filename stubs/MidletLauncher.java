// Stand-in for the maker's billing library (MidletLauncher), which cannot be had here. It runs the
// purchase verification (commandTargets) on a plain form, keeps its numbers in a record store, never
// takes a payment (only a test's own call sets paid) and never contacts the licence server, whose
// answer is always a refusal (null when a test marks the server unreachable).
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class MidletLauncher implements CommandListener {
	static boolean paid = false;
	static boolean serverReachable = true;
	static commandNames flow;
	private static MIDlet midlet;
	private static Displayable gameScreen;
	static Form form = new Form ("");
	private static Command ok = new Command ("OK", Command.OK, 1);
	private static Command back = new Command ("Back", Command.BACK, 1);

	static {
		form.setCommandListener (new MidletLauncher ());
	}

	public static void attach (MIDlet m) {
		midlet = m;
		flow = new commandTargets ();
		flow.init ();
		flow.start ();
	}

	public static void detach () {
		flow = null;
	}

	// Base64 text; plain byte i is byte i XOR byte i+1, the first plain byte is the length of the text
	static String decode (String text) {
		String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		byte[] data = new byte[text.length () * 3 / 4];
		int bits = 0, count = 0, n = 0;
		for (int i = 0; i < text.length (); i++) {
			int v = alphabet.indexOf (text.charAt (i));
			if (v >= 0) {
				bits = bits << 6 | v;
				count += 6;
				if (count >= 8) {
					count -= 8;
					data[n++] = (byte)(bits >> count);
				}
			}
		}
		byte[] plain = new byte[n - 1];
		for (int i = 0; i < plain.length; i++) {
			plain[i] = (byte)(data[i] ^ data[i + 1]);
		}
		return new String (plain, 1, plain[0] & 0xFF);
	}

	static long readValue (int slot) {
		return readValues ()[slot];
	}

	static void writeValue (int slot, long value) {
		long[] values = readValues ();
		values[slot] = value;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream ();
			DataOutputStream out = new DataOutputStream (bytes);
			for (int i = 0; i < values.length; i++) {
				out.writeLong (values[i]);
			}
			byte[] data = bytes.toByteArray ();
			RecordStore store = RecordStore.openRecordStore ("billing", true);
			if (store.getNumRecords () == 0) {
				store.addRecord (data, 0, data.length);
			} else {
				store.setRecord (1, data, 0, data.length);
			}
			store.closeRecordStore ();
		} catch (Exception e) {
		}
	}

	private static long[] readValues () {
		long[] values = new long[8];
		try {
			RecordStore store = RecordStore.openRecordStore ("billing", true);
			if (store.getNumRecords () != 0) {
				DataInputStream in = new DataInputStream (new ByteArrayInputStream (store.getRecord (1)));
				for (int i = 0; i < values.length; i++) {
					values[i] = in.readLong ();
				}
			}
			store.closeRecordStore ();
		} catch (Exception e) {
		}
		return values;
	}

	// key -1 is the OK command, -2 the Back command
	static void setFlag (int key, boolean on) {
		Command c = key == -1 ? ok : back;
		if (on) {
			form.addCommand (c);
		} else {
			form.removeCommand (c);
		}
	}

	static void showMessage (String text) {
		form.deleteAll ();
		form.append (text);
		Display display = Display.getDisplay (midlet);
		if (display.getCurrent () != form) {
			gameScreen = display.getCurrent ();
			display.setCurrent (form);
		}
	}

	static void showCommand (String command) {
		showMessage (command);
	}

	static long checksum (byte[] data) {
		return Checksum.compute (new String (data));
	}

	// the licence server's answer to url; the address is never contacted and the answer never accepts
	static String hashString (String url) {
		return serverReachable ? "REFUSED" : null;
	}

	public void commandAction (Command c, Displayable d) {
		flow.keyPressed (c == ok ? -1 : -2);
		if (!flow.update () && gameScreen != null) {
			Display.getDisplay (midlet).setCurrent (gameScreen);
		}
	}
}
