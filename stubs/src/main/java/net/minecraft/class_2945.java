// Stand-in for Minecraft 1.21.1's SynchedEntityData (class_2945): an entity's synced values by id, with their wire format.
package net.minecraft;

import java.util.List;

public class class_2945 {
    /** Serializer ids of the stand-in: byte, varint int, float, pose. */
    public static final int BYTE = 0, INT = 1, FLOAT = 2, POSE = 3;

    private final class_2946<?>[] itemsById;

    public class_2945(int size) { this.itemsById = new class_2946<?>[size]; }

    public <T> void define(int id, int type, T value) { itemsById[id] = new class_2946<>(id, type, value); }

    @SuppressWarnings("unchecked")
    public <T> T get(int id) { return (T) itemsById[id].value; }

    @SuppressWarnings("unchecked")
    public <T> void set(int id, T value) { ((class_2946<T>) itemsById[id]).value = value; }

    /** getNonDefaultValues: here every value, for spawning the entity on a client. */
    public List<class_7834<?>> method_46357() {
        List<class_7834<?>> out = new java.util.ArrayList<>();
        for (class_2946<?> it : itemsById) if (it != null) out.add(it.method_46359());
        return out;
    }

    /** assignValues: applies values received in a set-entity-data packet. */
    @SuppressWarnings("unchecked")
    public void method_12779(List<class_7834<?>> values) {
        for (class_7834<?> v : values) {
            if (v.id() < 0 || v.id() >= itemsById.length || itemsById[v.id()] == null) continue;
            if (itemsById[v.id()].type != v.type()) throw new IllegalStateException("Invalid entity data item type for field " + v.id());
            ((class_2946<Object>) itemsById[v.id()]).value = v.value();
        }
    }

    /** DataItem */
    public static class class_2946<T> {
        final int id, type;
        T value;

        class_2946(int id, int type, T value) { this.id = id; this.type = type; this.value = value; }

        /** value(): a snapshot of this item for the wire. */
        public class_7834<T> method_46359() { return new class_7834<>(id, type, value); }
    }

    /** DataValue */
    public record class_7834<T>(int id, int type, T value) {
        /** write: id byte, serializer varint, value. */
        public void method_46361(class_9129 buf) {
            buf.method_52997(id);
            buf.method_10804(type);
            switch (type) {
                case BYTE -> buf.method_52997((Byte) value);
                case INT -> buf.method_10804((Integer) value);
                case FLOAT -> buf.method_52941((Float) value);
                case POSE -> buf.method_10804(((class_4050) value).ordinal());
                default -> throw new IllegalStateException("Unknown serializer " + type);
            }
        }

        /** read: null at the 0xFF end marker. */
        public static class_7834<?> read(class_9129 buf) {
            int id = buf.readUnsignedByte();
            if (id == 0xFF) return null;
            int type = buf.method_10816();
            Object v = switch (type) {
                case BYTE -> buf.readByte();
                case INT -> buf.method_10816();
                case FLOAT -> buf.readFloat();
                case POSE -> class_4050.values()[buf.method_10816()];
                default -> throw new IllegalStateException("Unknown serializer " + type);
            };
            return new class_7834<>(id, type, v);
        }
    }
}
