/*
 * Reads a whole asset into memory, as bytes or decoded as text. On an IOException it runs onError
 * when one is set; otherwise it throws AppError.
 */
package com.norteren.app.files;

import com.norteren.ab.IOUtils;
import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.CommonNode;

import java.io.IOException;

/**
 * Reads an asset as bytes or as text
 */
public class ReadAsset extends AppObject implements Action {

	public ReadAsset() {
	}

	private Action name;
	private Action asText;
	private Action onError;

	@Override
	public Object execute(Scope scope) {
		
		String name=evalToString(this.name, null, scope);
		boolean asText=evalToBoolean(this.asText, false, scope);
		
		try {
			// The asset is read fully, so large assets sit in memory at once.
			byte[] bytes=IOUtils.readStream(easy.assets.open(easy.context, name));
			
			// new String(bytes) decodes with the platform's default charset.
			if (asText) scope.putResult(new String(bytes));
			else scope.putResult(bytes);
			
			if (debug()) debug("Read "+name+", "+bytes.length+" bytes, asText="+asText);
		}catch(IOException ex) {
			if (onError==null) throw new CommonNode.AppError(ex);
			else {
				// These values go into the caller's own scope rather than a new one, and the
				// result keeps its earlier value.
				scope.put("exception", ex);
				scope.put("name", name);
				scope.put("asText", asText);
				executeBoxed("onError", onError, scope);
			}
		}

		return scope.result();
	}

}
