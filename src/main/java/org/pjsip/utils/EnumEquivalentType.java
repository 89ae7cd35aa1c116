package org.pjsip.utils;

import com.zenvavan.glocomgo.utils.Logger;

import java.lang.reflect.Field;

public class EnumEquivalentType {

    // Returns the name of the declared field holding the given int value, followed by the value.
    public static String getName(final int INT_VAL, Class clazz) {
        try {
            Field[] fields = clazz.getDeclaredFields();
            for (Field field : fields) {
                String fieldName = field.getName();
                // Any instance or non-int field throws here, ending the whole lookup with the
                // Error result.
                int val = field.getInt(null);

                // Among duplicate values the first field returned wins, and reflection order is
                // unspecified.
                if(val == INT_VAL)
                    return fieldName + " (" + val + ")";
            }
        } catch (Exception ign) {
            Logger.e(clazz.getSimpleName(), "Error getting field name by value");
            return "Error (" + INT_VAL + ")";
        }

        return "N/A (" + INT_VAL  + ")";
    }
}
