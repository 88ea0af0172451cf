package com.garrobex.scanners.nf4;

import java.util.ArrayList;
import java.util.List;

/**
 * One sector of a Mifare Classic tag: its data blocks and its trailer (key A, access bits in bytes
 * 6-8, key B). The access bits of a block are given as C1 C2 C3 (C1 the highest of three bits).
 */
public class MiffareSector {
    List<byte[]> blocks = new ArrayList<>();
    private byte[] trailer;

    public MiffareSector(int sectorNumber) {
    }

    public void addBlock(byte[] block) {
        blocks.add(block);
    }

    public byte[] getBlock(int i) {
        return i < blocks.size() ? blocks.get(i) : null;
    }

    public byte[] getTrailer() {
        return trailer;
    }

    public void setTrailer(byte[] data) {
        trailer = data;
    }

    public byte getAccessBitsForBlock(int block) {
        if (trailer == null || trailer.length < 9) return -1;
        int b = block % 4;
        int c1 = (trailer[7] >> (4 + b)) & 1, c2 = (trailer[8] >> b) & 1, c3 = (trailer[8] >> (4 + b)) & 1;
        return (byte) ((c1 << 2) | (c2 << 1) | c3);
    }

    /** Sets C1 C2 C3 of a block and their inverted copies. */
    public void setAccessBitsForBlock(int block, byte bits) {
        if (trailer == null || trailer.length < 9) return;
        int b = block % 4;
        int c1 = (bits >> 2) & 1, c2 = (bits >> 1) & 1, c3 = bits & 1;
        trailer[6] = (byte) (trailer[6] & ~(0x11 << b) | ((c1 ^ 1) << b) | ((c2 ^ 1) << (4 + b)));
        trailer[7] = (byte) (trailer[7] & ~(0x11 << b) | ((c3 ^ 1) << b) | (c1 << (4 + b)));
        trailer[8] = (byte) (trailer[8] & ~(0x11 << b) | (c2 << b) | (c3 << (4 + b)));
    }

    public void setKeyAForSector(int sector, byte[] keyA) {
        if (trailer != null && keyA != null) System.arraycopy(keyA, 0, trailer, 0, Math.min(6, keyA.length));
    }
}
