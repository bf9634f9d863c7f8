/*
 * Application base that builds a registry of shared service objects at start-up and fills fields
 * of activities and fragments with views, click handlers and passed-in values. In onCreate it
 * stores the application context, asks the subclass's builder callback to map service types to
 * classes, creates one instance of each, and then runs afterCreate. resolve hands back those
 * instances by type. The static autoLoadFields methods scan a screen's fields by reflection and
 * fill them from its view tree, its Intent extras or its fragment arguments.
 */
package vn.com.welrinix.library;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import vn.com.welrinix.library.annotation.Bind;
import vn.com.welrinix.library.annotation.Clicked;
import vn.com.welrinix.library.core.ClassUtils;
import vn.com.welrinix.library.core.StringUtils;
import vn.com.welrinix.library.data.DbContext;

abstract public class EngineContext extends Application implements BuilderCallback {
	private static Context context;

	/**
	 * Keyed by service type and shared by every EngineContext instance; the map holds its keys
	 * weakly.
	 */
	private static final Map<Class<?>, Object> CACHE = Collections.synchronizedMap(new WeakHashMap<Class<?>, Object>());
	/**
	 * Fallback engine for screens whose Application is not an EngineContext. Its builder registers
	 * nothing and its afterCreate does nothing.
	 */
	public static final EngineContext ENTRY = new EntryContext();

	public static class EntryContext extends EngineContext {
		@Override
		public void builder(Builder builder) {
		}

		@Override
		public void afterCreate() {
		}
	}

	/**
	 * Auto init all fields of parent
	 */
	private static void builder(YView rootView, Object parent) {
		// Inherited fields are included, as gathered by ClassUtils. Each field is handled by the
		// first branch that fits, so a View-typed field is only looked up by name, even if it also
		// carries Clicked or Bind.
		Field[] fields = ClassUtils.getAllFields(parent.getClass());
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				if (View.class.isAssignableFrom(field.getType())) {
					// Matches the field name against view id names, e.g. a field called title is
					// filled from the view whose id is title.
					YView v = rootView.find(field.getName());
					if (v != null) {
						try {
							field.set(parent, v.getView());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else if (field.isAnnotationPresent(Clicked.class) && View.OnClickListener.class.isAssignableFrom(field.getType())) {
					// A listener field annotated Clicked is attached to each listed id that exists
					// in the tree. A null field value attaches nothing.
					Clicked click = field.getAnnotation(Clicked.class);
					int[] ids = click.value();
					for (int id : ids) {
						YView v = rootView.find(id);
						if (v != null) {
							try {
								View.OnClickListener onClick = (View.OnClickListener) field.get(parent);
								if (onClick != null) {
									v.setOnClickListener(onClick);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					}
				} else if (field.isAnnotationPresent(Bind.class)) {
					Bind bind = field.getAnnotation(Bind.class);
					// An empty annotation value means the field's own name is used as the key.
					String name = bind.value();
					if (StringUtils.isEmpty(name)) {
						name = field.getName();
					}
					// Activities read from their Intent extras, and fragments of either kind from
					// their arguments. A missing key leaves the field unchanged.
					if (Activity.class.isAssignableFrom(parent.getClass())) {
						Activity activity = (Activity) parent;
						if (activity.getIntent().hasExtra(name)) {
							Object value = activity.getIntent().getExtras().get(name);
							try {
								field.set(parent, value);
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							}
						}
					} else if (android.app.Fragment.class.isAssignableFrom(parent.getClass())) {
						android.app.Fragment fragment = (android.app.Fragment) parent;
						if (fragment.getArguments() != null && fragment.getArguments().containsKey(name)) {
							Object value = fragment.getArguments().get(name);
							try {
								field.set(parent, value);
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							}
						}
					} else if (android.support.v4.app.Fragment.class.isAssignableFrom(parent.getClass())) {
						android.support.v4.app.Fragment fragment = (android.support.v4.app.Fragment) parent;
						if (fragment.getArguments() != null && fragment.getArguments().containsKey(name)) {
							Object value = fragment.getArguments().get(name);
							try {
								field.set(parent, value);
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							}
						}
					}
				}
			} catch (Exception e) {
				// A failure on one field is logged with its name, and the scan moves on to the
				// next field.
				Log.w("builder", field.getName());
			}
		}
		try {
			// The screen itself becomes the click listener for the ids listed on its own
			// onClick(View), when that method is annotated Clicked.
			if (View.OnClickListener.class.isAssignableFrom(parent.getClass())) {
				Method method = ClassUtils.getMethod(parent.getClass(), "onClick", View.class);
				if (method != null && method.isAnnotationPresent(Clicked.class)) {
					Clicked click = method.getAnnotation(Clicked.class);
					int[] ids = click.value();
					for (int id : ids) {
						YView v = rootView.find(id);
						if (v != null) {
							v.setOnClickListener((View.OnClickListener) parent);
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Auto load all field with annotation
	 */
	public static void autoLoadFields(Activity activity) {
		YView root = YView.from(activity);
		builder(root, activity);
	}

	public static void autoLoadFields(android.app.Fragment fragment) {
		// The fragment's view must already exist, which is why YFragment calls this from
		// onActivityCreated.
		YView root = YView.from(fragment.getView());
		builder(root, fragment);
	}

	public static void autoLoadFields(android.support.v4.app.Fragment fragment) {
		YView root = YView.from(fragment.getView());
		builder(root, fragment);
	}

	public static Context getContext() {
		return context;
	}

	public void reset() {
		CACHE.clear();
	}

	public <T> T resolve(Class<T> clss) throws Exception {
		// Returns the single shared instance made by register. A type that was never registered
		// throws.
		if (CACHE.containsKey(clss))
			return (T) CACHE.get(clss);
		throw new Exception("Class not register");
	}

	public abstract void afterCreate();

	@Override
	final public void onCreate() {
		super.onCreate();
		context = this.getApplicationContext();
		try {
			// A failure while registering is printed and afterCreate still runs, possibly with
			// only part of the registry built.
			register();
		} catch (Exception e) {
			e.printStackTrace();
		}
		afterCreate();
	}

	private DbContext dbContext;

	public DbContext getDbContext() {
		return dbContext;
	}

	public void setDbContext(DbContext dbContext) {
		this.dbContext = dbContext;
	}

	public <T extends IService, V extends T> void register() throws Exception {
		// Each call drops all earlier instances and builds fresh ones.
		CACHE.clear();
		Builder builder = new Builder();
		builder(builder);
		Map<Class<?>, Class<?>> list = builder.getContainer();
		if (list != null) {
			for (Class<?> clss : list.keySet()) {
				// Each implementation needs a public no-argument constructor. One object is made
				// per registered type, and every resolve of that type returns that same object.
				Object object = list.get(clss).newInstance();
				CACHE.put(clss, object);
			}
		}
	}
}
