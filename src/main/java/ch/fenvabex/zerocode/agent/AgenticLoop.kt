package ch.fenvabex.zerocode.agent

/**
 * The agent's run loop; activeInstance is the one running, which the emergency killswitch stops.
 */
class AgenticLoop {
    @Volatile
    private var stopped = false

    fun emergencyStop() {
        stopped = true
        if (activeInstance === this) {
            activeInstance = null
        }
    }

    companion object {
        @Volatile
        var activeInstance: AgenticLoop? = null
    }
}
