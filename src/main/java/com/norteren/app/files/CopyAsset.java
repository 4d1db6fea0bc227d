/*
 * Copies assets to a destination on the files executor without blocking the caller. from and to
 * are evaluated on the calling thread. The copy then runs in the background. onDone or onError is
 * handed back to the main thread with a scope derived from the caller's.
 */
package com.norteren.app.files;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.CommonNode;

public class CopyAsset extends AppObject implements Action {

	private Action from;
	private Action to;
	private Action onDone;
	private Action onError;

	@Override
	public Object execute(Scope scope) {
		
		// These are evaluated before submitting, so the background task works with fixed values; a
		// null destination fails at once rather than in the task.
		final String from = evalToString(this.from, null, scope);
		final Object to = executeIfAction(this.to, scope);
		
		if (to==null) throw new CommonNode.AppError("The destination is null", "to");		
		
		easy.getFilesExecutor().submit(() -> {
			try {
				if (debug()) debug("Copying from "+from+" to "+to);

				easy.files.copyAssets(from, to.toString());
		
				if (debug()) debug("Done");

				if (onDone!=null) {
					Scope scope2=makeNewScope(scope);
					easy.executeOnMainThread(onDone, scope2);
				}
			} catch (final Throwable ex) {
				if (debug()) debug("Error "+ex.toString());

				if (onError!=null) {
					easy.executeOnMainThread(new Runnable() {
						@Override
						public void run() {
							Scope scope2=makeNewScope(scope);
							scope2.put("error", ex);
							executeBoxed("onError", onError, scope2);
						}
					});
				}
			}
		});

		// Returns before the copy finishes.
		return scope.result();
	}

}
