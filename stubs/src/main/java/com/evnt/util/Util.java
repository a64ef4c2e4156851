// Stand-in for the host SDK's com.evnt.util.Util (the Dranovan server is not here): the called members only.
package com.evnt.util;

import java.util.Collection;

public class Util {
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
