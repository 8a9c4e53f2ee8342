// Stand-in for the ad client: an ad service that is not rebuilt here.
// It has only the member the app calls, shows no ad and uses no network.
package voice.sim.tpain.sing;

import android.content.Context;

public class AdClient {

	public void start2(Context context, String maturity) {
	}
}
