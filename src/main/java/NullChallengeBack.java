/*
 * Supplies a ChallengeBack whose doChallenge ignores the score string it receives.
 */
import com.emag.open.ChallengeBack;

final class NullChallengeBack implements ChallengeBack {

	/**
	 * 挑战开始之后会调用这里的方法，这里不做任何处理。
	 *  
	 */
    public final void doChallenge(String a_scoreString) {
	}
}
