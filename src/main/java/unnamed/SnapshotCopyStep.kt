/*
 * Runs a state block in place and marks the returned state's frozen flag, or runs it on a copy of
 * the state's map.
 */
package unnamed

class SnapshotCopyStep(
    private val block: suspend (SnapshotState) -> SnapshotState
) {
    suspend fun runStep(state: SnapshotState): SnapshotState {
        val currentState = block(state)
        currentState.frozen.flag.set(true)
        return currentState
    }

    suspend fun copyAndRun(state: SnapshotState): SnapshotState {
        val copiedState = SnapshotState(LinkedHashMap(state.asMap()), false)
        // The block's return value is dropped, and the copy it was given is returned.
        block(copiedState)
        return copiedState
    }
}
