/* Stand-in for Minecraft's Holder: a registry entry's value. Not the real class. */
package net.minecraft.core;

public interface Holder<T> {

    T value();

    final class Reference<T> implements Holder<T> {
        private final T value;

        Reference(T value) {
            this.value = value;
        }

        @Override
        public T value() {
            return value;
        }
    }
}
