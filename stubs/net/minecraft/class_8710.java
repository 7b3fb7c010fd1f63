// Stand-in for Minecraft's CustomPayload (intermediary class_8710): a payload that names its id.
package net.minecraft;

public interface class_8710 {
    /** getId */
    class_9154<? extends class_8710> method_56479();

    /** CustomPayload.Id: wraps the payload's identifier. */
    final class class_9154<T extends class_8710> {
        private final class_2960 id;

        public class_9154(class_2960 id) { this.id = id; }

        /** id */
        public class_2960 method_56839() { return id; }

        @Override public boolean equals(Object o) { return o instanceof class_9154<?> other && id.equals(other.id); }

        @Override public int hashCode() { return id.hashCode(); }

        @Override public String toString() { return id.toString(); }
    }
}
