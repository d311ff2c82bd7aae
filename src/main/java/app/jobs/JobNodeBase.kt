/*
 * A node tied to one job that may itself be the job's entire state, so it is always active and has
 * no list of its own. Unlinking rereads the job's atomic state until it either removes itself from
 * the job's list or swaps itself for the empty state by compare-and-set.
 */
package app.jobs

import kotlinx.coroutines.internal.LockFreeLinkedListNode

abstract class JobNodeBase: LockFreeLinkedListNode(), ActiveCheck, ListProvider {
    lateinit var job : Job

    final override val isActive: Boolean get()= true

    final override val list : ListHead? get() = null

    abstract fun handleFailure(cause: Throwable?)

    abstract fun canRemove(): Boolean

    final override fun unlinkFromJob(){
        // Detach this node from the state of its job
        while (true) {
            val state = Job.stateUpdater.get(job)

            if (state !is JobNodeBase){
                if (state is ListProvider && state.list != null) {
                    remove()
                }
                break
            }
            else{
                if (state !== this) break
                // This node is the job's whole state: reset it to the empty state
                if (Job.stateUpdater.compareAndSet(job, state, EMPTY_STATE))
                    break
            }
        }
    }

    final override fun toString(): String = "${javaClass.simpleName}@${getHexAddress(this)}[job@${getHexAddress(job)}]"
}
