package app.jobs

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import kotlinx.coroutines.internal.LockFreeLinkedListHead

/** The empty state of a job: no node is attached. */
@JvmField
val symbol: Any = Any()

fun getHexAddress(value: Any): String = Integer.toHexString(System.identityHashCode(value))

interface ActiveCheck {
    val isActive: Boolean

    fun unlinkFromJob()
}

interface ListProvider {
    val getListOrNull: ListHead?
}

/** The state of a job that has several nodes. */
class ListHead : LockFreeLinkedListHead(), ListProvider {
    override val getListOrNull: ListHead get() = this
}

/** A job whose state (symbol, one node, or a ListHead) changes atomically through handleUpdater. */
class Job {
    @Volatile
    @JvmField
    var state: Any? = symbol

    companion object {
        @JvmField
        val handleUpdater: AtomicReferenceFieldUpdater<Job, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(Job::class.java, Any::class.java, "state")
    }
}
