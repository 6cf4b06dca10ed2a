/*
 * A time mark shifted by offset: elapsed time is the origin's minus offset, and plus adds to
 * offset.
 */
package app.time

import kotlin.time.Duration
import kotlin.time.ExperimentalTime
import kotlin.time.TimeMark

@ExperimentalTime
class OffsetTimeMark(val origin: TimeMark, val offset: Duration): TimeMark {

    override fun elapsedNow(): Duration = origin.elapsedNow() - offset

    override fun plus(duration: Duration): TimeMark =
        OffsetTimeMark(origin, offset + duration)
}
