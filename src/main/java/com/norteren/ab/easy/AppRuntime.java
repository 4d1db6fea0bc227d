/*
 * Loads a binary app image after checking the SHA-1 digest in its last 20 bytes, and builds app
 * nodes from it on demand. The 16-byte header holds three section sizes and the app object's
 * offset. Construction loads the string pool, the object-id-to-offset index and the feature table
 * into memory, while object records stay as raw bytes. createObjectForOffset decodes one record
 * into a CommonNode through the caller's NodeFactory, asking it first for an existing node with
 * that id. findFeature maps a feature name and required class to an object id and instantiates it
 * the same way.
 */
package com.norteren.ab.easy;

import android.util.Log;
import android.util.SparseIntArray;

import com.norteren.app.App;
import com.norteren.app.CommonNode;
import com.norteren.app.app.Feature;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

public class AppRuntime {

    /**
     * Maps an object id to its offset, counted from the start of the object section, which is 16
     * bytes into the image.
     */
    private SparseIntArray objectIndex;

    /**
     * Section sizes in bytes come from the header; from byte 16 the sections follow one another in
     * the order objects, string pool, index, then feature table.
     */
    private int objSize, poolSize, indexSize, appOffset;

    /**
     * One-byte tokens that open each value and mark list, field and object boundaries inside
     * object records.
     */
    public static final byte STRING = 0x07, INTEGER = 0x09, LONG = 0x0A, BOOLEAN = 0x08, OBJECT = 0x0C, DOUBLE = 0x0B,
            LIST_START = 0x25, LIST_END = 0x19, FIELD_START = 0x35, FIELD_END = 0x29, OBJECT_START = 0x55, OBJECT_END = 0x49;

    private int[] executables;

    private final byte[] runtimeBytes;

    /**
     * Indexed by string code, where codes start at 1, so slot 0 stays null.
     */
    private String[] strings;

    /**
     * Reverse of strings; if the pool holds a string twice, the later code wins.
     */
    private HashMap<String, Integer> stringCodes;

    /**
     * findFeature's binary search needs this table ordered by nameCode.
     */
    private FeatureItem[] featureItems;


    /**
     * The digest is checked before any parsing, so a corrupted image fails with an exception
     * rather than being read at wrong offsets.
     */
    public AppRuntime(byte[] appRuntimeContent) {
        this.runtimeBytes = appRuntimeContent;
        if(!verifySha1(appRuntimeContent)) {
            throw new RuntimeException("app.runtime is corrupted");
        }
        init();
    }

