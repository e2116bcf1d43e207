/*
 * Builds the bytes of an Android binary resource table (little-endian chunks) holding one package,
 * with a single type whose entries are ARGB8 colors, in two configurations: the default one and a
 * night-mode one. build checks that every id shares the same package and type bytes and that entry
 * numbers strictly ascend. It then assembles a type-name string pool, a key-name string pool, one
 * type spec chunk and two type chunks, nests them inside a package chunk, and wraps that in a
 * table chunk behind an empty global string pool. Each chunk is sized up front, and its buffer is
 * filled exactly.
 */
package com.daldenia.cn;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** 构造只含一种颜色类型的 arsc 资源表，分别写入默认与夜间色值。 */
final class ColorOverrideTable {

    private static final int RES_STRING_POOL_TYPE = 0x0001;
    private static final int RES_TABLE_TYPE = 0x0002;
    private static final int RES_TABLE_PACKAGE_TYPE = 0x0200;
    private static final int RES_TABLE_TYPE_TYPE = 0x0201;
    private static final int RES_TABLE_TYPE_SPEC_TYPE = 0x0202;

    private static final int TABLE_HEADER_SIZE = 12;
    private static final int STRING_POOL_HEADER_SIZE = 28;
    private static final int PACKAGE_HEADER_SIZE = 288;
    private static final int TYPE_SPEC_HEADER_SIZE = 16;
    private static final int TYPE_HEADER_SIZE = 84;

    private static final int ENTRY_SIZE = 16;
    private static final int CONFIG_SIZE = 64;
    private static final int TYPE_INT_COLOR_ARGB8 = 0x1c;
    private static final int NO_ENTRY = 0xFFFFFFFF;
    private static final int UTF8_FLAG = 1 << 8;
    private static final int CONFIG_VERSION = 1024;
    /**
     * Byte 29 of the 64-byte config block takes the night-mode ui flag; byte 24 takes the sdk
     * version.
     */
    private static final int CONFIG_UI_MODE_OFFSET = 28 + 1;
    private static final int CONFIG_SDK_VERSION_OFFSET = 24;
    private static final int CONFIG_UI_MODE = 4096;
    private static final int UI_MODE_NIGHT_YES = 0x20;

    private ColorOverrideTable() {}

    static byte[] build(
        String packageName,
        int[] resourceIds,
        String[] names,
        int[] normalColors,
        int[] nightColors
    ) {
        // All four arrays run in parallel, so index i of each describes the same resource; an
        // empty set is rejected.
        if (
            resourceIds.length == 0 ||
            resourceIds.length != names.length ||
            resourceIds.length != normalColors.length ||
            resourceIds.length != nightColors.length
        ) {
            throw new IllegalArgumentException("entries do not line up");
        }
        // Ids split as package byte, type byte, then 16-bit entry number. For example 0x7f060012
        // gives package 0x7f, type 6 and entry 0x12.
        int packageId = resourceIds[0] >>> 24;
        int typeId = resourceIds[0] >> 16 & 0xff;
        int entryCount = 0;
        for (int index = 0; index < resourceIds.length; index++) {
            int resourceId = resourceIds[index];
            if (resourceId >>> 24 != packageId || (resourceId >> 16 & 0xff) != typeId) {
                throw new IllegalArgumentException("all resources must be colors of one package");
            }
            // Only the low 16 bits are compared, so a duplicate entry is rejected as well as a
            // descending one.
            if (index > 0 && (resourceId & 0xffff) <= (resourceIds[index - 1] & 0xffff)) {
                throw new IllegalArgumentException("ids must be ascending");
            }
            // Because ids ascend, this ends as the last entry number plus one: 0x12 gives 19
            // slots, including any gaps below it.
            entryCount = Math.max(entryCount, (resourceId & 0xffff) + 1);
        }
        if (typeId == 0) throw new IllegalArgumentException("type id 0");
        // The type pool must hold typeId names so that the 1-based type id points at its own name.
        // Type 6 yields "?1" to "?5" and then "color".
        String[] typeNames = new String[typeId];
        for (int index = 0; index < typeId; index++) {
            typeNames[index] = index == typeId - 1 ? "color" : "?" + (index + 1);
        }
        byte[] typeStrings = stringPool(typeNames);
        byte[] keyStrings = stringPool(names);
        byte[] spec = typeSpec(typeId, entryCount, resourceIds);
        byte[] normalType = type(typeId, entryCount, resourceIds, normalColors, false);
        byte[] nightType = type(typeId, entryCount, resourceIds, nightColors, true);
        // The package size is the fixed header plus every child chunk, so the buffer below is
        // filled to the byte.
        int pkgSize = PACKAGE_HEADER_SIZE + typeStrings.length + keyStrings.length + spec.length + normalType.length + nightType.length;
        ByteBuffer pkg = buffer(pkgSize)
            .putShort((short) RES_TABLE_PACKAGE_TYPE)
            .putShort((short) PACKAGE_HEADER_SIZE)
            .putInt(pkgSize)
            .putInt(packageId);
        for (int index = 0; index < 128; index++) {
            // Writes a 128-char UTF-16 name field. It copies at most 127 chars, so the last char
            // is always 0.
            pkg.putChar(index < packageName.length() && index < 127 ? packageName.charAt(index) : 0);
        }
        // Header tail: type-pool offset, last type id, key-pool offset, key count, then a zero
        // field.
        pkg.putInt(PACKAGE_HEADER_SIZE)
            .putInt(typeId)
            .putInt(PACKAGE_HEADER_SIZE + typeStrings.length)
            .putInt(names.length)
            .putInt(0)
            .put(typeStrings)
            .put(keyStrings)
            .put(spec)
            .put(normalType)
            .put(nightType);
        // The global pool is empty: a 28-byte header with no strings and a zero strings offset.
        byte[] globalStrings = stringPool(new String[0]);
        int tableSize = TABLE_HEADER_SIZE + globalStrings.length + pkgSize;
        ByteBuffer table = buffer(tableSize)
            .putShort((short) RES_TABLE_TYPE)
            .putShort((short) TABLE_HEADER_SIZE)
            .putInt(tableSize)
            .putInt(1);
        table.put(globalStrings).put(pkg.array());
        return table.array();
    }

