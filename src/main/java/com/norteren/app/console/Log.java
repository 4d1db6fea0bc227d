/*
 * Evaluates a message, turns it into text and writes it to the app log, labelled with a stack
 * entry.
 */
package com.norteren.app.console;

import com.norteren.ab.easy.EasyConsole;
import com.norteren.ab.easy.ExecutionStack;
import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;

public class Log extends AppObject implements Action {
	private Action message;

	public Object execute(Scope s) {
		String str = EasyConsole.objectToString(executeIfAction(message, s),
				true);
		// The entry from peekBelow labels the log line; when it is null, the fixed label
		// "ConsoleLog" is used instead.
		ExecutionStack.StackEntry entry = easy.getStack().peekBelow();
		String source = entry != null ? entry.toString() : "ConsoleLog";
		easy.log(str, source, 0);
		return s.result();
	}

}
