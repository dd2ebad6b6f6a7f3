/*
 * Stand-in for the phone operator's online game-center SDK (com.emag.open), which no registry
 * serves. Only the member the game calls is here.
 */
package com.emag.open;

/**
 * Receives the result of a challenge that the game center started.
 */
public interface ChallengeBack {

	void doChallenge(String a_scoreString);
}
