/*
 * Tracks nested action executions together with the Rhino script stack depth, so a failure can
 * report a mixed trace of actions and script frames. Each pushed entry records how many script
 * frames existed when it was pushed. executeAction pushes an entry, runs the action, unwraps a
 * Java-wrapped result and pops in finally. An ExecutionError is built while the failing entries
 * are still on the stack, and it merges them with the current script frames into stackState,
 * innermost first.
 */
package com.norteren.ab.easy;

import android.util.Log;

import com.norteren.app.Action;
import com.norteren.app.CommonNode;

import java.util.Stack;

import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.ScriptStackElement;

public class ExecutionStack {
    public class StackEntry {
        public final CommonNode action;
        public final Scope scope;
        /**
         * Script stack depth when the entry was pushed; ExecutionError lists the script frames
         * above this depth before this entry.
         */
        public final int jsStackSize;
        public final Object extra;
        StackEntry(Action action, Scope scope, int jsStackSize, Object extra) {
            // The action must be a CommonNode or null, or the cast throws ClassCastException.
            this.action = (CommonNode) action;
            this.scope = scope;
            this.jsStackSize = jsStackSize;
            this.extra = extra;
        }

        @Override
        public String toString() {
            if (action!=null)
                return action.getTraceText();
            return extra!=null?extra.toString():"(unknown)";
        }
    }

    /**
     * The pop in finally keeps the stack balanced on success and on failure. Wrapping happens
     * inside catch, before that pop, so the ExecutionError captures this entry. An ExecutionError
     * or ReturnException is rethrown unchanged, so nested calls never wrap twice.
     */
    public Object executeAction(Action action, Scope scope) {
        int jsStackSize = getJavascriptStackSize();
        stack.push(
                new StackEntry(action, scope, jsStackSize, null));
        Object result = null;
        try {
            action.execute(scope);
            result = scope.result();
            if (result instanceof NativeJavaObject) {
                // The unwrapped value is written back, so later reads of the scope's result see
                // the plain Java object.
                result = ((NativeJavaObject) result).unwrap();
                scope.putResult(result);
            }
        } catch (Throwable ex) {
            if (!(ex instanceof ReturnException))
                Log.e("ExecutionStack", "catch", ex);
            if (ex instanceof ExecutionError || ex instanceof ReturnException)
                throw ex;
            throw new ExecutionError(ex);
        }
        finally {
            stack.pop();
        }
        return result;
    }

    /**
     * Returns the count of javascript stack elements.
     */
    private int getJavascriptStackSize() {
        // The exception is created only to read the current script stack, and it is never thrown.
        EvaluatorException st = new EvaluatorException("console");
        ScriptStackElement[] scriptStack = st.getScriptStack();
        return scriptStack==null?0:scriptStack.length;
    }

    /**
     * Must be paired with pop by the caller; unlike executeAction, nothing pops this entry
     * automatically.
     */
    public void push(Action action, Scope scope, Object extra) {
        stack.push(new StackEntry(action, scope, getJavascriptStackSize(), extra));
    }

    public void pop() {
        stack.pop();
    }

    public int getTopNodeId() {
        // Returns 0 when the stack is empty or the top entry has no action.
        if (stack.size()==0)
            return 0;
        StackEntry top = peek();
        if (top!=null && top.action!=null)
            return top.action.getNodeId();
        return 0;
    }

    private Stack<StackEntry> stack = new Stack<StackEntry>();

    public Stack<StackEntry> getStack() {
        return stack;
    }

    public StackEntry peek() {
        // java.util.Stack throws EmptyStackException here when the stack is empty.
        return stack.peek();
    }

    public StackEntry peekBelow() {
        // The entry directly under the top, or null when there are fewer than two.
        return stack.size()<2?null:stack.get(stack.size()-2);
    }

    public class ExecutionError extends JavaScriptException {
        private boolean reported;

        /**
         * The same instance propagates unchanged through outer executeAction calls, so this flag
         * lets later catches tell that it was already reported.
         */
        public boolean isReported() {
            return reported;
        }

        public void setReported() {
            this.reported = true;
        }

        private Throwable throwable;
        public final ScriptStackElement[] scriptStack;
        public final Object[] stackState;
        private ExecutionError(Throwable throwable) {
            super(throwable);
            this.throwable = throwable;
            EvaluatorException st = new EvaluatorException("console");
            scriptStack = st.getScriptStack();
            // Sized as exactly one slot per entry plus one per script frame, and each is placed
            // once.
            stackState = new Object[stack.size()+scriptStack.length];
            Log.i("ExecutionStack", "stack.size="+stack.size()+", scriptStack.length="+scriptStack.length);
            int curScriptStackIndex = scriptStack.length;
            int index = 0;
            // Interleave script stack elements with the entries they were recorded above
            for (int i=stack.size()-1; i>=0; i--) {
                StackEntry entry = stack.get(i);
                // Example: 5 script frames s0..s4 and entries e0 (depth 1) and e1 (depth 3) give
                // s4, s3, e1, s2, s1, e0, s0.
                while (entry.jsStackSize<curScriptStackIndex) {
                    curScriptStackIndex--;
                    stackState[index++] = scriptStack[curScriptStackIndex];
                }
                stackState[index++] = entry;
            }
            // The script frames below the lowest entry
            while (curScriptStackIndex > 0)
                stackState[index++] = scriptStack[--curScriptStackIndex];
            Log.i("ExecutionStack", "curScriptStackIndex="+curScriptStackIndex+", index="+index);
        }

        public Throwable getThrowable() {
            return throwable;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            // One line per element of stackState, innermost first.
            for (int i=0; i<stackState.length; i++) {
                sb.append(stackState[i].toString());
                sb.append("\n");
            }
            return sb.toString();
        }

        public Object[] getStack() {
            return stackState;
        }

        @Override
        public ScriptStackElement[] getScriptStack() {
            // Returns a copy, so callers cannot change the stored frames.
            return scriptStack.clone();
        }

    }


}
