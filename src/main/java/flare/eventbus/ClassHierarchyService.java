/*
 * Supplies the super types a dispatch walks; cached() returns one shared instance.
 */
package flare.eventbus;

public interface ClassHierarchyService {
	/**
	 * Every super class and interface of the type, the type itself left out, each before all of
	 * its own super types.
	 */
	<T> Class<? super T>[] superTypesOf(Class<T> type);

	static ClassHierarchyService cached() {
		return CachedClassHierarchyService.INSTANCE;
	}
}
