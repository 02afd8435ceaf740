/* Stand-in for Fabric Loader's CustomValue: a JSON value from fabric.mod.json's "custom" block. Not the real class. */
package net.fabricmc.loader.api.metadata;

public interface CustomValue {
    CvType getType();

    CvObject getAsObject();

    CvArray getAsArray();

    String getAsString();

    enum CvType { OBJECT, ARRAY, STRING, NUMBER, BOOLEAN, NULL }

    interface CvObject {
        /** null when absent */
        CustomValue get(String key);

        boolean containsKey(String key);
    }

    interface CvArray extends Iterable<CustomValue> {
    }
}
