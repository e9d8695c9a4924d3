/*
 * Retries hooking the media players under a view. Each run calls tryHookMediaPlayers and, on
 * failure, reposts itself on the same Handler.
 */
package com.dralatec.traceback.integrations.adcolony;

import android.os.Handler;
import android.view.View;

import com.dralatec.traceback.SafeRunnable;

final class MediaPlayerHookTask extends SafeRunnable {

	private AdColonyIntegration owner;
	private View view;
	private Handler handler;

	MediaPlayerHookTask(AdColonyIntegration integration, View view, Handler handler) {
		super();
		owner = integration;
		this.view = view;
		this.handler = handler;
	}

	@Override
	public final void safeRun() {
		// Re-post until the view's media players are hooked
		if (!AdColonyIntegration.tryHookMediaPlayers(owner, this.view)) {
			// Retries every 100 ms with no retry cap, stopping only once the hook call returns
			// true.
			this.handler.postDelayed(this, 100);
		}
	}

}
