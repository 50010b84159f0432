/**
 * Stand-in for the maker's own flare.commons module, which can't be had here. flare.eventbus
 * requires it but calls nothing of it, so it holds nothing.
 */
module flare.commons {
}
