package com.midevan.community.util;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// This provides an automated way to convert a json response to a bean.  The json
// in underscore_case and the bean fields are camelCase.

//WARNING! This won't handle objects nested in arrays, and may have some other limitations.

//WARNING! This uses reflection and therefore isn't as performant as hard coded
//or custom parsing.
public class JsonBeanUtils {
    private static final String TAG = "JsonBeanUtils";

    // Convert an JSONObject to a bean of class clazz.
    public static <T> T convertJSONObjectToBean(JSONObject json, Class<T> clazz) {
        T bean = null;

        try {

            bean = clazz.newInstance();
            Method[] allMethods = clazz.getDeclaredMethods();

            // Expand to super class, if there is one.
            if (clazz.getSuperclass() != null && !clazz.getSuperclass().getName().equals("Object")) {
                Method[] superclassMethods = clazz.getSuperclass().getDeclaredMethods();
                allMethods = combineMethods(allMethods, superclassMethods);
            }

            // go through methods and invoke the ones that start with "set" and
            // have a matching field
            // in the json
            for (Method method : allMethods) {

                // Only execute "set" methods
                if (method.getName().startsWith("set")) {
                    try {
                        // Strips "set" and lowercases the next char, e.g. setLegacyGroupIds ->
                        // legacyGroupIds -> legacy_group_ids. A method named exactly "set" throws
                        // here and is skipped.
                        String camelCaseFieldName = Character.toLowerCase(method.getName().charAt(3)) + method.getName().substring(4);
                        String jsonFieldName = convertCamelCaseToUnderscore(camelCaseFieldName);
                        // Missing keys and JSON nulls leave the field at its constructed default.
                        if (json.has(jsonFieldName) && !json.isNull(jsonFieldName)) {
                            Object fieldValue = json.get(jsonFieldName);

                            // Convert the json strings to dates if necessary.
                            String methodParameterType = method.getParameterTypes()[0].getName();
                            String fieldValueType = fieldValue.getClass().getName();

                            if (methodParameterType.equals("java.util.Date") && fieldValueType.equals("java.lang.String")) {
                                Date fieldAsDate = convertStringToDate(fieldValue.toString());

                                // invoke the method on the new bean
                                method.invoke(bean, fieldAsDate);
                            }
                            else if (methodParameterType.equals("java.util.List") && fieldValueType.equals("org.json.JSONArray")) {
                                JSONArray fieldValueJSONArray = (JSONArray) fieldValue;
                                // Only legacyGroupIds is read as Integers. Every other list is
                                // cast element by element to String, and one non-String element
                                // skips the whole field.
                                if (camelCaseFieldName.equals("legacyGroupIds")) {
                                    List<Integer> fieldAsList = new ArrayList<Integer>();
                                    for (int i = 0; i < fieldValueJSONArray.length(); ++i) {
                                        fieldAsList.add((Integer) fieldValueJSONArray.get(i));
                                    }
                                    method.invoke(bean, fieldAsList);
                                }
                                else {
                                    List<String> fieldAsList = new ArrayList<String>();
                                    for (int i = 0; i < fieldValueJSONArray.length(); ++i) {
                                        fieldAsList.add((String) fieldValueJSONArray.get(i));
                                    }
                                    // invoke the method on the new bean
                                    method.invoke(bean, fieldAsList);
                                }
                            }
                            else if (methodParameterType.equals("float") && fieldValueType.equals("java.lang.Double")) {
                                // json numbers with a decimal point arrive as Double; narrow to float
                                float f = 0;
                                f = ((Double) fieldValue).floatValue();

                                method.invoke(bean, f);
                            }
                            else {
                                // invoke the method on the new bean
                                method.invoke(bean, fieldValue);
                            }
                        }

                    } catch (Exception e) {
                        // sometimes there may be a set method and the json
                        // response may not contain
                        // values so we log the error
                        // and continue processing
                        Log.w(JsonBeanUtils.TAG, "Could not set field with " + method.getName(), e);
                    }

                }
            }

        } catch (Exception e) {
            // Reached when newInstance or getDeclaredMethods fails. The caller gets null, never a
            // partly built bean.
            Log.e(JsonBeanUtils.TAG, e.getMessage(), e);
            bean = null;
        }

        return bean;
    }

    // break the camel cased field name up into words by looking for the
    // uppercase characters

    public static String convertCamelCaseToUnderscore(String camelCase) {
        // Each uppercase char becomes "_" plus its lowercase, e.g. "legacyGroupIds" ->
        // "legacy_group_ids" and "userID" -> "user_i_d". A leading capital gives a leading
        // underscore: "Topic" -> "_topic".
        StringBuffer underscored = new StringBuffer();
        for (int i = 0; i < camelCase.length(); ++i) {
            if (Character.isUpperCase(camelCase.charAt(i))) {
                underscored.append("_");
                underscored.append(Character.toLowerCase(camelCase.charAt(i)));
            }
            else {
                underscored.append(camelCase.charAt(i));
            }
        }
        return underscored.toString();
    }