    /**
     * Makes a UTF-8 string pool. Each string is stored as its UTF-16 length, its byte length, the
     * bytes, and a NUL, and the offsets count from the start of the string data.
     */
    private static byte[] stringPool(String[] values) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int[] offsets = new int[values.length];
        for (int index = 0; index < values.length; index++) {
            offsets[index] = data.size();
            byte[] encoded = values[index].getBytes(StandardCharsets.UTF_8);
            // String.length() counts UTF-16 units, while encoded.length counts bytes; for
            // non-ASCII text the two differ.
            writeLength(data, values[index].length());
            writeLength(data, encoded.length);
            data.write(encoded, 0, encoded.length);
            data.write(0);
        }
        int stringsStart = STRING_POOL_HEADER_SIZE + values.length * 4;
        // The total is rounded up to 4 bytes. The padding stays zero because allocate zero-fills.
        int size = align4(stringsStart + data.size());
        ByteBuffer buffer = buffer(size)
            .putShort((short) RES_STRING_POOL_TYPE)
            .putShort((short) STRING_POOL_HEADER_SIZE)
            .putInt(size)
            .putInt(values.length)
            .putInt(0)
            .putInt(UTF8_FLAG)
            .putInt(values.length == 0 ? 0 : stringsStart)
            .putInt(0);
        for (int offset : offsets) buffer.putInt(offset);
        buffer.put(data.toByteArray());
        return buffer.array();
    }

    /**
     * A length up to 0x7f takes one byte. Longer ones take two, with the high bit set on the
     * first: 300 (0x12C) is written as 0x81, 0x2C.
     */
    private static void writeLength(ByteArrayOutputStream data, int length) {
        if (length > 0x7fff) throw new IllegalArgumentException("string too long");
        if (length > 0x7f) data.write(0x80 | ((length >> 8) & 0x7f));
        data.write(length & 0xff);
    }

    private static byte[] typeSpec(int typeId, int entryCount, int[] resourceIds) {
        int size = TYPE_SPEC_HEADER_SIZE + entryCount * 4;
        ByteBuffer spec = buffer(size)
            .putShort((short) RES_TABLE_TYPE_SPEC_TYPE)
            .putShort((short) TYPE_SPEC_HEADER_SIZE)
            .putInt(size)
            .put((byte) typeId)
            .put((byte) 0)
            .putShort((short) 0)
            .putInt(entryCount);
        int[] flags = new int[entryCount];
        // Each present entry gets the same flag word; gap slots stay 0.
        for (int resourceId : resourceIds) flags[resourceId & 0xffff] = 0x1400;
        for (int flag : flags) spec.putInt(flag);
        return spec.array();
    }

    /**
     * Writes one type chunk: a header, a 64-byte config, an offset per entry slot, then one
     * 16-byte entry per resource, packed densely in input order.
     */
    private static byte[] type(
        int typeId,
        int entryCount,
        int[] resourceIds,
        int[] values,
        boolean nightOverlay
    ) {
        int entriesStart = TYPE_HEADER_SIZE + entryCount * 4;
        int size = entriesStart + resourceIds.length * ENTRY_SIZE;
        ByteBuffer type = buffer(size)
            .putShort((short) RES_TABLE_TYPE_TYPE)
            .putShort((short) TYPE_HEADER_SIZE)
            .putInt(size)
            .put((byte) typeId)
            .put((byte) 0)
            .putShort((short) 0)
            .putInt(entryCount)
            .putInt(entriesStart);
        int config = type.position();
        type.putInt(CONFIG_SIZE)
            .putShort(config + CONFIG_SDK_VERSION_OFFSET, (short) 1);
        if (nightOverlay) type.put(config + CONFIG_UI_MODE_OFFSET, (byte) UI_MODE_NIGHT_YES);
        ((Buffer) type).position(config + CONFIG_SIZE);

        // Slots with no resource stay NO_ENTRY. For entries 0 and 2, entryCount is 3 and the
        // offsets become [0, NO_ENTRY, 16].
        int[] offsets = new int[entryCount];
        Arrays.fill(offsets, NO_ENTRY);
        for (int index = 0; index < resourceIds.length; index++) {
            offsets[resourceIds[index] & 0xffff] = index * ENTRY_SIZE;
        }
        for (int offset : offsets) type.putInt(offset);
        for (int index = 0; index < resourceIds.length; index++) {
            // Entry header: size 8, flags 0, and a key index equal to the input index, which
            // matches names[index] in the key pool.
            type.putShort((short) 8)
                .putShort((short) 0)
                .putInt(index);
            // Value: size 8, a zero byte, the ARGB8 data type, and the color int.
            type.putShort((short) 8)
                .put((byte) 0)
                .put((byte) TYPE_INT_COLOR_ARGB8)
                .putInt(values[index]);
        }
        return type.array();
    }

    private static ByteBuffer buffer(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static int align4(int value) {
        // Addition binds before &, so 29 becomes 32 and 32 stays 32.
        return value + 3 & ~3;
    }
}
