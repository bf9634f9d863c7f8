/*
 * Records which implementation class to create for each service type. Registering the same type
 * again replaces the earlier class.
 */
package vn.com.welrinix.library;

import java.util.HashMap;
import java.util.Map;

public class Builder {

	private Map<Class<?>, Class<?>> Container;
	public Map<Class<?>, Class<?>> getContainer() {
		return Container;
	}

	public Builder() {
		Container = new HashMap<Class<?>, Class<?>>();
	}

	public <T extends IService, V extends T> void register(Class<V> clss, Class<T> asClass) throws Exception{
		Container.put(asClass, clss);
	}
}