    /**
     * Plain concatenation with no deduplication. A setter declared in both classes is invoked
     * twice, subclass version first, so the superclass version's value is the one that stays.
     */
    protected static Method[] combineMethods(Method[] firstMethods, Method[] secondMethods) {
        List<Method> listMethods = new ArrayList<Method>();
        int i = 0;

        // add first set of methods to list
        for (i = 0; i < firstMethods.length; ++i) {
            listMethods.add(firstMethods[i]);
        }

        // now loop through second set and add those to the list as well
        for (i = 0; i < secondMethods.length; ++i) {
            listMethods.add(secondMethods[i]);
        }

        // convert to array
        return (Method[]) listMethods.toArray(new Method[] {});
    }

    protected static Date convertStringToDate(String dateString) {
        Date date = null;

        try {
            // DateFormat.parse(String) need not use the whole text, so a trailing zone suffix is
            // ignored and the time is always read as UTC. Unparseable text returns null, which is
            // then passed to the setter.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            date = simpleDateFormat.parse(dateString);
        } catch (ParseException e) {
            Log.e(JsonBeanUtils.TAG, e.getMessage(), e);
            date = null;
        }

        return date;
    }

    public static boolean hasNotNull(JSONObject aJSONObject, String key) throws JSONException {
        // A key holding JSON null counts as absent.
        return (aJSONObject.has(key) && aJSONObject.get(key) != JSONObject.NULL);
    }

    public static <T> T parseObject(JSONObject jsonObj, Class<T> classOfObject) throws Exception {
        return (T) parseObject(jsonObj, classOfObject, null, null);
    }

    /**
     * Uses reflection to parse a JSONArray and convert each element into the specified class.
     * 
     * @param classOfObject
     *            class of the object we need to be returned in the list. For example jsonArray consists lists of "topic"
     *            then an object of class Topic will be returned in the list i.e. List<Topic>
     * @param wrapperKey
     *            If an element contains this key, its object is passed to the static
     *            fromJSONObject(JSONObject, String) method of classOfObject. If there is no
     *            json wrapper then pass null.
     * @return the list to be used to populate the object
     */
    public static List parseList(JSONArray jsonArray, Class<?> classOfObject, String containedInJsonKey, String wrapperKey) throws Exception {
        // Every element must be a JSONObject, or getJSONObject throws and the whole list fails.
        List list = new ArrayList();

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObj = jsonArray.getJSONObject(i);
            Object obj = parseObject(jsonObj, classOfObject, containedInJsonKey, wrapperKey);
            list.add(obj);
        }

        return list;
    }

    public static Object parseObject(JSONObject jsonObj, Class<?> classOfObject, String containedInJsonKey, String wrapperKey) throws Exception {
        if (containedInJsonKey == null) {
            // The default key comes from the class name, e.g. Topic -> "_topic" -> "topic". If
            // jsonObj has no such key, jsonObj itself is parsed.
            containedInJsonKey = JsonBeanUtils.convertCamelCaseToUnderscore(classOfObject.getSimpleName());
            if (containedInJsonKey.startsWith("_")) {
                containedInJsonKey = containedInJsonKey.substring(1);
            }
        }

        if (containedInJsonKey != null && jsonObj.has(containedInJsonKey)) {
            jsonObj = jsonObj.getJSONObject(containedInJsonKey);
        }

        Object obj = null;

        try {
            // prefer a static fromJSONObject method on the class; fall back
            // to convertJSONObjectToBean when there is none
            if (wrapperKey != null && jsonObj.has(wrapperKey)) {
                jsonObj = jsonObj.getJSONObject(wrapperKey);

                Method method = classOfObject.getMethod("fromJSONObject", new Class[] { JSONObject.class, String.class });
                obj = method.invoke(classOfObject, jsonObj, containedInJsonKey);
            }
            else {
                Method method = classOfObject.getMethod("fromJSONObject", new Class[] { JSONObject.class });
                obj = method.invoke(classOfObject, jsonObj);
            }

        } catch (NoSuchMethodException e) {
            // getMethod only finds public methods, so a non-public fromJSONObject also falls back
            // to reflection on the setters.
            obj = JsonBeanUtils.convertJSONObjectToBean(jsonObj, classOfObject);

        } catch (InvocationTargetException e) {
            // Only the target exception's toString() is kept, and its stack trace is dropped.
            String message = "" + e.getTargetException();
            throw new Exception(message);
        }

        return obj;
    }
}
