/*
 * Empty OnboardingVideoFragment callback used by P2POnboardingActivity.
 */
package de.talbelor.activities;

import app.channels.OnboardingVideoFragment;

public final class P2POnboardingCallback implements OnboardingVideoFragment.OnboardingCallback {

}
