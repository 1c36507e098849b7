/*
 * Stand-in for an outside type known only by this name, the type that CommonHelpers' fireActionRx runs its task
 * as (see e2.i_2).
 */
package w1;

public abstract class b_2 {
}
