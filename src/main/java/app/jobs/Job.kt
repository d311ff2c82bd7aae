package app.jobs

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import kotlinx.coroutines.internal.LockFreeLinkedListHead

/** The empty state of a job: no node is attached. */
@JvmField
val EMPTY_STATE: Any = Any()

fun getHexAddress(value: Any): String = Integer.toHexString(System.identityHashCode(value))

interface ActiveCheck {
    val isActive: Boolean

    fun unlinkFromJob()
}

interface ListProvider {
    val list: ListHead?
}

/** The state of a job that has several nodes. */
class ListHead : LockFreeLinkedListHead(), ListProvider {
    override val list: ListHead get() = this
}

/** A job whose state (EMPTY_STATE, one node, or a ListHead) changes atomically through stateUpdater. */
class Job {
    @Volatile
    @JvmField
    var state: Any? = EMPTY_STATE

    companion object {
        @JvmField
        val stateUpdater: AtomicReferenceFieldUpdater<Job, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(Job::class.java, Any::class.java, "state")
    }
}
