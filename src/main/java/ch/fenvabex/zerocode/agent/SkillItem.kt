/*
 * One skill as the gateway lists it, with its switch state.
 */
package ch.fenvabex.zerocode.agent

data class SkillItem(
    val id: String,
    val name: String,
    val isEnabled: Boolean
)
