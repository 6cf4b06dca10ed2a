/*
 * Sealed base of every KC set-up; its default setUp does nothing.
 */
package app.kc.setup.params

import com.evdarix.lib.mlkc.context.KCContext

/**
 * How a KC is set up: given to its constructor, run once on its context.
 */
sealed class KCParameter {

    internal open fun setUp(context: KCContext) {}
}
