/*
 * A model the picker lists; provider, price label and tier form its subtitle.
 */
package ch.fenvabex.zerocode.ui.components

data class FenvaBexModel(
    val id: String,
    val name: String,
    val provider: String,
    val priceLabel: String,
    val tier: String?,
    val isFreeAutoRouter: Boolean,
    val supportsTools: Boolean = true
)