    private void init() {
        ByteBuffer bb = ByteBuffer.wrap(runtimeBytes);
        objSize = bb.getInt();
        poolSize = bb.getInt();
        indexSize = bb.getInt();
        appOffset = bb.getInt();
        ((Buffer) bb).position(16+objSize);

        //load string pool
        int stringsLen = bb.getInt();
        // Each pool entry is an unsigned 16-bit length followed by that many bytes, decoded with
        // the platform default charset; entry i gets code i+1.
        strings = new String[stringsLen+1];
        stringCodes = new HashMap<>(stringsLen);
        for(int i = 0; i < stringsLen; i++) {
            int len = bb.getShort() & 0xFFFF;
            byte[] bytes = new byte[len];
            bb.get(bytes);
            String s = new String(bytes);
            strings[i+1] = s;
            stringCodes.put(s, i+1);
        }

        //load index
        ((Buffer) bb).position(16+objSize+poolSize);
        // Each index entry is two ints, the object id and then its offset.
        int indexLen = bb.getInt();
        objectIndex = new SparseIntArray(indexLen);
        for(int i = 0; i < indexLen; i++) {
            int id = bb.getInt();
            int offset = bb.getInt();
            objectIndex.put(id, offset);
        }

        //load table of executable features
        ((Buffer) bb).position(16+objSize+poolSize+indexSize);
        // Each feature is three ints: name code, type code and object id. The type's class is
        // resolved now, so an unknown type makes construction fail.
        int featuresLen = bb.getInt();
        featureItems = new FeatureItem[featuresLen];
        for(int i = 0; i < featuresLen; i++) {
            FeatureItem fi = new FeatureItem();
            fi.nameCode = bb.getInt();
            fi.typeCode = bb.getInt();
            fi.objectId = bb.getInt();
            try {
                fi.cls = CommonNode.typeToClass(strings[fi.typeCode]);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
            featureItems[i] = fi;
        }

        // The executable list follows the feature table directly, as a count and then that many
        // object ids.
        int executablesLen = bb.getInt();
        executables = new int[executablesLen];
        for(int i = 0; i < executablesLen; i++) {
            executables[i] = bb.getInt();
        }
    }

    //returns object IDs
    public int[] getExecutableFeatures() {
        // Returns the internal array itself, not a copy.
        return executables;
    }

    public static class ObjectRef {
        public final int id, offset;

        public ObjectRef(int id, int offset) {
            this.id = id; this.offset = offset;
        }
    }

    /**
     * Builds only a reference, holding the target's offset and the id read from its record,
     * without instantiating the target.
     */
    private ObjectRef loadObject(ByteBuffer bb) {
        expect(bb, OBJECT);
        int offset = bb.getInt();
        //object id follows the 16-byte header and the OBJECT_START token
        int id = bb.getInt(offset + 17);
        return new ObjectRef(id, offset);
    }

    /**
     * Peeks at the type token without consuming it, and each loader then checks and consumes it.
     * Object values come back as ObjectRef, while lists are built into nodes at once.
     */
    private Object loadValue(ByteBuffer bb, NodeFactory factory) {
        int vt = bb.get(bb.position());
        switch (vt) {
            case STRING:
                return loadString(bb);
            case INTEGER:
                return loadInteger(bb);
            case LONG:
                return loadLong(bb);
            case BOOLEAN:
                return loadBoolean(bb);
            case OBJECT:
                return loadObject(bb);
            case DOUBLE:
                return loadDouble(bb);
            case LIST_START:
                return loadList(bb, factory);
            default:
                throw new Error("Unknown start of value: "+vt);
        }
    }

    /**
     * Layout: LIST_START, a 16-bit count, that many int offsets, then LIST_END.
     * createObjectForOffset wraps its own buffer, so building each element leaves this buffer's
     * position where it was.
     */
    private CommonNode[] loadList(ByteBuffer bb, NodeFactory factory) {
        expect(bb, LIST_START);
        CommonNode[] result;
        int len = bb.getShort();
        result = new CommonNode[len];
        for(int i=0; i < len; i++) {
            int offset = bb.getInt();
            result[i] = createObjectForOffset(offset, factory);
        }
        expect(bb, LIST_END);
        return result;
    }

    private String loadString(ByteBuffer bb) {
        expect(bb, STRING);
        int code = bb.getInt();
        return getString(code);
    }

    private int loadInteger(ByteBuffer bb) {
        expect(bb, INTEGER);
        return bb.getInt();
    }

    private long loadLong(ByteBuffer bb) {
        expect(bb, LONG);
        return bb.getLong();
    }

    private double loadDouble(ByteBuffer bb) {
        expect(bb, DOUBLE);
        return bb.getDouble();
    }

    private boolean loadBoolean(ByteBuffer bb) {
        expect(bb, BOOLEAN);
        return bb.get() != 0;
    }

    private String getString(int code) {
        return strings[code];
    }

    /**
     * Consumes one byte, compares its unsigned value, and reports the position just after it on a
     * mismatch.
     */
    private void expect(ByteBuffer bb, int token) {
        int actualToken = bb.get() & 0xFF;
        if(actualToken != token)
            throw new Error("Expected "+token+", got "+actualToken+" at "+bb.position());
    }

    /**
     * The id must be in the index, since SparseIntArray.get yields 0 for a missing key.
     */
    public CommonNode createObjectForId(int objId, NodeFactory factory) {
        int offset = objectIndex.get(objId);
        return createObjectForOffset(offset, factory);
    }

    /**
     * The record at offset+16 is OBJECT_START, an int id, an int type code, then zero or more
     * groups of FIELD_START, an int name code, a value and FIELD_END.
     */
    public CommonNode createObjectForOffset(int offset, NodeFactory factory) {
        ByteBuffer bb = ByteBuffer.wrap(runtimeBytes);
        ((Buffer) bb).position(offset + 16);
        expect(bb, OBJECT_START);
        int id = bb.getInt();
        String type = getString(bb.getInt());
        // A node the factory already knows is returned before any field is read, so repeated
        // requests for one id get the same instance.
        CommonNode result = factory.getExistingNode(id);
        if(result != null)
            return result;
        result = factory.createNode(type, id);
        // The loop stops at the first byte that is not FIELD_START; the closing OBJECT_END is
        // never consumed, since this buffer is discarded afterwards.
        while(isToken(bb, FIELD_START)) {
            bb.get(); //consume
            String fieldName = getString(bb.getInt());
            Object fieldValue = loadValue(bb, factory);
            result.initField(fieldName, fieldValue);
            expect(bb, FIELD_END);
        }
        // Every field is set before the factory is told the node is ready.
        factory.nodeIsReady(result);
        return result;
    }

    public App instantiateApp(NodeFactory factory) {
        // appOffset comes from the header, and the cast assumes the record there decodes to an
        // App.
        return (App) createObjectForOffset(appOffset, factory);
    }

    /**
     * The signed byte is compared to the token directly, which works because every token is below
     * 0x80.
     */
    private boolean isToken(ByteBuffer bb, int token) {
        return bb.get(bb.position()) == token;
    }

    private static class FeatureItem {
        int nameCode;
        int typeCode;
        int objectId;
        Class cls;
    }

    public Feature findFeature(String name, Class cls, NodeFactory f) {

        // A name outside the string pool names no feature.
        Integer nameCode = stringCodes.get(name);
        if (nameCode == null)
            return null;

        //search item by feature name, first
        FeatureItem[] list = featureItems;
        // Arrays.binarySearch is given a null key, so the comparator ignores its second argument
        // and compares each probed item's name code to the one sought.
        Comparator<FeatureItem> cmp = (a, b) -> {
            return Integer.compare(a.nameCode, nameCode);
        };
        int i0 = Arrays.binarySearch(list, null, cmp);
        // The search may land on any item in a run of equal name codes, so both ends of the run
        // are found; for name codes 3,5,5,5,9 and code 5 it may hit index 2, and the run is 1 to
        // 3.
        if(i0 >= 0) {
            int firstIdx = i0;
            while(firstIdx > 0 && list[firstIdx-1].nameCode == nameCode)
                firstIdx--;

            while(i0 < list.length-1 && list[i0+1].nameCode == nameCode)
                i0++;

            //iterate over positions between firstIdx and i0
            for(int i = firstIdx; i <= i0; i++) {
                FeatureItem fi = list[i];
                // The first item in the run whose class is the requested class or a subtype of it
                // wins.
                if(cls.isAssignableFrom(fi.cls)) {
                    return (Feature) createObjectForId(fi.objectId, f);
                }
            }
        }
        // Reached when the name is pooled but has no feature entry, or no entry has a matching
        // class; an unpooled name returned earlier without logging.
        Log.i("AppRuntime", "Feature not found: "+name+", "+cls.getName());
        return null;
    }


    /**
     * The last 20 bytes must equal the SHA-1 of all the bytes before them, and content shorter
     * than 20 bytes fails.
     */
    public static boolean verifySha1(byte[] content) {
        if (content.length < 20) {
            // Content doesn't contain a complete SHA-1 hash
            return false;
        }

        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");

            // Update the digest with the content bytes
            sha1.update(content, 0, content.length - 20);

            byte[] expectedHash = sha1.digest();

            // Compare the computed hash with the hash stored at the end of the content
            for (int i = 0; i < 20; i++) {
                if (expectedHash[i] != content[content.length - 20 + i]) {
                    return false;
                }
            }

            return true;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("SHA-1 algorithm not available", e);
        }
    }

}
