package app.jobs

import kotlinx.coroutines.internal.LockFreeLinkedListNode

abstract class JobNodeBase: LockFreeLinkedListNode(), ActiveCheck, ListProvider {
    lateinit var job : Job

    final override val isActive: Boolean get()= true

    final override val getListOrNull : ListHead? get() = null

    abstract fun handleFailure(cause: Throwable?)

    abstract fun canRemove(): Boolean

    final override fun unlinkFromJob(){
        // Detach this node from the state of its job
        var node = job
        while (true) {
            val state = Job.handleUpdater.get(node)

            if (state !is JobNodeBase){
                if (state is ListProvider && state.getListOrNull != null) {
                    remove()
                }
                break
            }
            else{
                if (state !== this) break
                // This node is the job's whole state: reset it to the empty state
                if (Job.handleUpdater.compareAndSet(node, state, symbol))
                    break
            }
        }
    }

    final override fun toString(): String = "${javaClass.simpleName}@${getHexAddress(this)}[job@${getHexAddress(job)}]"
}
