package com.pellefen.pushy.apns.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * <p>An adapter class for GSON that converts {@link Date} objects to and from JSON as "time since the epoch" values (aka
 * "UNIX time"). "Time since the epoch" values are represented as integers in a JSON structure, so dates converted with
 * this class will convert to and from integers.</p>
 *
 * <p>When converting a {@link Date} object to JSON, {@code DateAsTimeSinceEpochTypeAdapter#serialize(Date, Type,
 * com.google.gson.JsonSerializationContext)} treats {@code null} values appropriately; that is, {@code null} {@code
 * Date} objects are converted to {@link com.google.gson.JsonNull} elements.</p>
 *
 * <p>When converting JSON to a {@code Date}, the {@code DateAsTimeSinceEpochTypeAdapter#deserialize(JsonElement,
 * Type, JsonDeserializationContext)} method reads numbers as time since the epoch in the configured unit of time, and
 * converts {@code null} values in the JSON to {@code null} {@code Date} objects.</p>
 */
public class DateAsTimeSinceEpochTypeAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {
	/**
	 * The same unit drives both directions, so serialize and deserialize agree on the scale of the
	 * stored integer.
	 */
	private final TimeUnit timeUnit;
	
	/**
	 * Creates a new adapter for converting "time since the epoch" values to and from {@code Date} objects using the
	 * given time unit.
	 *  
	 * @param timeUnit the temporal unit with which to measure time since the epoch
	 * 
	 * @throws NullPointerException if {@code timeUnit} is {@code null}
	 */
	public DateAsTimeSinceEpochTypeAdapter(final TimeUnit timeUnit) {
		// Rejects a null unit here, at construction, rather than on the first conversion.
		this.timeUnit = Objects.requireNonNull(timeUnit);
	}

	/**
	 * Deserializes a JSON primitive as a date and unit of time. Primitive JSON elements must be numbers (integers,
	 * specifically). A {@code null} element (i.e. a {@link com.google.gson.JsonNull}) is converted to a {@code null}
	 * date.
	 * 
	 * @param json the JSON element to deserialize
	 * @param typeOfT the desired type for the primitive element
	 * @param context the context for the deserialization (this parameter is ignored)
	 * 
	 * @return a {@code Date} object for the given JSON element
	 * 
	 * @throws JsonParseException if the given JSON element is neither a JSON primitive nor {@code null}
	 */
	@Override
	public Date deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)	throws JsonParseException {
		final Date date;
		
		// Only primitives and JsonNull are accepted; arrays and objects fall through to the
		// exception.
		if (json.isJsonPrimitive()) {
			// The number is read in the configured unit and scaled to milliseconds. With SECONDS,
			// 1500000000 becomes 1500000000000 ms. TimeUnit.toMillis saturates at Long.MIN_VALUE
			// or Long.MAX_VALUE instead of overflowing.
			date = new Date(this.timeUnit.toMillis(json.getAsLong()));
		} else if (json.isJsonNull()) {
			date = null;
		} else {
			throw new JsonParseException("Dates represented as time since the epoch must either be numbers or null.");
		}
		
		return date;
	}

	/**
	 * Symmetric with {@code DateAsTimeSinceEpochTypeAdapter#deserialize(JsonElement, Type, JsonDeserializationContext)}.
	 * Converts a {@code Date} object to a JSON primitive element containing a date and unit of time. A {@code null}
	 * date is converted to a {@code JsonNull} element.
	 * 
	 * @param src the date to serialize (may be {@code null})
	 * @param typeOfSrc the type of the date 
	 * @param context the context for the serialization operation (this parameter is ignored)
	 * 
	 * @return the given {@code Date} object, serialized in time since the epoch and the configured unit of time
	 * 
	 * @see #DateAsTimeSinceEpochTypeAdapter(TimeUnit)
	 */
	@Override
	public JsonElement serialize(final Date src, final Type typeOfSrc, final JsonSerializationContext context) {
		final JsonElement element;
		
		if (src != null) {
			// TimeUnit.convert truncates toward zero when converting to a coarser unit. With
			// SECONDS, 1500000000999 ms becomes 1500000000, so the sub-second part is lost on a
			// round trip.
			element = new JsonPrimitive(this.timeUnit.convert(src.getTime(), TimeUnit.MILLISECONDS));
		} else {
			element = JsonNull.INSTANCE;
		}
		
		return element;
	}
}
