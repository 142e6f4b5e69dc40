/**
 * Watches key presses for three four-key sequences. Keys other than fire and back go into an
 * eight-slot ring buffer. A fire or back press compares the four newest stored keys against each
 * sequence. If any sequence matches, sound 9 plays even when sound is disabled. Once matchedSeqB
 * or matchedSeqC has matched, it stays true.
 */
public final class CodeDetector {
	public static boolean codeMatched = false;
	public static boolean matchedSeqA = false;
	public static boolean matchedSeqB = false;
	public static boolean matchedSeqC = false;
	
	private final static int seqA[] = {
		52, 
		51, 
		55, 
		54
	};
	
	private final static int seqB[] = {
		54, 
		51, 
		57, 
		56
	};
	
	private final static int seqC[] = {
		50, 
		54, 
		55, 
		55
	};
	
	private static int[] keyHistory = {0, 0, 0, 0, 0, 0, 0, 0};
	private static int historyPos = 0;

	public static void checkKeyHistory () {
		if (KeyInput.keyPending) {
			if (!KeyInput.back & !KeyInput.fire) {
				keyHistory[historyPos] = KeyInput.lastKeyCode;
				KeyInput.keyPending = false;
				
				historyPos++;
				
				if (historyPos >= keyHistory.length) {
					historyPos = 0;
				}
				
				return;
			}
			
			// Kolla kodföljd
			int q = historyPos;
			boolean oldB = matchedSeqB;
			boolean oldC = matchedSeqC;
			
			matchedSeqC = matchedSeqB = matchedSeqA = true;
			
			// Walks backwards from the newest entry: c = -1 compares each sequence's last element
			// with the most recent key, and older slots beyond a sequence's length are skipped.
			for (int c = -1; c >= -keyHistory.length; c--) {
				q--;
				if (q < 0) {
					q = keyHistory.length - 1;
				}
				
				if (seqA.length + c >= 0) {
					matchedSeqA &= seqA[seqA.length + c] == keyHistory[q];
				}
				
				if (seqB.length + c >= 0) {
					matchedSeqB &= seqB[seqB.length + c] == keyHistory[q];
				}
				
				if (seqC.length + c >= 0) {
					matchedSeqC &= seqC[seqC.length + c] == keyHistory[q];
				}
			}
			
			codeMatched = matchedSeqA | matchedSeqB | matchedSeqC;
			
			if (codeMatched) {
				GameController.clearKeys ();
				boolean oldSilent = SoundManager.enabled;
				SoundManager.enabled = true;
				GameController.playSound (9);
				SoundManager.enabled = oldSilent;
			}
			
			matchedSeqB |= oldB;
			matchedSeqC |= oldC;
		}
	}
}
