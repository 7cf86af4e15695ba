/*
 * Maps the Class objects of primitive types to fixed int codes and to their wrapper classes, using
 * two static lookup tables filled in static initializers. typeCode classifies an array by its
 * component type, while wrapperOf turns a primitive class into its boxed class and passes other
 * classes through.
 */
package app.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Type codes for the component types of primitive arrays, and the wrapper classes of primitive types.
 */
public class PrimitiveTypes
{

        public static final int BOOLEAN_CODE = 0;
        public static final int BYTE_CODE = 1;
        public static final int CHAR_CODE = 2;
        public static final int DOUBLE_CODE = 3;
        public static final int FLOAT_CODE = 4;
        public static final int INT_CODE = 5;
        public static final int LONG_CODE = 6;
        public static final int SHORT_CODE = 7;
        public static final int VOID_CODE = 8;
        public static final int OBJECT_CODE = 9; // any non-primitive component type

        /**
         * Raw map from each primitive class to its autoboxed Integer code; any class not listed
         * here falls back to OBJECT_CODE in typeCode.
         */
        private static Map typeCodes = new HashMap();
        static {
                typeCodes.put(boolean.class, BOOLEAN_CODE);
                typeCodes.put(byte.class, BYTE_CODE);
                typeCodes.put(char.class, CHAR_CODE);
                typeCodes.put(double.class, DOUBLE_CODE);
                typeCodes.put(float.class, FLOAT_CODE);
                typeCodes.put(int.class, INT_CODE);
                typeCodes.put(long.class, LONG_CODE);
                typeCodes.put(short.class, SHORT_CODE);
                typeCodes.put(void.class, VOID_CODE);
        }

        public static int typeCode(java.lang.Object array) {
                // For int[] this is int.class, giving INT_CODE 5; for String[] or int[][] the
                // component is not primitive, giving OBJECT_CODE 9. A non-array argument has a
                // null component type, which also gives OBJECT_CODE.
                Class cType = array.getClass().getComponentType();
                java.lang.Object code = typeCodes.get(cType);

                return (code == null) ? OBJECT_CODE : (Integer) code;
        }

        public static Integer[] boxAll(int[] x) {
                Integer[] y = new Integer[x.length];
                // Each element is autoboxed in order into a new array of the same length.
                for(int i = 0; i < y.length; i++) y[i] = x[i];

                return y;
        }

        private static Map wrapperTypes = new HashMap();
        static {
                wrapperTypes.put(boolean.class, Boolean.class);
                wrapperTypes.put(byte.class, Byte.class);
                wrapperTypes.put(char.class, Character.class);
                wrapperTypes.put(double.class, Double.class);
                wrapperTypes.put(float.class, Float.class);
                wrapperTypes.put(int.class, Integer.class);
                wrapperTypes.put(long.class, Long.class);
                wrapperTypes.put(short.class, Short.class);
                wrapperTypes.put(void.class, Void.class);
        }

        public static Class wrapperOf(Class c) {
                Class wrapperClass = (Class) wrapperTypes.get(c);
                // Non-primitive classes come back unchanged: int.class gives Integer.class,
                // String.class gives String.class.
                return (wrapperClass == null) ? c : wrapperClass;
        }
}
