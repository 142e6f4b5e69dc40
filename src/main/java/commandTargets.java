/**
 * Runs an unlock exchange on top of commandNames' state machine. Once a request has been sent,
 * stored value 5 is 1, so start jumps to state 4 and shows a prompt. Confirming shows the command
 * and enters state 7, where update checks the stored token against a hashed answer. Success sets
 * value 0 to 1 and ends in state 9. A non-null wrong answer counts toward three tries, kept in
 * value 7, before the flow drops to state 3.
 */
class commandTargets extends commandNames {
	private String retryMessage;
	protected String startMessage;
	private String successMessage;
	private String saltText;
	protected String errorMessage;
	protected String urlPrefix;
	
	void init () {
		errorMessage = MidletLauncher.decode ("o+WmybzQtNr9ianKpculwKPX94PszLjQtZXmg/GH4pC+nt210LPY+JH/i+6c8pfjw7DVodW80rXG5ofpja3Zq9Lyk/SV/JK8");

		// The retry, start, success and salt texts are set only when isEnabled returns true;
		// otherwise they stay null.
		if (isEnabled ()) {
			retryMessage = MidletLauncher.decode ("o/642bDcud39iebGsNWnzqjR8YXtiKjYrd+81LXGo42t/rPgwK3Eo8u/n/Ge6sqiw7XQ8ILnhuWN6Iys2aqK85bizOy4yrOT8pX0nfPTutT0lbXTtsHhjOOO64Xxgqw");
			startMessage = MidletLauncher.decode ("o+G12vqM6ZvylO3NudG0lOSR44Doifqfv9aiguuYuNaz0LXGtdSm3/+L5MSnyKbIrc66mu6BodW92Pix36vOvNK3w+0");
			successMessage = MidletLauncher.decode ("o7zogOGP5Je2ltO917jB4ZX9mLjeq8eri/2Y6pnwn/HQ");
			saltText = MidletLauncher.decode ("o5D4jPiIsp2y0b7QpMGv2/Wd+IrlhvSV84epyqXI54Tgk7zPqtiuwqfT/Inni+SH7NO63uM");
		}
		
		super.init ();
		urlPrefix = url;
	}
	
	void start () {
		if ((MidletLauncher.readValue (5) == 1)) {
			state = 4;
			keyPressed (-1);
		} else {
			super.start ();
		}
	}
	
	void keyPressed (int keyCode) {
		switch (state) {
			case 4:
				state = 6;
				MidletLauncher.setFlag (-1, true);
				MidletLauncher.setFlag (-2, true);
				MidletLauncher.showMessage (startMessage);
				break;
				
			case 6:
				if (keyCode == -1) {
					MidletLauncher.setFlag (-1, false);
					MidletLauncher.setFlag (-2, false);
					MidletLauncher.showCommand (command);
					state = 7;
				}
				
				if (keyCode == -2) {
					state = 5;
				}
				break;
				
			case 8:
				state = 4;
				keyPressed (keyCode);
				break;
				
			case 9:
				state = 5;
				break;
				
			default:
				super.keyPressed (keyCode);
		}
	}
	
	protected void send () {
		// Builds a token from a system property plus the current time and stores it as value 4.
		// The token goes after 'a' on the saved URL prefix, so each send uses a fresh token.
		long message = MidletLauncher.checksum ((System.getProperty (MidletLauncher.decode ("o7bbstGjzKnNpNC51riW5orrn/mW5Ik")) + System.currentTimeMillis ()).getBytes ());
		
		MidletLauncher.writeValue (4, message);
		url = urlPrefix + 'a' + message;
		super.send ();

		if (state == 4) {
			MidletLauncher.writeValue (7, 0);
			MidletLauncher.writeValue (5, 1);
		}
	}
	
	boolean update () {
		if (state == 7) {
			verifyChecksum ();
		}
		
		return super.update ();
	}

	private void verifyChecksum () {
		MidletLauncher.setFlag (-2, false);
		MidletLauncher.setFlag (-1, true);

		String message = MidletLauncher.readValue (4) + "";
		String serverAnswer = MidletLauncher.hashString (saltText + message);
		String responseMessage;
		
		try {
			if ((Long.parseLong (serverAnswer) == MidletLauncher.checksum ((message + MidletLauncher.decode ("o6fTodSx")).getBytes ()))) {
				MidletLauncher.writeValue (0, 1);
				state = 9;
				responseMessage = successMessage;
			} else {
				throw new Exception ();
			}
		} catch (Exception e) {
			state = 8;
			
			// A null answer makes parseLong throw, but it shows the error message and is not
			// counted as a try.
			if (serverAnswer == null) {
				responseMessage = errorMessage;
			} else {
				responseMessage = retryMessage;
				
				long tries = MidletLauncher.readValue (7);
				tries++;
				
				// On the third failure (for example, stored 2 incremented to 3), the flow moves to
				// state 3 without storing the count.
				if (tries >= 3) {
					state = 3;
				} else {
					MidletLauncher.writeValue (7, tries);
				}
			}
		}

		MidletLauncher.showMessage (responseMessage);
	}
}
