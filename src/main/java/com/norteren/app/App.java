/*
 * Root application node. setup publishes the node manager and this node on the easy handle, gives
 * each Receiver among the features its appSetup call, and then runs start-up scripts. findFeature
 * looks up a named feature through the node manager.
 */
package com.norteren.app;

import com.norteren.ab.easy.Easy;
import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.NodeManager;
import com.norteren.ab.easy.Scope;
import com.norteren.app.app.Features;

public class App extends AppBase {
	private CommonNode adMob;

	private LazyField<Features> features;

	@Override
	public void setup(Easy easy) {
		super.setup(easy);
		easy.nodeManager = getNodeManager();
		easy.app = this;
		// Receivers marked registerOnStart are registered once per process.
		if (features != null)
			features.get().visitForType(Receiver.class, Receiver::appSetup);
		Scope scope = easy.getGlobal();
		int[] executableFeatures = easy.runtime.getExecutableFeatures();
		NodeManager nodeManager = getNodeManager();
		// Ids come from the runtime's executable features and run in array order against the
		// global scope. Ids whose node is not a Script are skipped.
		for (int i = 0; i < executableFeatures.length; i++) {
			CommonNode commonNode = nodeManager.getNode(executableFeatures[i]);
			if(commonNode instanceof Script)
				easy.execute((Script) commonNode, scope);
		}
	}

	@SuppressWarnings("unchecked")
	public <T> T findFeature(String name, Class<? extends T> clas) {
	    // The cast is unchecked, so the caller's T must match the node manager's result.
	    return (T) getNodeManager().findFeature(name, clas);
	}

	public Object getAdMob() {
		return adMob;
	}
}
