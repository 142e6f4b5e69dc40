// Stand-in for the maker's billing library (not to be had): the base of a purchase flow, which
// commandTargets extends. States: 0 idle, 3 not paid, 4 paid, 5 closed (commandTargets adds 6-9).
// Billing answers unpaid: send() succeeds only when a test's own call has set MidletLauncher.paid.
class commandNames {
	int state = 0;
	String url;
	String command;

	void init () {
		url = "sms://";
		command = "Connecting...";
	}

	void start () {
		state = 0;
	}

	void keyPressed (int keyCode) {
		state = 5;
	}

	protected void send () {
		state = MidletLauncher.paid ? 4 : 3;
	}

	boolean update () {
		return state != 0 && state != 5;
	}

	boolean isEnabled () {
		return MidletLauncher.readValue (0) != 1;
	}
}
