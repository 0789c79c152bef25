/*
 * Patches a compiled resource archive: the resource table is fixed first, which also learns the
 * type count every later id shift needs, then every entry is copied into a temporary archive with
 * binary XML patched on the way, and that file replaces the input. All edits overwrite bytes at
 * fixed offsets, so no chunk grows or shrinks and no size field changes.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Build step after aapt: aapt (v1) always gives the attr type id 0x01, while R.java holds drawable
 * at 0x7f01. public.xml therefore pins every type one higher, and this moves them back down: in
 * resources.arsc "attr" goes to the end of the type string pool, each type chunk's id drops by one
 * (attr takes the last id) and so does every 0x7f reference; in each compiled XML file the
 * resource map and every typed reference drop the same way. Usage: java ResIds.java app.ap_
 */
public class ResIds {

    /**
     * Type string count of the package, set by fixPackage; ref sends type 1 here, so the table
     * must be fixed before any XML.
     */
    static int types;

    public static void main(String[] args) throws Exception {
        File apk = new File(args[0]);
        File out = new File(apk.getPath() + ".tmp");
        try (ZipFile zf = new ZipFile(apk);
             ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(out))) {
            byte[] arsc = read(zf, zf.getEntry("resources.arsc"));
            ByteBuffer a = ByteBuffer.wrap(arsc).order(ByteOrder.LITTLE_ENDIAN);
            fixTable(a);
            for (Enumeration<? extends ZipEntry> en = zf.entries(); en.hasMoreElements(); ) {
                ZipEntry e = en.nextElement();
                byte[] data = e.getName().equals("resources.arsc") ? arsc : read(zf, e);
                ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                // Only binary XML, whose first chunk type is 0x0003, is patched; other .xml
                // entries are copied unchanged, and the length test keeps the header read in
                // range.
                if (e.getName().endsWith(".xml") && data.length > 8 && b.getShort(0) == 0x0003) {
                    fixXml(b);
                }
                // A fresh entry carries no compressed size or CRC from the input, which would no
                // longer fit the rewritten data.
                ZipEntry n = new ZipEntry(e.getName());
                n.setMethod(e.getMethod());
                // ZipOutputStream needs size, compressed size and CRC before a STORED entry is
                // written; for deflated entries it works them out itself.
                if (e.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    n.setSize(data.length);
                    n.setCompressedSize(data.length);
                    n.setCrc(crc.getValue());
                }
                zos.putNextEntry(n);
                zos.write(data);
                zos.closeEntry();
            }
        }
        if (!out.renameTo(apk)) throw new IllegalStateException("cannot replace " + apk);
    }

    static byte[] read(ZipFile zf, ZipEntry e) throws Exception {
        try (InputStream in = zf.getInputStream(e)) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            in.transferTo(bo);
            return bo.toByteArray();
        }
    }

    /**
     * Only app ids (package 0x7f) move: with types 10, 0x7f010005 becomes 0x7f0a0005 and
     * 0x7f030002 becomes 0x7f020002; framework ids pass through.
     */
    static int ref(int id) {
        if ((id >>> 24) != 0x7f) return id;
        int t = (id >> 16) & 0xff;
        int nt = t == 1 ? types : t - 1;
        return (id & 0xff00ffff) | (nt << 16);
    }

    /** Res_value at pos: size(2) res0(1) dataType(1) data(4). */
    static void value(ByteBuffer b, int pos) {
        int type = b.get(pos + 3) & 0xff;
        // Types 0x01 and 0x02 are references and attribute references, 0x07 and 0x08 their dynamic
        // forms; other types hold plain data and stay as they are.
        if (type == 0x01 || type == 0x02 || type == 0x07 || type == 0x08) {
            b.putInt(pos + 4, ref(b.getInt(pos + 4)));
        }
    }

    static void fixTable(ByteBuffer b) {
        // Chunks begin after the table header, whose size sits at offset 2; only package chunks
        // (0x0200) change, the rest are stepped over by their size.
        int pos = b.getShort(2) & 0xffff;
        while (pos < b.limit()) {
            int type = b.getShort(pos) & 0xffff, size = b.getInt(pos + 4);
            if (type == 0x0200) fixPackage(b, pos, size);
            pos += size;
        }
    }

    static void fixPackage(ByteBuffer b, int pkg, int pkgSize) {
        // The typeStrings offset lies after the 8-byte chunk header, the 4-byte package id and the
        // 256-byte name.
        int typeStrings = pkg + b.getInt(pkg + 8 + 4 + 256);
        types = b.getInt(typeStrings + 8);
        moveFirstStringLast(b, typeStrings);
        int pos = pkg + (b.getShort(pkg + 2) & 0xffff);
        while (pos < pkg + pkgSize) {
            int type = b.getShort(pos) & 0xffff, size = b.getInt(pos + 4);
            // Type spec (0x0202) and type (0x0201) chunks keep their id in the byte at offset 8;
            // attr 1 becomes types and drawable 2 becomes 1, matching the rotated string pool.
            if (type == 0x0202 || type == 0x0201) {
                int id = b.get(pos + 8) & 0xff;
                b.put(pos + 8, (byte) (id == 1 ? types : id - 1));
            }
            if (type == 0x0201) fixEntries(b, pos);
            pos += size;
        }
    }

    static void fixEntries(ByteBuffer b, int chunk) {
        int header = b.getShort(chunk + 2) & 0xffff;
        int count = b.getInt(chunk + 12), start = chunk + b.getInt(chunk + 16);
        for (int i = 0; i < count; i++) {
            int off = b.getInt(chunk + header + 4 * i);
            // An offset of -1 means this configuration has no value for the entry.
            if (off == -1) continue;
            int e = start + off;
            int size = b.getShort(e) & 0xffff, flags = b.getShort(e + 2) & 0xffff;
            if ((flags & 0x0001) == 0) {
                value(b, e + size);
                continue;
            }
            // A map entry keeps its parent reference at offset 8 and its count at 12; each 12-byte
            // item is an attribute id, shifted like any other, then a Res_value.
            b.putInt(e + 8, ref(b.getInt(e + 8)));
            int n = b.getInt(e + 12);
            for (int m = 0; m < n; m++) {
                int map = e + size + 12 * m;
                b.putInt(map, ref(b.getInt(map)));
                value(b, map + 4);
            }
        }
    }

    /** Rewrites a string pool in place with its first string moved to the end. */
    static void moveFirstStringLast(ByteBuffer b, int pool) {
        int count = b.getInt(pool + 8);
        boolean utf8 = (b.getInt(pool + 16) & 0x100) != 0;
        int strings = pool + b.getInt(pool + 20), offsets = pool + (b.getShort(pool + 2) & 0xffff);
        // Every string is copied out first, because the rewrite overwrites bytes not yet read.
        byte[][] raw = new byte[count][];
        for (int i = 0; i < count; i++) {
            int s = strings + b.getInt(offsets + 4 * i);
            int len = utf8 ? utf8Length(b, s) : utf16Length(b, s);
            raw[i] = new byte[len];
            b.get(s, raw[i]);
        }
        int at = 0;
        for (int i = 0; i < count; i++) {
            // Slot i takes old string i+1 and the last slot the first, so attr, drawable, layout
            // becomes drawable, layout, attr; the lengths add up as before, so the strings fill
            // the same region.
            byte[] r = raw[(i + 1) % count];
            b.putInt(offsets + 4 * i, at);
            b.put(strings + at, r);
            at += r.length;
        }
    }

    static int utf8Length(ByteBuffer b, int s) {
        int p = s;
        // Two lengths, each one byte or two when the high bit is set: characters, then bytes; then
        // the bytes and a NUL, so attr takes 1+1+4+1 = 7 bytes.
        p += (b.get(p) & 0x80) != 0 ? 2 : 1;
        int bytes = b.get(p) & 0xff;
        if ((bytes & 0x80) != 0) { bytes = ((bytes & 0x7f) << 8) | (b.get(p + 1) & 0xff); p += 2; } else p += 1;
        return p + bytes + 1 - s;
    }

    static int utf16Length(ByteBuffer b, int s) {
        int p = s, units = b.getShort(p) & 0xffff;
        // A unit count of two bytes, or four when the high bit is set, then the units and a 2-byte
        // NUL, so attr takes 2+8+2 = 12 bytes.
        if ((units & 0x8000) != 0) { units = ((units & 0x7fff) << 16) | (b.getShort(p + 2) & 0xffff); p += 4; } else p += 2;
        return p + 2 * units + 2 - s;
    }

    static void fixXml(ByteBuffer b) {
        int pos = b.getShort(2) & 0xffff;
        while (pos < b.limit()) {
            int type = b.getShort(pos) & 0xffff, header = b.getShort(pos + 2) & 0xffff, size = b.getInt(pos + 4);
            // 0x0180 is the resource map: one attribute id per 4 bytes after its header.
            if (type == 0x0180) {
                for (int p = pos + header; p < pos + size; p += 4) b.putInt(p, ref(b.getInt(p)));
            } else if (type == 0x0102) {
                int ext = pos + header;
                int attrStart = b.getShort(ext + 8) & 0xffff, attrSize = b.getShort(ext + 10) & 0xffff;
                int n = b.getShort(ext + 12) & 0xffff;
                for (int i = 0; i < n; i++) value(b, ext + attrStart + attrSize * i + 12);
            } else if (type == 0x0104) {
                // 0x0104 is CDATA: its Res_value follows the 4-byte data string index.
                value(b, pos + header + 4);
            }
            pos += size;
        }
    }
}
