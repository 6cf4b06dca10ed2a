/*
 * Maps each java.util.concurrent TimeUnit to a short suffix, such as MILLISECONDS to "ms"; any
 * other value makes error throw IllegalStateException.
 */
package app.time

import java.util.concurrent.TimeUnit
import kotlin.time.ExperimentalTime

@SinceKotlin("1.3")
@ExperimentalTime
fun TimeUnit.shortName(): String {
    return when (this) {
        TimeUnit.NANOSECONDS -> "ns"
        TimeUnit.MICROSECONDS -> "us"
        TimeUnit.MILLISECONDS -> "ms"
        TimeUnit.SECONDS -> "s"
        TimeUnit.MINUTES -> "m"
        TimeUnit.HOURS -> "h"
        TimeUnit.DAYS -> "d"
        else -> error("Unknown unit: $this")
    }
}
