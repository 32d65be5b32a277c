/*
 * Fills a new instance of a class from a JSONObject by reflection, matching each declared field to
 * the JSON key with the same name. JSON objects and arrays of objects are parsed by recursive
 * calls, and the object being built is passed down as the enclosing instance for inner-class
 * types. Scalar values are converted from their text according to the field's declared type. A
 * field keeps its default when its key is missing, when its array is empty, or when its type has
 * no conversion.
 */
package com.branoro.iot.sdk;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonParser {

    /**
     * The class needs an accessible no-argument constructor, or, for a name containing '$', a
     * first declared constructor that takes only the enclosing instance. outer is reused as that
     * instance when its class name matches; otherwise a new enclosing object is built through its
     * own no-argument constructor.
     */
    @SuppressWarnings("unchecked")
    public static <T> T parseJson(JSONObject json, Class<T> classType, Object outer) throws ClassNotFoundException, IllegalAccessException, InstantiationException, InvocationTargetException, JSONException {
        T result;
        // lastIndexOf picks the nearest enclosing class, so for "A$B$C" the outer class name is
        // "A$B".
        int index = classType.getName().lastIndexOf("$");
        if (index != -1) {
            // inner class: its constructor takes the enclosing instance
            Constructor<?> constructor = classType.getDeclaredConstructors()[0];
            constructor.setAccessible(true);
            String outerClassName = classType.getName().substring(0, index);
            Object outerInstance;
            if (outer != null && outer.getClass().getName().equals(outerClassName))
                outerInstance = outer;
            else
                outerInstance = Class.forName(outerClassName).newInstance();
            result = (T) constructor.newInstance(outerInstance);
        } else {
            result = classType.newInstance();
        }
        // Only the fields declared on this class are filled; inherited fields are not visited.
        for (Field field : classType.getDeclaredFields()) {
            String fieldName = field.getName();
            Class<?> fieldType = field.getType();
            Type type = field.getGenericType();
            Class<?> childType = null;
            // For a field such as List<ApplianceInfo>, childType becomes ApplianceInfo; for a raw
            // List it stays null.
            if (type instanceof ParameterizedType) {
                Type[] argTypes = ((ParameterizedType) type).getActualTypeArguments();
                if (argTypes != null && argTypes.length == 1)
                    childType = (Class<?>) argTypes[0];
            }
            if (json.has(fieldName)) {
                Object value = null;
                // The branch is chosen from the value's text form: objects render with "{" and
                // arrays with "[". For example, {"list":[{"id":"7"}]} sends list through the array
                // branch, where each element is parsed as childType.
                String text = json.get(fieldName).toString();
                if (text.startsWith("{")) {
                    JSONObject object = json.getJSONObject(fieldName);
                    value = parseJson(object, fieldType, result);
                } else if (text.startsWith("[")) {
                    JSONArray array = json.getJSONArray(fieldName);
                    // An empty array sets nothing, so a List field stays null rather than becoming
                    // an empty list.
                    if (array != null && array.length() > 0) {
                        List<Object> objects = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            // getJSONObject throws JSONException for an element that is not an
                            // object, so an array of plain strings or numbers fails the whole
                            // parse.
                            JSONObject object = array.getJSONObject(i);
                            Object element = parseJson(object, childType, result);
                            if (element != null)
                                objects.add(element);
                        }
                        value = objects;
                    }
                } else if (fieldType == String.class) {
                    // Any scalar is accepted as text: the number 5 becomes "5" and JSON null
                    // becomes "null".
                    value = text;
                } else if (fieldType == int.class || fieldType == Integer.class) {
                    // Text such as "3.5" or "null" throws an unchecked NumberFormatException here,
                    // and the same holds for the other numeric parsers below.
                    value = Integer.parseInt(text);
                } else if (fieldType == float.class || fieldType == Float.class) {
                    value = Float.parseFloat(text);
                } else if (fieldType == double.class || fieldType == Double.class) {
                    value = Double.parseDouble(text);
                } else if (fieldType == boolean.class || fieldType == Boolean.class) {
                    // Only "true", in any letter case, gives true; every other text gives false.
                    value = Boolean.parseBoolean(text);
                } else if (fieldType == long.class || fieldType == Long.class) {
                    value = Long.parseLong(text);
                } else if (fieldType == BigDecimal.class) {
                    value = new BigDecimal(text);
                } else if (fieldType == BigInteger.class) {
                    value = new BigInteger(text);
                } else {
                    Logger.d("JsonParse", "no support classType : " + fieldType);
                }
                // A null value leaves the field untouched, so primitives keep 0 or false.
                if (value != null) {
                    // Needed so that private fields can be written as well.
                    field.setAccessible(true);
                    field.set(result, value);
                }
            }
        }
        return result;
    }
}
