/*
 * Pairs each supporter pack size with its SKU string.
 */
package unnamed

/**
 * sku is mutable, and each constant is a single shared instance.
 */
enum class SupporterItem(var sku: String) {
    SUPPORTER_PACK_S("supporter_pack_s"),
    SUPPORTER_PACK_M("supporter_pack_m"),
    SUPPORTER_PACK_L("supporter_pack_l");
}
