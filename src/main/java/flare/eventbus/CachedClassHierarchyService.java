/*
 * Answers super type queries from a per-class cache filled by Guava's TypeToken.
 */
package flare.eventbus;

import com.google.common.reflect.TypeToken;

/**
 * Computes each class's super types once, in Guava's order of subtypes before their super types.
 */
final class CachedClassHierarchyService implements ClassHierarchyService {
	static final CachedClassHierarchyService INSTANCE = new CachedClassHierarchyService();

	private final ClassValue<Class<?>[]> superTypes = new ClassValue<>() {
		@Override
		protected Class<?>[] computeValue(Class<?> type) {
			// getTypes includes the type itself, so it is filtered out.
			return TypeToken.of(type).getTypes().rawTypes().stream()
					.filter(superType -> superType != type)
					.toArray(Class[]::new);
		}
	};

	private CachedClassHierarchyService() {
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> Class<? super T>[] superTypesOf(Class<T> type) {
		// The cached array itself is returned, so writing into it changes later answers.
		return (Class<? super T>[]) superTypes.get(type);
	}
}
