/*
 * Evaluates one value and runs every configured action whose test it passes, not just the first
 * one that matches. setup builds the list of tests once, keeping only the actions that are set, in
 * a fixed order: booleans, null and undefined, number sign, strings, then objects and functions.
 * execute stores the value as "value" and as the scope result, then runs the matching actions. If
 * none matched, it runs onOther. It returns whatever result the actions left in the scope.
 */
package com.norteren.app;

import com.norteren.ab.easy.Easy;
import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;

import java.util.ArrayList;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

/**
 * Checks the value. Can call an Action on each value type
 */
public class CheckValue extends AppObject implements Action {

    /**
     * Evaluated on each execute call; all the tests see its result.
     */
    private LazyField<Action> value;

    private LazyField<Action> onTrue;
    private LazyField<Action> onFalse;

    private LazyField<Action> onNull;
    private LazyField<Action> onNonNull;

    private LazyField<Action> onUndefined;

    private LazyField<Action> onNullOrUndefined;

    private LazyField<Action> onZero;
    private LazyField<Action> onNonZero;
    private LazyField<Action> onNegative;
    private LazyField<Action> onPositive;
    private LazyField<Action> onNonNegative;
    private LazyField<Action> onNonPositive;

    private LazyField<Action> onEmptyString;
    private LazyField<Action> onNonEmptyString;

    private LazyField<Action> onObject;
    private LazyField<Action> onFunction;

    private LazyField<Action> onOther;

  /**
   * Tests for the actions that are set, filled in setup, which must run before execute.
   */
  private OpRunner[] ops;

    public void setup(Easy easy) {
        super.setup(easy);

        ArrayList<OpRunner> runners = new ArrayList<>();

        if (onTrue != null) {
            runners.add(new OpRunner(onTrue) {
                boolean check(Object val) {
                    // Only a real Boolean counts, so a truthy number or string matches neither
                    // onTrue nor onFalse.
                    return val instanceof Boolean && (Boolean) val;
                }
            });
        }
        if (onFalse != null) {
            runners.add(new OpRunner(onFalse) {
                boolean check(Object val) {
                    return val instanceof Boolean && !((Boolean) val);
                }
            });
        }

        if (onNull != null) {
            runners.add(new OpRunner(onNull) {
                boolean check(Object val) {
                    return CommonNode.isNull(val);
                }
            });
        }

        if (onNonNull != null) {
            runners.add(new OpRunner(onNonNull) {
                boolean check(Object val) {
                    return !CommonNode.isNull(val);
                }
            });
        }

        if (onUndefined != null) {
            runners.add(new OpRunner(onUndefined) {
                boolean check(Object val) {
                    return val instanceof Undefined;
                }
            });
        }

        if (onNullOrUndefined != null) {
            runners.add(new OpRunner(onNullOrUndefined) {
                boolean check(Object val) {
                    // Matches both null and undefined, so when onNull and onUndefined are also
                    // set, up to three actions can run for one value.
                    return CommonNode.isNull(val) || !CommonNode.isDefined(val);
                }
            });
        }


        if (onZero != null) {
            runners.add(new OpRunner(onZero) {
                boolean check(Object val) {
                    // Numbers are compared as doubles, so Integer 0 and 0.0 both match, and so
                    // does -0.0, because -0.0 == 0.0.
                    return val instanceof Number && ((Number) val).doubleValue() == 0.0;
                }
            });
        }

        if (onNonZero != null) {
            runners.add(new OpRunner(onNonZero) {
                boolean check(Object val) {
                    // NaN counts as non-zero, since NaN != 0.0, but it matches none of the sign
                    // tests below.
                    return val instanceof Number && ((Number) val).doubleValue() != 0.0;
                }
            });
        }

        if (onNegative != null) {
            runners.add(new OpRunner(onNegative) {
                boolean check(Object val) {
                    return val instanceof Number && ((Number) val).doubleValue() < 0.0;
                }
            });
        }

        if (onPositive != null) {
            runners.add(new OpRunner(onPositive) {
                boolean check(Object val) {
                    return val instanceof Number && ((Number) val).doubleValue() > 0.0;
                }
            });
        }

        if (onNonNegative != null) {
            runners.add(new OpRunner(onNonNegative) {
                boolean check(Object val) {
                    // Overlapping tests all fire: 5 matches onNonZero, onPositive and
                    // onNonNegative, while 0 matches onZero, onNonNegative and onNonPositive.
                    return val instanceof Number && ((Number) val).doubleValue() >= 0.0;
                }
            });
        }

        if (onNonPositive != null) {
            runners.add(new OpRunner(onNonPositive) {
                boolean check(Object val) {
                    return val instanceof Number && ((Number) val).doubleValue() <= 0.0;
                }
            });
        }

        if (onEmptyString != null) {
            runners.add(new OpRunner(onEmptyString) {
                boolean check(Object val) {
                    // Only a Java String matches; any other text type reaches onOther unless some
                    // other test takes it.
                    return val instanceof String && val.toString().length() == 0;
                }
            });
        }

        if (onNonEmptyString != null) {
            runners.add(new OpRunner(onNonEmptyString) {
                boolean check(Object val) {
                    return val instanceof String && val.toString().length() != 0;
                }
            });
        }

        if (onObject != null) {
            runners.add(new OpRunner(onObject) {
                boolean check(Object val) {
                    // Any Scriptable counts, and a Rhino Function is also a Scriptable, so a
                    // function matches onObject as well as onFunction.
                    return val instanceof Scriptable;
                }
            });
        }

        if (onFunction != null) {
            runners.add(new OpRunner(onFunction) {
                boolean check(Object val) {
                    return val instanceof org.mozilla.javascript.Function;
                }
            });
        }

        // Copied into an array once, so execute loops without allocating.
        ops = new OpRunner[runners.size()];
        runners.toArray(ops);
    }

    private abstract class OpRunner {
        LazyField<Action> action;

        OpRunner(LazyField<Action> a) {
            action = a;
        }

        /**
         * Runs the action when the test passes and reports the match, so execute can tell whether
         * anything matched.
         */
        boolean execute(Scope s, Object val) {
            if (check(val)) {
                easy.execute(action, s);
                return true;
            }
            return false;
        }

        abstract boolean check(Object val);
    }

    public Object execute(Scope s) {

        Object val = executeIfAction(value,s);

        s.put("value",val);
        // Set before any action runs, so if no action puts a result of its own, execute returns
        // the value itself.
        s.putResult(val);

        boolean yes= false;

        for(int i=0;i<ops.length;i++) {
            OpRunner o = ops[i];

            // The |= keeps looping after a match, so every test is tried.
            yes |= o.execute(s,val);

        }

        // onOther runs only when no test matched, which includes the case where no other action is
        // set.
        if(!yes && onOther!=null) easy.execute(onOther,s);

        if(debug()) {
            debug("val="+val+", type="+(val==null?"null":val.getClass().getName())+", yes="+yes+", result="+s.result());
        }

        // Returns the scope result as the last action left it.
        return s.result();
    }

}
