/*
 * Lets Gson read List-typed fields from either a JSON array or a single value. create pairs Gson's
 * own list adapter with an element adapter. ArrayAdapter writes through the list adapter and, when
 * reading, wraps a lone value into a one-element ArrayList.
 */
package com.dortevan.suitegtm.xmlconversion.api;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Permite que os campos do tipo List recebam um único objeto: na conversão do
 * XML para JSON uma tag que aparece uma só vez vira objeto, e não lista.
 * 
 */
public class ArrayAdapterFactory implements TypeAdapterFactory {

	@Override
	public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
		// Returning null tells Gson this factory skips the type, so other factories are tried.
		if (!List.class.isAssignableFrom(type.getRawType())) {
			return null;
		}

		// A raw List has no type argument, so its elements are read as Object.
		Type elementType = Object.class;
		if (type.getType() instanceof ParameterizedType) {
			elementType = ((ParameterizedType) type.getType()).getActualTypeArguments()[0];
		}

		// getDelegateAdapter skips this factory, so the list adapter is the next one Gson has and
		// this adapter does not call itself.
		TypeAdapter<T> listAdapter = gson.getDelegateAdapter(this, type);
		TypeAdapter<?> elementAdapter = gson.getAdapter(TypeToken.get(elementType));

		return new ArrayAdapter<T>(listAdapter, elementAdapter);
	}

	private static class ArrayAdapter<T> extends TypeAdapter<T> {

		private TypeAdapter<T> listAdapter;
		private TypeAdapter<?> elementAdapter;

		ArrayAdapter(TypeAdapter<T> listAdapter, TypeAdapter<?> elementAdapter) {
			this.listAdapter = listAdapter;
			this.elementAdapter = elementAdapter;
		}

		@Override
		public void write(JsonWriter out, T value) throws IOException {
			listAdapter.write(out, value);
		}

		@Override
		@SuppressWarnings("unchecked")
		public T read(JsonReader in) throws IOException {
			// Arrays and JSON null go to the list adapter; any other value, such as the lone
			// object {"a":1}, is read as one element.
			if (in.peek() == JsonToken.BEGIN_ARRAY || in.peek() == JsonToken.NULL) {
				return listAdapter.read(in);
			}
			List<Object> list = new ArrayList<Object>();
			list.add(elementAdapter.read(in));
			return (T) list;
		}
	}

}
