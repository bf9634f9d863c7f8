/*
 * Base class for stored entities that all share a @Column long _id and reach their own fields by
 * reflection through ReflectionAnnotated. Values flow out as a JSONObject (toJSON), as Android
 * ContentValues (toValues, which uses getValue to turn dates into milliseconds and other
 * serializable objects into bytes) and as Java-serialized bytes (toByte, toObject); bindFrom and
 * set bring values back in. get and toValues go by column name, while set, keys and bindFrom go by
 * Java field name. Every call scans the class again, and equality rests only on the runtime class
 * and _id.
 */
package vn.com.welrinix.library.entities;

import android.annotation.SuppressLint;
import android.content.ContentValues;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONObject;

import vn.com.welrinix.library.NotSupportedException;
import vn.com.welrinix.library.core.StringUtils;
import vn.com.welrinix.library.data.mapping.Column;
import vn.com.welrinix.library.data.mapping.Column.ColumnAttribute;
import vn.com.welrinix.library.data.mapping.ReflectionAnnotated;

public abstract class EntityInfo implements Serializable
{

	private static final long serialVersionUID = 7552980165716368288L;

	@Column
	private long _id;

	public final long get_id()
	{
		return _id;
	}

	public final void set_id(long _id)
	{
		this._id = _id;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit id into an int by XOR of its two halves; for _id 1 this gives 31 * 1 +
		// 1 = 32, and like equals it looks only at _id.
		result = prime * result + (int) (_id ^ (_id >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// An exact class match is required, so a subclass instance never equals a parent-class
		// instance with the same _id; two instances of one class that both have _id 0 compare
		// equal.
		if (getClass() != obj.getClass())
			return false;
		EntityInfo other = (EntityInfo) obj;
		if (_id != other._id)
			return false;
		return true;
	}
	
	@SuppressWarnings("unchecked")
	public <T> T getValue(String PropertyName) throws Exception {
		Object value = get(PropertyName);
		// The cast is unchecked, so a wrong T fails with ClassCastException where the caller
		// assigns the result, not here.
		return (T)value;
	}
	
	public Object get(String PropertyName) throws Exception {
		
		Class<?> _clss = getClass();
		// Only @Column fields are searched, by their column name, which is Name() or else the
		// field name; getColumns may throw NotSupportedException for a column of unsupported type.
		ColumnAttribute[] fields = ReflectionAnnotated.getColumns(_clss);
		for (ColumnAttribute field : fields) {
			String fieldName = field.getName();
			if (fieldName.equalsIgnoreCase(PropertyName)) {
				if (!field.getField().isAccessible())
					field.getField().setAccessible(true);
				return field.getField().get(this);
			}
		}
		// No match and a stored null both give null.
		return null;
	}
	
	/**
	 * Matches the Java field name ignoring case, and unannotated fields count too. Nothing is
	 * assigned when StringUtils.IsNullOrWhiteSpace(value) is true, and a value the field cannot
	 * take throws IllegalArgumentException.
	 */
	public void set(String fieldName, Object value) {
		if (!StringUtils.IsNullOrWhiteSpace(value)) {
			Class<?> _clss = getClass();
			Field[] fields = ReflectionAnnotated.getAllFields(_clss);
			for (Field field : fields) {
				// Column names from Name() are not consulted here, unlike in get.
				if (field.getName().equalsIgnoreCase(fieldName)) {
					if (!field.isAccessible())
						field.setAccessible(true);
					
					Class<?> fieldType = field.getType();
					try {
						// A direct set happens only when the value's class is the field type or a
						// subtype of it. For example, an Integer value for an int field fails this
						// test and goes through the parse below.
						if (fieldType.isAssignableFrom(value.getClass())) {
							field.set(this, value);
						} else if (int.class.isAssignableFrom(fieldType) || Integer.class.isAssignableFrom(fieldType)) {
							// For example the text "42" becomes 42, while "4.5" throws
							// NumberFormatException, which the catch below rethrows as
							// IllegalArgumentException.
							field.set(this, Integer.parseInt(String.valueOf(value)));
						} else if (boolean.class.isAssignableFrom(fieldType) || Boolean.class.isAssignableFrom(fieldType)) {
							String _value = String.valueOf(value);
							// Any other text, such as "on" or "0", sets false.
							if ("1".equalsIgnoreCase(_value) || "true".equalsIgnoreCase(_value) || "yes".equalsIgnoreCase(_value)) {
								field.set(this, true);
							} else {
								field.set(this, false);
							}
						} else if (float.class.isAssignableFrom(fieldType) || Float.class.isAssignableFrom(fieldType)) {
							field.set(this, Float.parseFloat(String.valueOf(value)));
						} else if (long.class.isAssignableFrom(fieldType) || Long.class.isAssignableFrom(fieldType)) {
							field.set(this, Long.parseLong(String.valueOf(value)));
						} else if (short.class.isAssignableFrom(fieldType) || Short.class.isAssignableFrom(fieldType)) {
							field.set(this, Short.parseShort(String.valueOf(value)));
						} else if (double.class.isAssignableFrom(fieldType) || Double.class.isAssignableFrom(fieldType)) {
							field.set(this, Double.parseDouble(String.valueOf(value)));
						} else if (Number.class.isAssignableFrom(fieldType)) {
							// Number types not listed above are built from the text, as
							// BigDecimal("1.5") is.
							field.set(this, fieldType.getConstructor(String.class).newInstance(String.valueOf(value)));
						} else {
							// Remaining types receive the value's text; for a field that is not a
							// String, field.set throws and the catch turns that into
							// IllegalArgumentException.
							field.set(this, String.valueOf(value));
						}
					} catch(Exception ex) {
						throw new IllegalArgumentException(ex);
					}
				}
			}
		}
	} 
	
	public String getString(String PropertyName) throws Exception {
		Object value = get(PropertyName);
		// Keeps null as null instead of the text "null".
		return value == null ? null : String.valueOf(value);
	}
	
	public Set<String> keys()
	{
		// Holds Java field names, including fields without @Column and static fields that are not
		// final; a HashSet gives no order.
		Set<String> keys = new HashSet<String>();

		Class<?> _clss = getClass();
		Field[] fields = ReflectionAnnotated.getAllFields(_clss);
		for (Field field : fields) {
			keys.add(field.getName());
		}

		return keys;
	}
	
	public LinkedHashMap<String, String> displayFields() throws NotSupportedException {
		// Insertion order follows the Order-sorted columns, so iteration runs in display order; a
		// column without Display maps to the annotation default, an empty string.
		LinkedHashMap<String, String> keys = new LinkedHashMap<String, String>();
		Class<?> _clss = getClass();
		ColumnAttribute[] fields = ReflectionAnnotated.getColumns(_clss);
		for (ColumnAttribute field : fields) {
			keys.put(field.getName(), field.getDisplay());
		}
		return keys;
	}

	public String _toString()
	{
		// toJSON is never null for a subclass, because the inherited _id field is always among the
		// fields.
		return toJSON().toString();
	}

	public JSONObject toJSON()
	{
		JSONObject json = null;
		Class<?> _clss = getClass();
		Field[] fields = ReflectionAnnotated.getAllFields(_clss);
		if (fields != null && fields.length > 0) {
			json = new JSONObject();
			for (Field field : fields) {
				
				if (!field.isAccessible())
					field.setAccessible(true);

				try {
					if (field.get(this) == null) {
						// org.json's put with a null value removes the key, so null fields are
						// left out of the output rather than written as JSON null.
						json.put(field.getName(), null);
					} else {
						json.put(field.getName(), field.get(this));
					}
				} catch (Exception e) {
					// A field that cannot be read is reported and skipped, and the remaining
					// fields are still written.
					e.printStackTrace();
				}
			}
		}
		return json;
	}
	
	public static byte[] toByte(Object target)
	{
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutput out = null;
			try {
			  // The target and its non-transient fields must be Serializable, or writeObject
			  // throws and the caller gets the exception wrapped in RuntimeException.
			  out = new ObjectOutputStream(bos);   
			  out.writeObject(target);
			  byte[] yourBytes = bos.toByteArray();
			  return yourBytes;
			} finally {
			  if (out != null) {
			    out.close();
			  }
			  bos.close();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public static Object toObject(byte[] yourBytes)
	{
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(yourBytes);
			ObjectInput in = null;
			try {
				in = new ObjectInputStream(bis);
				// Reads one object as written by toByte; bad bytes, an unknown class or null input
				// all end in RuntimeException.
				Object object = in.readObject();
				return object;
			} finally {
				bis.close();
				if (in != null) {
					in.close();
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private Object getValue(Field field) {
		try {
			Object result;
			Class<Date> dateType = Date.class;
			Class<?> fieldType = field.getType();
			// Dates become epoch milliseconds, the Long that the Date branch in toValues casts to;
			// a null date stays null.
			if (dateType.isAssignableFrom(fieldType)) {
				Date date = (Date) field.get(this);
				if(date == null) {
					result = null;
				} else {
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(date);
					result = calendar.getTimeInMillis();
				}
			} else {
				// other serializable objects are stored as serialized bytes
				if (Serializable.class.isAssignableFrom(fieldType) &&
						!int.class.isAssignableFrom(fieldType) &&
						!Integer.class.isAssignableFrom(fieldType) &&
						!long.class.isAssignableFrom(fieldType) &&
						!Long.class.isAssignableFrom(fieldType) &&
						!Number.class.isAssignableFrom(fieldType) &&
						!double.class.isAssignableFrom(fieldType) &&
						!Double.class.isAssignableFrom(fieldType) &&
						!float.class.isAssignableFrom(fieldType) &&
						!Float.class.isAssignableFrom(fieldType) &&
						!boolean.class.isAssignableFrom(fieldType) &&
						!Boolean.class.isAssignableFrom(fieldType) &&
						!Date.class.isAssignableFrom(fieldType) &&
						!String.class.isAssignableFrom(fieldType) &&
						!byte.class.isAssignableFrom(fieldType) &&
						!byte[].class.isAssignableFrom(fieldType)) {
					// toByte(null) still writes a serialized null reference, so a null field of
					// such a type yields bytes, not null.
					result = toByte(field.get(this));
				} else {
					result = field.get(this);
				}
			}
			
			return result;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public ContentValues toValues()
	{

		ContentValues values = new ContentValues();

		Class<?> _clss = getClass();
		ColumnAttribute[] fields = ReflectionAnnotated.getColumns(_clss);
		if (fields != null && fields.length > 0) {
			for (ColumnAttribute cols : fields) {
				Field field = cols.getField();
				if (!field.isAccessible())
					field.setAccessible(true);

				Class<?> fieldType = field.getType();
				
				String _name = cols.getName();
				// The _id column is never copied into the values, whatever its value.
				if (!"_id".equalsIgnoreCase(_name)) {
					Object value = getValue(field);
					// Each cast matches what getValue returns for this field: the boxed value for
					// primitives, wrappers and String, milliseconds for Date, and bytes for other
					// Serializable types.
					if (int.class.isAssignableFrom(fieldType) || Integer.class.isAssignableFrom(fieldType))
						values.put(_name, (Integer)value);
					else if (long.class.isAssignableFrom(fieldType) || Long.class.isAssignableFrom(fieldType))
						values.put(_name, (Long)value);
					else if (double.class.isAssignableFrom(fieldType) || Double.class.isAssignableFrom(fieldType))
						values.put(_name, (Double)value);
					else if (float.class.isAssignableFrom(fieldType) || Float.class.isAssignableFrom(fieldType))
						values.put(_name, (Float)value);
					else if (boolean.class.isAssignableFrom(fieldType) || Boolean.class.isAssignableFrom(fieldType))
						values.put(_name, (Boolean)value);
					else if (Date.class.isAssignableFrom(fieldType))
						values.put(_name, (Long)value);
					else if (String.class.isAssignableFrom(fieldType))
						values.put(_name, (String)value);
					else if (byte.class.isAssignableFrom(fieldType))
						values.put(_name, (Byte)value);
					else if (byte[].class.isAssignableFrom(fieldType))
						values.put(_name, (byte[])value);
					else if (Number.class.isAssignableFrom(fieldType)) {
						// Number types not matched above, such as BigDecimal or Byte, are stored
						// as doubles; a BigDecimal of 1.5 becomes 1.5.
						if(value == null) {
							values.putNull(_name);
						} else {
							values.put(_name, ((Number)value).doubleValue());
						}
					} else if (java.io.Serializable.class.isAssignableFrom(fieldType))
						values.put(_name, (byte[])value);
				}
			}

			return values;
		}
		// Reached only when there are no columns, which never happens for a subclass since _id
		// carries @Column.
		return null;
	}

	@SuppressLint("SimpleDateFormat")
	public void bindFrom(JSONObject json) throws NotSupportedException {
		if (json != null) {
			
			Class<?> _clss = getClass();
			
			// getColumns may throw NotSupportedException before any field is set.
			ColumnAttribute[] fields = ReflectionAnnotated.getColumns(_clss);
			if (fields != null && fields.length != 0) {
				for (ColumnAttribute cols : fields)
				{
					Field field = cols.getField();
					if (!field.isAccessible())
						field.setAccessible(true);
					
					Class<?> fieldType = field.getType();

					// The JSON key is the Java field name, not the column name toValues writes, so
					// the two differ wherever Name() is set.
					String _name = field.getName();
					
					try {
						// A missing key or a JSON null leaves the field at its current value.
						if (!json.isNull(_name))
						{
							if (int.class.isAssignableFrom(fieldType) || Integer.class.isAssignableFrom(fieldType))
								field.set(this, json.getInt(_name));
							else if (long.class.isAssignableFrom(fieldType) || Long.class.isAssignableFrom(fieldType))
								field.set(this, json.getLong(_name));
							else if (double.class.isAssignableFrom(fieldType) || Double.class.isAssignableFrom(fieldType))
								field.set(this, json.getDouble(_name));
							else if (float.class.isAssignableFrom(fieldType) || Float.class.isAssignableFrom(fieldType))
								field.set(this, (float) json.getDouble(_name));
							else if (boolean.class.isAssignableFrom(fieldType) || Boolean.class.isAssignableFrom(fieldType)) {
								String value = json.getString(_name);
								// Text such as "yes" or "0" is checked first; any other text falls
								// to getBoolean, which then throws, and the outer catch skips the
								// field.
								if("1".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value)) 
									field.set(this, true);
								else if("0".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value) || "no".equalsIgnoreCase(value)) 
									field.set(this, false);
								else
									field.set(this, json.getBoolean(_name));
							} else if (Number.class.isAssignableFrom(fieldType)) {
								set(_name, json.get(_name));
							} else if (Date.class.isAssignableFrom(fieldType)) {
								// dates come either as milliseconds or as formatted text
								try {
									// A number is taken as epoch milliseconds; if getLong fails,
									// the text is parsed with the month-first pattern and then the
									// year-first one, and a value matching neither leaves the
									// field unchanged.
									long milliseconds = json.getLong(_name);
									field.set(this, new Date(milliseconds));
								} catch (Exception e) {
									String value = json.getString(_name);
									SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
									try {
										field.set(this, format.parse(value));
									} catch (ParseException e1) {
										try {
											format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
											field.set(this, format.parse(value));
										} catch (ParseException e2) {
										}
									}
								}
								
							} else {
								// Other types receive the JSON text; a field that is not a String
								// rejects it, and that failure is swallowed below like every error
								// in this loop, so one bad value never stops the others.
								field.set(this, json.getString(_name));
							}
						}
					} catch (Exception e) {
					}
				}
			}
		}
	}
}
