/**
 * Declares the module's dependencies and exports its single event bus package.
 */
module flare.eventbus {
	requires flare.commons;

	requires static org.jetbrains.annotations;

	requires com.esotericsoftware.reflectasm;
	requires com.google.common;
	requires it.unimi.dsi.fastutil;

	exports flare.eventbus;
}
