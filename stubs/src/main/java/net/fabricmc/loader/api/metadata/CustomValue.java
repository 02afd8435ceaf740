/* Stand-in for Fabric Loader's CustomValue: a JSON value from fabric.mod.json's "custom" block. Not the real class. */
package net.fabricmc.loader.api.metadata;

import java.util.Map;

public interface CustomValue {
    CvType getType();

    CvObject getAsObject();

    CvArray getAsArray();

    String getAsString();

    boolean getAsBoolean();

    enum CvType { OBJECT, ARRAY, STRING, NUMBER, BOOLEAN, NULL }

    interface CvObject extends Iterable<Map.Entry<String, CustomValue>> {
        /** null when absent */
        CustomValue get(String key);

        boolean containsKey(String key);
    }

    interface CvArray extends Iterable<CustomValue> {
        int size();

        CustomValue get(int i);
    }
}
